import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * the save records, addressed by record id. The store stays open for the whole run.
 */
public class SaveRecords {
    private RecordStore store;

    public SaveRecords(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (RecordStoreException e) {
            store = null;
        }
    }

    /**
     * returns null when the record is missing or empty (an empty placeholder counts as missing).
     */
    public byte[] read(int id) {
        if (store == null) {
            return null;
        }

        try {
            return store.getRecord(id);
        } catch (RecordStoreException e) {
            return null;
        }
    }

    /**
     * record ids are handed out in sequence, so empty placeholders are added until id exists;
     * then the record is replaced.
     */
    public void write(int id, byte[] data) {
        if (store == null) {
            return;
        }

        try {
            while (store.getNextRecordID() <= id) {
                store.addRecord(null, 0, 0);
            }

            store.setRecord(id, data, 0, data.length);
        } catch (RecordStoreException e) {
        }
    }
}
