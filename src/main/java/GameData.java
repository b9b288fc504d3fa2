/**
 * the fixed tables of play. The maps and units of the stages are the resource /stages.txt, which
 * Battlefield reads.
 */
public class GameData {
    /** size of the bullet pool (shots, pickups and death-mode enemies); set from frameLimit at each load. */
    public static int bulletCount;
    /** the bullet pool size for the next session: 65 in death mode, 50 otherwise (set by GameCanvas). */
    public static int frameLimit = 50;

    /**
     * a row per level (GameSession.waveLevel, read when an area loads): [2] is the music value;
     * GameSession.loadStage plays track value - 1 for values above 3.
     */
    public static int[][] levelTable = {
        {0, 0, 1},
        {0, 0, 2},
        {0, 0, 3},
        {0, 0, 5},
        {0, 0, 6},
    };

    /** the hero unit type of each character (GameSession.stageIndex 0..5). */
    public static short[] stageUnitTypes = {0, 1, 2, 3, 4, 5};

    /** the move speed of each character (GameSession.moveSpeed). */
    public static short[] stageValues = {6, 6, 6, 6, 6, 9};

    /**
     * the dialog script (UnitTables.slotPairs index) that opens each story stage, -1 for none;
     * StageScript plays it when the stage starts.
     */
    public static Object stateData = new byte[] {
        0, 1, 2, 3, 4,
        7, -1, 8, 9, 10,
        12, 13, 14, -1, 16,
        19, -1, -1, 17, 22,
        30, 20, 29, 32, 34,
    };

    /**
     * a row per story stage (chapter * 5 + stage): {stage id in /stages.txt, unused, scene 1..6
     * (码头, 街道, 工厂, 工地, 巢穴, 五度空间), time limit / 10 (positive: a countdown that kills at
     * 0; negative: the par time of the time bonus), starting character 0..5}.
     */
    public static byte[][] unitTable = {
        {0, 0, 1, -3, 0},
        {1, 0, 3, -3, 0},
        {2, 0, 4, -3, 1},
        {3, 0, 2, 30, 2},
        {4, 0, 5, -4, 0},
        {5, 0, 2, -3, 3},
        {6, 0, 3, -3, 1},
        {7, 0, 1, -3, 2},
        {8, 0, 5, -4, 2},
        {9, 0, 5, -4, 4},
        {10, 0, 3, -3, 0},
        {11, 0, 1, -4, 1},
        {12, 0, 2, -3, 2},
        {13, 0, 4, -4, 3},
        {14, 0, 6, -4, 4},
        {15, 0, 4, 30, 0},
        {16, 0, 3, -3, 1},
        {17, 0, 2, -4, 2},
        {18, 0, 6, -3, 3},
        {19, 0, 1, 30, 4},
        {20, 0, 4, -4, 0},
        {21, 0, 2, -4, 1},
        {22, 0, 3, 36, 2},
        {23, 0, 6, -4, 3},
        {24, 0, 1, -5, 4},
    };
}
