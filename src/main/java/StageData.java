public class StageData {
    public static short[][][] cellRectTable;
    public static short[][][] actionStackTable;
}
