import java.io.IOException;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

/**
 * images addressed by int id. Each name gets one id for the whole run; the image is the PNG
 * resource "/" + name + ".png" and is decoded as soon as load is called. A missing file still
 * gets an id, with a null image. release drops one image but keeps its id, so loading the same
 * name again reuses it.
 */
public class ImageCache {
    public static Image[] images = new Image[64];
    /** start-up loading steps; 0 because load decodes at once. */
    public static int count;
    private static String[] names = new String[64];
    private static Hashtable ids = new Hashtable();
    private static int size;

    public static int load(String name) {
        int id = lookup(name, -1);
        if (id == -1) {
            if (size == names.length) {
                String[] newNames = new String[size * 2];
                System.arraycopy(names, 0, newNames, 0, size);
                names = newNames;
                Image[] newImages = new Image[size * 2];
                System.arraycopy(images, 0, newImages, 0, size);
                images = newImages;
            }

            id = size++;
            names[id] = name;
            ids.put(name, new Integer(id));
        }

        decode(id);
        return id;
    }

    /**
     * the id given to name by an earlier load, or def when the name was never loaded.
     */
    public static int lookup(String name, int def) {
        Integer id = (Integer)ids.get(name);
        if (id == null) {
            return def;
        }

        return id.intValue();
    }

    /**
     * drops one image; -1 is ignored.
     */
    public static void release(int id) {
        if (id < 0) {
            return;
        }

        images[id] = null;
    }

    /**
     * lets the memory of the released images go. Images still in use stay.
     */
    public static void releaseAll() {
        System.gc();
    }

    private static void decode(int id) {
        if (images[id] != null) {
            return;
        }

        try {
            images[id] = Image.createImage("/" + names[id] + ".png");
        } catch (IOException e) {
            images[id] = null;
        }
    }

    /**
     * nothing is left to decode: load has already done it.
     */
    public void preload() {
    }

    /**
     * decodes this id again if it was released; -1 is ignored.
     */
    public void loadSingle(int id) {
        if (id < 0) {
            return;
        }

        decode(id);
    }

    /**
     * puts an image back in the game's set after a character change: as loadSingle.
     */
    public void add(int id) {
        loadSingle(id);
    }

    /**
     * nothing is held apart from the static table, so there is nothing to clear.
     */
    public void clear() {
    }

    /**
     * one start-up loading step; there are none (count is 0).
     */
    public void loadStep(int i) {
    }
}
