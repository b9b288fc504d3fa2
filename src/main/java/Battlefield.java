import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

/**
 * the area being played: its units, tile map, spawn points, camera, floating texts and sprites.
 *
 * units holds the hero at heroIndex (0), the area's other units up to unitCount, then the bullet
 * pool (GameData.bulletCount slots from bulletStart) for shots, pickups and death-mode enemies.
 * The hero object is kept from area to area of a session.
 *
 * The areas are read from the resource /stages.txt. "S id" starts a stage (0..24 story, 140 +
 * scene death mode). "D a b1 b2 b3 c" gives a death-mode stage its enemy types. "A id columns
 * rows" starts an area of the stage; its map rows follow, a character per tile: '.' floor, ','
 * road, '#' wall, 'x' obstacle, 'E' exit pad, a digit a spawn point of that id on floor. Then a
 * line per unit: "U type column row facing level", and for a unit with a trigger "code arg
 * targetId state mask" after it (see TriggerEvent).
 */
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

    /** floor A, floor B, road, wall, obstacle of the scenes 1..6. */
    private static final int[][] PALETTE = {
        {0x6b5a45, 0x645340, 0x7a6a55, 0x1d3f6e, 0x8c5a2b},
        {0x55585e, 0x505359, 0x3c3e42, 0x8a3b2e, 0x3a6a9a},
        {0x4a4d52, 0x45484d, 0x5a5d62, 0x2e4a66, 0x7a7f86},
        {0x9a8455, 0x927c4e, 0xa89262, 0x5c4328, 0x6e5a3a},
        {0x3e2a44, 0x39263f, 0x4a3450, 0x160c1a, 0x5a3a60},
        {0x1f2a66, 0x1b255e, 0x2a3680, 0x7a1f7a, 0x3a5ac8},
    };

    private byte[] cells;
    private int scene;
    private int flags;
    /** the map rows and unit lines of the area being loaded. */
    private String[] mapRows;
    private int[][] unitLines;

    public Battlefield() {
        sprites = new SpriteSet();
        effects = new FloatingText[10];
        for (int i = 0; i < effects.length; i++) {
            effects[i] = new FloatingText(this);
        }
        camera = new Camera(this);
        actions = new TriggerEvent[0];
        spawnPoints = new SpawnPoint[0];
    }

    /** forgets the units, so that the next area makes a new hero. */
    public void reset() {
        units = null;
        unitCount = 0;
        bulletStart = 0;
        heroIndex = 0;
        flags = 0;
        for (int i = 0; i < effects.length; i++) {
            effects[i].mode = 0;
        }
    }

    public void dispose() {
        units = null;
        cells = null;
        mapRows = null;
        unitLines = null;
        effects = null;
        sprites = null;
    }

    /** turns map layer i on or off; drawMap draws only a layer that is on. */
    public void setFlag(int i, boolean b) {
        if (b) {
            flags |= 1 << i;
        } else {
            flags &= ~(1 << i);
        }
    }

    /**
     * reads the area of the stage GameSession.nextMapId: "-1" the start area of a story stage,
     * "-2" the death-mode arena, a number the area of that id. The loadStep calls then build it.
     * It also sets the current area (GameSession.currentArea) and the bullet pool size, and in death
     * mode fills the enemy types of the waves (GameSession.waveTypesA, waveTypesB, waveTypesC).
     */
    public void loadScene(String name) {
        int stage = GameSession.nextMapId;
        int area = Integer.parseInt(name);
        if (area < 0) {
            area = 0;
        }
        if (stage >= 140) {
            scene = stage - 140;
        } else {
            scene = GameData.unitTable[stage][2] - 1;
        }
        GameSession.currentArea = (byte) area;
        GameData.bulletCount = GameData.frameLimit;

        String text = readResource("/stages.txt");
        int at = find(text, 0, 'S', stage);
        int end = text.indexOf("\nS ", at);
        if (end < 0) {
            end = text.length();
        }
        int death = find(text, at, 'D', -1);
        if (death >= 0 && death < end) {
            int[] types = numbers(text, death);
            fill(GameSession.waveTypesA, types, 0, 1);
            fill(GameSession.waveTypesB, types, 1, 3);
            fill(GameSession.waveTypesC, types, 4, 1);
        }
        at = find(text, at, 'A', area);
        int[] head = numbers(text, at);
        columns = head[2];
        rows = head[3];
        tileShiftX = 4;
        tileShiftY = 4;
        tileWidth = 1 << tileShiftX;
        tileHeight = 1 << tileShiftY;
        at = text.indexOf('\n', at) + 1;
        mapRows = new String[rows];
        for (int r = 0; r < rows; r++) {
            int next = text.indexOf('\n', at);
            mapRows[r] = text.substring(at, next);
            at = next + 1;
        }
        int count = 0;
        for (int i = at; i < end && text.charAt(i) == 'U'; i = text.indexOf('\n', i) + 1) {
            count++;
        }
        unitLines = new int[count][];
        for (int i = 0; i < count; i++) {
            unitLines[i] = numbers(text, at);
            at = text.indexOf('\n', at) + 1;
        }
        loadSteps = 2;
    }

    /** step 0 the map and spawn points, 1 the sprites and portraits, 2 the units. */
    public void loadStep(int step) {
        if (step == 0) {
            cells = new byte[columns * rows];
            int points = 0;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < columns; c++) {
                    char ch = mapRows[r].charAt(c);
                    if (ch >= '0' && ch <= '9') {
                        points++;
                    }
                    cells[r * columns + c] = (byte) (ch == '#' ? 1 : ch == 'x' ? 8 : ch == ',' ? 2 : ch == 'E' ? 5 : 0);
                }
            }
            spawnPoints = new SpawnPoint[points];
            spawnCount = 0;
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < columns; c++) {
                    char ch = mapRows[r].charAt(c);
                    if (ch >= '0' && ch <= '9') {
                        SpawnPoint p = new SpawnPoint();
                        p.id = ch - '0';
                        p.x = (c << tileShiftX) + (tileWidth >> 1);
                        p.y = (r << tileShiftY) + (tileHeight >> 1);
                        spawnPoints[spawnCount++] = p;
                    }
                }
            }
            mapRows = null;
        } else if (step == 1) {
            // the area's unit types, the six heroes, pickups 41..47, shots 70..84, the spark 160
            // and the death-mode enemies
            short[] ids = new short[unitLines.length + 6 + 7 + 15 + 1 + 5];
            int n = 0;
            for (int i = 0; i < unitLines.length; i++) {
                ids[n++] = (short) unitLines[i][1];
            }
            for (int i = 0; i < 6; i++) {
                ids[n++] = GameData.stageUnitTypes[i];
            }
            for (int i = 41; i <= 47; i++) {
                ids[n++] = (short) i;
            }
            for (int i = 70; i <= 84; i++) {
                ids[n++] = (short) i;
            }
            ids[n++] = 160;
            if (GameSession.summonerMode) {
                n = add(ids, n, GameSession.waveTypesA);
                n = add(ids, n, GameSession.waveTypesB);
                n = add(ids, n, GameSession.waveTypesC);
            }
            sprites.loadSprites(n, ids);
            for (int i = 0; i < 6; i++) {
                if (GameSession.iconIds[i] == -1) {
                    GameSession.iconIds[i] = ImageCache.load("tx" + i);
                }
            }
        } else if (step == 2) {
            buildUnits();
            unitLines = null;
            for (int i = 0; i < effects.length; i++) {
                effects[i].mode = 0;
            }
        }
    }

    private void buildUnits() {
        Monster hero = null;
        if (units != null) {
            hero = units[heroIndex];
        }
        heroIndex = 0;
        unitCount = 1 + unitLines.length;
        bulletStart = unitCount;
        units = new Monster[unitCount + GameData.bulletCount];
        if (hero == null) {
            hero = newUnit(GameData.stageUnitTypes[GameSession.stageIndex], 1);
        }
        SpawnPoint start = spawnPoints[0];
        for (int i = 0; i < spawnCount; i++) {
            if (spawnPoints[i].id == GameSession.spawnCount) {
                start = spawnPoints[i];
            }
        }
        hero.unitId = 0;
        place(hero, start.x, start.y, 1);
        units[heroIndex] = hero;

        for (int i = 0; i < unitLines.length; i++) {
            int[] line = unitLines[i];
            Monster m = newUnit(line[1], line[5]);
            m.unitId = (short) (i + 1);
            place(m, (line[2] << tileShiftX) + (tileWidth >> 1), (line[3] << tileShiftY) + (tileHeight >> 1), line[4]);
            // applyStats' cooldown of 300 would hold a monster still for 300 frames
            m.cooldown = 0;
            if (m.unitType == 161) {
                // the exit lies under the people on its pad
                m.layer = 0;
            }
            if (line.length > 6) {
                m.trigger.code = line[6];
                m.trigger.arg = line[7];
                m.trigger.targetId = (short) line[8];
                m.trigger.triggerState = (byte) line[9];
                m.trigger.triggerMask = line[10];
            }
            units[i + 1] = m;
        }

        for (int i = bulletStart; i < units.length; i++) {
            Monster m = new Monster((short) -1);
            m.setSprite(sprites);
            m.state = 0;
            m.posX = -1000;
            m.posY = -1000;
            units[i] = m;
        }
    }

    /** a unit of the type and level with its stats; camp, team and the rest come from init. */
    private Monster newUnit(int type, int level) {
        Monster m = new Monster((short) type);
        m.setSprite(sprites);
        m.level = (byte) level;
        UnitTables.applyStats(m);
        UnitTables.applyStartEffects(m);
        m.maxHp = m.hp;
        return m;
    }

    /** puts a unit at (x, y) standing still, facing 0 up, 1 right, 2 down or 3 left. */
    private void place(Monster m, int x, int y, int facing) {
        m.posX = x;
        m.posY = y;
        m.homeX = x;
        m.homeY = y;
        m.facing = (byte) facing;
        m.moveTargetX = -1;
        m.actionIndex = -1;
        m.actionId = -1;
        m.lastTargetId = -1;
        m.setAction(1 + m.facingSign());
        m.state = 2;
    }

    /** the tile code at map pixel (x, y); outside the map is wall (1). 1 and 8 block. */
    public int cellAt(int x, int y) {
        return tile(x >> tileShiftX, y >> tileShiftY);
    }

    private int tile(int c, int r) {
        if (c < 0 || r < 0 || c >= columns || r >= rows) {
            return 1;
        }
        return cells[r * columns + c];
    }

    private boolean solid(int c0, int c1, int r0, int r1) {
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                int t = tile(c, r);
                if (t == 1 || t == 8) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * how many of amount pixels the unit may move in direction dir (0 up, 1 right, 2 down, 3 left)
     * before its body box (collisionBox(50), taken at its present position) would enter a tile
     * that blocks. Only the tiles ahead of the box are tested, so a unit caught in a wall can
     * still step out of it. box and curve are not needed.
     */
    public int stepAmount(int unit, int[] box, int dir, int amount, int curve) {
        int[] b = units[unit].collisionBox(50);
        int left = b[0];
        int top = b[1];
        int right = b[0] + Math.max(b[2], 1) - 1;
        int bottom = b[1] + Math.max(b[3], 1) - 1;
        int c0 = left >> tileShiftX;
        int c1 = right >> tileShiftX;
        int r0 = top >> tileShiftY;
        int r1 = bottom >> tileShiftY;
        if (dir == 0) {
            for (int r = (top - 1) >> tileShiftY; r >= (top - amount) >> tileShiftY; r--) {
                if (solid(c0, c1, r, r)) {
                    return Math.max(0, top - ((r + 1) << tileShiftY));
                }
            }
        } else if (dir == 2) {
            for (int r = (bottom + 1) >> tileShiftY; r <= (bottom + amount) >> tileShiftY; r++) {
                if (solid(c0, c1, r, r)) {
                    return Math.max(0, (r << tileShiftY) - bottom - 1);
                }
            }
        } else if (dir == 3) {
            for (int c = (left - 1) >> tileShiftX; c >= (left - amount) >> tileShiftX; c--) {
                if (solid(c, c, r0, r1)) {
                    return Math.max(0, left - ((c + 1) << tileShiftX));
                }
            }
        } else if (dir == 1) {
            for (int c = (right + 1) >> tileShiftX; c <= (right + amount) >> tileShiftX; c++) {
                if (solid(c, c, r0, r1)) {
                    return Math.max(0, (c << tileShiftX) - right - 1);
                }
            }
        }
        return amount;
    }

    /** fills the screen black and draws the map's tiles, (camX, camY) at the screen's top left. */
    public void drawMap(Graphics g, int layer, int camX, int camY) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if ((flags & 1 << layer) == 0) {
            return;
        }
        int[] colours = PALETTE[scene];
        int c0 = Math.max(0, camX >> tileShiftX);
        int c1 = Math.min(columns - 1, (camX + 239) >> tileShiftX);
        int r0 = Math.max(0, camY >> tileShiftY);
        int r1 = Math.min(rows - 1, (camY + 319) >> tileShiftY);
        for (int r = r0; r <= r1; r++) {
            for (int c = c0; c <= c1; c++) {
                int x = (c << tileShiftX) - camX;
                int y = (r << tileShiftY) - camY;
                int t = cells[r * columns + c];
                if (t == 1) {
                    g.setColor(colours[3]);
                    g.fillRect(x, y, tileWidth, tileHeight);
                } else if (t == 8) {
                    g.setColor(colours[(r + c & 1)]);
                    g.fillRect(x, y, tileWidth, tileHeight);
                    g.setColor(colours[4]);
                    g.fillRect(x + 1, y + 1, tileWidth - 2, tileHeight - 2);
                } else if (t == 5) {
                    g.setColor(0x2f9e44);
                    g.fillRect(x, y, tileWidth, tileHeight);
                    g.setColor(0x8ce99a);
                    g.drawRect(x + 2, y + 2, tileWidth - 5, tileHeight - 5);
                } else {
                    g.setColor(t == 2 ? colours[2] : colours[(r + c & 1)]);
                    g.fillRect(x, y, tileWidth, tileHeight);
                }
            }
        }
    }

    private String readResource(String name) {
        try {
            InputStream in = getClass().getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return new String(out.toByteArray());
        } catch (Exception e) {
            throw new RuntimeException("cannot read " + name);
        }
    }

    /**
     * the index of the first line from index from on that starts with letter and, unless id is
     * -1, has id as its first number; -1 if there is none.
     */
    private static int find(String text, int from, char letter, int id) {
        int i = from;
        while (i >= 0 && i < text.length()) {
            if (text.charAt(i) == letter && (id == -1 || numbers(text, i)[1] == id)) {
                return i;
            }
            int next = text.indexOf('\n', i);
            i = next < 0 ? -1 : next + 1;
        }
        return -1;
    }

    /** the numbers of the line at index at, after its letter; [0] is unused. */
    private static int[] numbers(String text, int at) {
        int end = text.indexOf('\n', at);
        if (end < 0) {
            end = text.length();
        }
        int count = 1;
        for (int i = at + 1; i < end; i++) {
            if (text.charAt(i) == ' ') {
                count++;
            }
        }
        int[] out = new int[count];
        int i = at + 2;
        for (int k = 1; k < count; k++) {
            int space = text.indexOf(' ', i);
            if (space < 0 || space > end) {
                space = end;
            }
            out[k] = Integer.parseInt(text.substring(i, space));
            i = space + 1;
        }
        return out;
    }

    private static void fill(byte[] into, int[] types, int first, int count) {
        for (int i = 0; i < into.length; i++) {
            into[i] = (byte) types[1 + first + i % count];
        }
    }

    private static int add(short[] ids, int n, byte[] types) {
        for (int i = 0; i < types.length && n < ids.length; i++) {
            ids[n++] = types[i];
        }
        return n;
    }

    /**
     * the view: (x, y) is the map point at the screen's top left. It keeps the unit it follows
     * (the hero unless focusOn chose another) in the middle of the play area between the HUD bars
     * (y 32..288), within the map; a map smaller than the play area is centred.
     */
    public static class Camera {
        public int x;
        public int y;
        private Battlefield world;
        private int target;

        Camera(Battlefield world) {
            this.world = world;
        }

        public void reset() {
            target = world.heroIndex;
            update();
        }

        public void update() {
            Monster unit = world.units[target];
            int width = world.columns << world.tileShiftX;
            int height = world.rows << world.tileShiftY;
            if (width < 240) {
                x = -(240 - width >> 1);
            } else {
                x = Math.max(0, Math.min(width - 240, unit.posX - 120));
            }
            if (height < Screen.playHeight) {
                y = -(32 + (Screen.playHeight - height >> 1));
            } else {
                y = Math.max(-32, Math.min(height - Screen.playHeight - 32, unit.posY - 160));
            }
        }

        public void focusOn(int unit) {
            target = unit;
            update();
        }
    }

    public static class SpawnPoint {
        public int id;
        public int x;
        public int y;
    }
}
