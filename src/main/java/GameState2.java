public class GameState2 {
    public GameState2(GameSession session, Object data) {}
    public static void addItem(int item) {}
    public static void changeState(int s) {}
    public static void dispose() {}
    public static boolean hasIntro() { return false; }
    public static boolean isLocked() { return false; }
    public static int nextIndex() { return -1; }
    public static void reset() {}
    public static void triggerEvent(int id) {}
    public static void update() {}
}
