import javax.microedition.lcdui.Graphics;

public class Battlefield {
    public Monster[] units;
    public int unitCount;
    public int heroIndex;
    public int bulletStart;
    public TriggerEvent[] actions;
    public Camera camera;
    public int columns;
    public int rows;
    public int tileWidth;
    public int tileHeight;
    public int tileShiftX;
    public int tileShiftY;
    public FloatingText[] effects;
    public int loadSteps;
    public int spawnCount;
    public SpawnPoint[] spawnPoints;
    public SpriteSet sprites;
    public void dispose() {}
    public void drawMap(Graphics g, int layer, int camX, int camY) {}
    public void loadScene(String name) {}
    public void loadStep(int step) {}
    public void reset() {}
    public void setFlag(int i, boolean b) {}
    public int cellAt(int x, int y) { return 0; }
    public int stepAmount(int unit, int[] box, int dir, int amount, int curve) { return amount; }
    public static class Camera {
        public int x;
        public int y;
        public void reset() {}
        public void update() {}
        public void focusOn(int unit) {}
    }
    public static class SpawnPoint {
        public int id;
        public int x;
        public int y;
    }
}
