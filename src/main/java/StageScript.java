/**
 * the script runner of a session. Its script is small: when a story stage starts, its opening
 * dialog (GameData.stateData, a UnitTables.slotPairs index per stage) plays as the scripted scene
 * (session mode 46) and play resumes when the dialog closes; triggerEvent(id) plays dialog id the
 * same way. It also keeps the area's state: the area counts as clear at once when it has no
 * monsters, and the exits that end the stage (trigger -24, off in the data) open once the area is
 * clear and no device (unit type 52) is left. Events go through the session's handleEvent.
 */
public class StageScript {
    private static GameSession session;
    private static byte[] scripts;
    private static final TriggerEvent event = new TriggerEvent();
    /** the dialog to open next, -1 none. */
    private static int pending;
    /** 0 idle, 1 a dialog of the script is open and play resumes when it closes. */
    private static int step;
    /** whether the area loaded has been looked at yet. */
    private static boolean started;

    public StageScript(GameSession s, Object data) {
        session = s;
        scripts = (byte[]) data;
    }

    /** a new area is loading. */
    public static void reset() {
        pending = -1;
        step = 0;
        started = false;
    }

    /** whether the area starts with a scripted scene: the start of a story stage with a dialog. */
    public static boolean hasIntro() {
        return GameSession.alertCode == -1 && !GameSession.summonerMode && scripts[GameSession.nextMapId] >= 0;
    }

    /** whether a script owns the game. */
    public static boolean isLocked() {
        return pending >= 0 || step != 0;
    }

    /** plays dialog script id. */
    public static void triggerEvent(int id) {
        pending = id;
    }

    public static void changeState(int s) {
        step = s;
    }

    /** the item that the next dialog gives; no dialog of the data gives one. */
    public static int nextIndex() {
        return -1;
    }

    /** gives the player one more of item i. */
    public static void addItem(int item) {
        Effect[] items = GameState.items;
        int n = items == null ? 0 : items.length;
        for (int i = 0; i < n; i++) {
            if (items[i].key == item) {
                items[i].level++;
                return;
            }
        }
        Effect[] more = new Effect[n + 1];
        if (n > 0) {
            System.arraycopy(items, 0, more, 0, n);
        }
        more[n] = new Effect();
        more[n].key = (short) item;
        more[n].level = 1;
        GameState.items = more;
    }

    /** a frame of play or of a scripted scene. */
    public static void update() {
        Battlefield world = session.world;
        if (!started) {
            started = true;
            if (!GameSession.summonerMode) {
                session.checkAllClear(-1);
            }
            if (hasIntro()) {
                pending = scripts[GameSession.nextMapId];
            }
        }
        if (pending >= 0) {
            fire(-8, pending);
            pending = -1;
            step = 1;
            return;
        }
        if (step == 1) {
            step = 0;
            fire(-5, 0);
            return;
        }
        if (!GameSession.allClear) {
            return;
        }
        for (int i = 1; i < world.unitCount; i++) {
            if (world.units[i].unitType == 52 && world.units[i].hp > 0 && world.units[i].state != 0) {
                return;
            }
        }
        for (int i = 1; i < world.unitCount; i++) {
            if (world.units[i].trigger.code == -24 && world.units[i].trigger.triggerState == 0) {
                world.units[i].trigger.triggerState = 1;
            }
        }
    }

    private static void fire(int code, int arg) {
        event.code = code;
        event.arg = arg;
        event.triggerState = 0;
        session.handleEvent(event, session.world.heroIndex, session.world.heroIndex);
    }

    public static void dispose() {
        session = null;
        scripts = null;
    }
}
