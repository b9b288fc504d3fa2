public class GameData {
    public static int bulletCount;
    public static int frameLimit;
    public static int[][] levelTable;
    public static short[] stageUnitTypes;
    public static short[] stageValues;
    public static Object stateData;
    public static byte[][] unitTable;
}
