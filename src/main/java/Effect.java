/**
 * an item record: the items the player holds (GameState.items) and the items a task node asks
 * for or gives (GameTable.Node). Two records name the same item when key and slot agree; level
 * is how many of it, or how far it is upgraded.
 */
public class Effect {
    public short key;
    public byte slot;
    public int level;

    public static boolean matches(Effect a, Effect b) {
        return a.key == b.key && a.slot == b.slot;
    }
}
