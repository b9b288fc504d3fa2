import javax.microedition.lcdui.Graphics;

public final class GameSession {
    GameCanvas app;
    Battlefield world;
    public static byte phase = 0;
    public static byte attackLevel = 1;
    public static int attackExp = 0;
    public static byte defenseLevel = 1;
    public static int defenseExp = 0;
    public static byte comboD = 0;
    public static byte maxHealth = 5;
    public static short coins = 0;
    public static short maxEnergy = 100;
    public static byte hintState = 0;
    public static byte[] cooldowns2 = {0, 0, 0, 0, 0, 0, 0, 0};
    public static boolean allClear = false;
    public static boolean hero3Active = false;
    public static boolean hero5Active = false;
    public static short dodgeCount = 0;
    public static short killCount = 0;
    public static short bonusKills = 0;
    public static int gainedExp = 0;
    public static byte stageIndex = 0;
    public static byte defaultMode = 3;
    public static int bannerImage = -1;
    public static int cursorImage = -1;
    public static int[] iconIds = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    protected int nextState;
    public static short alertCode;
    private int actorCount;
    private int[] actorOrder;
    public int activeCount;
    public static byte flags;
    private String[] labels;
    public static int count;
    private int[] enemyY;
    private String[] nameTable;
    int[] costTable = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    boolean busy = false;
    boolean dirty = false;
    byte flashPhase = 0;
    short scrollMode = 0;
    short[][] cellRects;
    short[][] actionStack;
    int boardW;
    int boardH;
    int minY;
    int mapHeight;

    private void drawStatsPanel(Graphics g) {
        GameCanvas.drawPanel(g, 0, 0, 240, 320, 3618);
        app.drawButton(g, TextConstants.stageResultLabels[0]);
        g.drawImage(ImageCache.images[costTable[costTable.length - 3]], 42, 57, Graphics.TOP | Graphics.LEFT);
        g.drawString(TextConstants.chapterLabels[app.chapter], 140, 66, Graphics.HCENTER | Graphics.TOP);
        int nx = 178;

        int ny = 90;
        g.setColor(0xFFE87C);
        g.drawString(TextConstants.stageNameGrid[app.chapter][app.stage], nx, ny, Graphics.HCENTER | Graphics.TOP);

        int x = 54;

        int y = 138;
        int sx = 188;

        g.setColor(0x7CE2FF);
        g.drawString(TextConstants.stageResultLabels[1], x, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(killCount + "",
            sx, y, Graphics.TOP | Graphics.RIGHT);
        y += 26;
        g.drawString(TextConstants.stageResultLabels[2], x, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(bonusKills + "",
            sx, y, Graphics.TOP | Graphics.RIGHT);
        y += 26;
        g.drawString(TextConstants.stageResultLabels[3], x, y, Graphics.TOP | Graphics.LEFT);

        // Seconds are padded to two digits
        String sec = "";

        // The counter is shown as minutes and seconds: 125 reads "2 : 05" and 600 reads "10 : 00".
        if ((dodgeCount % 60) > 9) {
            sec = dodgeCount % 60 + "";
        } else {
            sec = 0 + "" + dodgeCount % 60;
        }

        g.drawString(dodgeCount / 60 + " : " + sec,
            sx, y, Graphics.TOP | Graphics.RIGHT);
        y += 26;
        g.drawString(TextConstants.stageResultLabels[4], x, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(gainedExp + "",
            sx, y, Graphics.TOP | Graphics.RIGHT);
        y += 36;
        g.drawString(TextConstants.stageResultLabels[5], x, y, Graphics.TOP | Graphics.LEFT);
        // The stage index is chapter * 5 + stage, five stages per chapter, so chapter 2 stage 3 is
        // slot 13. That slot's value in turn selects an entry of costTable.
        g.drawImage(
            ImageCache.images[costTable[GameCanvas.stageSlots[(app.chapter * 5) + app.stage]]],
            sx, y + (GameCanvas.currentFont.getHeight() / 2), Graphics.RIGHT | Graphics.VCENTER);
        GameCanvas.drawFrameBorder(g);
        GameCanvas.drawFrame(g, 24, 216, 312, (byte) 1);
    }

    private void handleActionKey(int key) {
        switch (key) {
        // Key 5 falls through, so keys 5 and 10 both lead to state 51.
        case 5:

        case 10:
            nextState = 51;

            break;

        default:
        }
    }

    private void updateLevels() {
        // busy and dirty record whether attack or defense went up a level in this call;
        // drawUpgradeScreen reads them to show the "old->new" rows.
        dirty = false;
        busy = false;
        // The same gained experience feeds both tracks. For example, attack level 1 with 2500
        // experience becomes level 2 with 1500 left, which stays below the 2000 threshold. The
        // test is strict, so an exact 1000 does not level up.
        attackExp += gainedExp;
        defenseExp += gainedExp;

        // Level up while the experience exceeds the current threshold; capped levels keep a full bar
        while (attackExp > (attackLevel * 1000)) {
            if (attackLevel < 15) {
                attackExp -= attackLevel * 1000;
                attackLevel++;
                busy = true;
            } else {
                // At the cap the experience is pinned to the threshold itself, which ends the loop
                // because the strict test no longer holds.
                attackExp = attackLevel * 1000;
            }
        }

        while (defenseExp > (defenseLevel * 1600)) {
            if (defenseLevel < 9) {
                defenseExp -= defenseLevel * 1600;
                defenseLevel++;
                dirty = true;
            } else {
                // Defense caps at level 9 and is pinned the same way, using its threshold of 1600
                // per level.
                defenseExp = defenseLevel * 1600;
            }
        }

        scrollMode = 0;
    }

    private void clearState() {
    }

    private void drawUpgradeScreen(Graphics g) {
        GameCanvas.drawPanel(g, 0, 0, 240, 320, 3618);
        app.drawButton(g, TextConstants.stageResultLabels[0]);

        int rx = 56;
        int ry = 82;

        g.drawImage(ImageCache.images[costTable[costTable.length - 1]], rx, ry, Graphics.HCENTER | Graphics.VCENTER);
        ry = 160;
        g.drawImage(ImageCache.images[costTable[7]], rx, ry, Graphics.HCENTER | Graphics.VCENTER);
        rx = 104;
        ry = 64;
        g.setColor(0x7CE2FF);

        if (busy) {
            g.drawString(TextConstants.playerStatLabels[0] + " : " + (attackLevel -
                    1) + "->" + attackLevel, rx, ry, Graphics.TOP | Graphics.LEFT);
            g.drawImage(ImageCache.images[costTable[6]],
                rx +
                GameCanvas.currentFont.stringWidth(TextConstants.playerStatLabels[0] + " : " +
                    (attackLevel - 1) + "->" + attackLevel) + 10,
                ry + (GameCanvas.currentFont.getHeight() / 2), Graphics.VCENTER | Graphics.LEFT);
        } else {
            g.drawString(TextConstants.playerStatLabels[0] + " : " + attackLevel, rx, ry,
                Graphics.TOP | Graphics.LEFT);
        }

        ry += 26;

        if (busy) {
            // The attack stat is 80 + 20 per level, so level 3 shows 140.
            g.drawString(TextConstants.playerStatLabels[2] + " : " +
                (80 + ((attackLevel - 1) * 20)) + "->" +
                (80 + (attackLevel * 20)), rx, ry, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawString(TextConstants.playerStatLabels[2] + " : " +
                (80 + (attackLevel * 20)), rx, ry, Graphics.TOP | Graphics.LEFT);
        }

        ry += 26;

        // exp
        g.drawImage(ImageCache.images[costTable[costTable.length - 2]], rx, ry,
            Graphics.TOP | Graphics.LEFT);
        drawGauge(g, rx + 5, ry + 2, 86, attackExp, attackLevel * 1000, 0xFFB200, 0xF0FF00, -1,
            false);
        g.setColor(0x1EFF00);

        ry += 24;
        g.setColor(0x1EFF00);
        g.drawString(TextConstants.playerStatLabels[0] + " : " + defenseLevel, rx, ry,
            Graphics.TOP | Graphics.LEFT);
        ry += 24;

        // exp
        g.drawImage(ImageCache.images[costTable[costTable.length - 2]], rx, ry,
            Graphics.TOP | Graphics.LEFT);
        drawGauge(g, rx + 5, ry + 2, 86, defenseExp, defenseLevel * 1600, 0xFFB200, 0xF0FF00, -1,
            false);
        rx = 60;
        ry += 24;
        g.setColor(0x1EFF00);

        if (dirty) {
            g.drawString(TextConstants.playerStatLabels[3] + " : " +
                (4 + UnitTables.sumCost(defenseLevel - 2)) + "->" +
                (4 + UnitTables.sumCost(defenseLevel - 1)), rx, ry,
                Graphics.TOP | Graphics.LEFT);
            g.drawImage(ImageCache.images[costTable[6]],
                rx +
                GameCanvas.currentFont.stringWidth(TextConstants.playerStatLabels[3] + " : " +
                    (4 + UnitTables.sumCost(defenseLevel - 2)) + "->" +
                    (4 + UnitTables.sumCost(defenseLevel - 1))) + 10,
                ry + (GameCanvas.currentFont.getHeight() / 2), Graphics.VCENTER | Graphics.LEFT);
        } else {
            g.drawString(TextConstants.playerStatLabels[3] + " : " +
                (4 + UnitTables.sumCost(defenseLevel - 1)), rx, ry,
                Graphics.TOP | Graphics.LEFT);
        }

        ry += 24;
        g.setColor(0x1EFF00);

        if (dirty) {
            // Integer division rounds down: level 4 gives 10 + 45 / 10 = 14%, and level 9 gives
            // 22%.
            g.drawString(TextConstants.playerStatLabels[4] + " : " +
                (10 + ((defenseLevel - 2) * 15 / 10)) + "%->" +
                (10 + ((defenseLevel - 1) * 15 / 10)) + "%", rx, ry, Graphics.TOP | Graphics.LEFT);
            g.drawImage(ImageCache.images[costTable[6]],
                rx +
                GameCanvas.currentFont.stringWidth(TextConstants.playerStatLabels[4] + " : " +
                    (10 + ((defenseLevel - 2) * 15 / 10)) + "%->" +
                    (10 + ((defenseLevel - 1) * 15 / 10)) + "%") + 10,
                ry + (GameCanvas.currentFont.getHeight() / 2), Graphics.VCENTER | Graphics.LEFT);
        } else {
            g.drawString(TextConstants.playerStatLabels[4] + " : " +
                (10 + ((defenseLevel - 1) * 15 / 10)) + "%", rx, ry, Graphics.TOP | Graphics.LEFT);
        }

        // One more slot at defense levels 2, 4 and 6
        int num = 3;

        if (defenseLevel > 1) {
            num++;
        }

        if (defenseLevel > 3) {
            num++;
        }

        if (defenseLevel > 5) {
            num++;
        }

        ry += 24;
        g.setColor(0x1EFF00);

        // num goes from 3 at level 1 to 6 from level 6 on. The row is drawn as a step whenever num
        // differs from defaultMode.
        if (num != defaultMode) {
            g.drawString(TextConstants.playerStatLabels[5] + " : " + (num - 1) + "->" + num, rx, ry,
                Graphics.TOP | Graphics.LEFT);
            g.drawImage(ImageCache.images[costTable[6]],
                rx +
                GameCanvas.currentFont.stringWidth(TextConstants.playerStatLabels[5] + " : " +
                    (num - 1) + "->" + num) + 10, ry +
                (GameCanvas.currentFont.getHeight() / 2), Graphics.VCENTER | Graphics.LEFT);
        } else {
            g.drawString(TextConstants.playerStatLabels[5] + " : " + num, rx, ry,
                Graphics.TOP | Graphics.LEFT);
        }

        ry += 24;
        g.setColor(0x1EFF00);

        if (dirty) {
            g.drawString(TextConstants.playerStatLabels[6] + " : " +
                (3 + UnitTables.sumCost(defenseLevel - 2)) + "->" +
                (3 + UnitTables.sumCost(defenseLevel - 1)), rx, ry,
                Graphics.TOP | Graphics.LEFT);
            g.drawImage(ImageCache.images[costTable[6]],
                rx +
                GameCanvas.currentFont.stringWidth(TextConstants.playerStatLabels[6] + " : " +
                    (3 + UnitTables.sumCost(defenseLevel - 2)) + "->" +
                    (3 + UnitTables.sumCost(defenseLevel - 1))) + 10,
                ry + (GameCanvas.currentFont.getHeight() / 2), Graphics.VCENTER | Graphics.LEFT);
        } else {
            g.drawString(TextConstants.playerStatLabels[6] + " : " +
                (3 + UnitTables.sumCost(defenseLevel - 1)), rx, ry,
                Graphics.TOP | Graphics.LEFT);
        }

        // A positive flashPhase draws the overlay; values 1 and 2 choose its second line.
        if (flashPhase > 0) {
            int py = 80;
            int ty = 160 - (py / 2);
            GameCanvas.drawPanel(g, -15, ty, 270, py, 3618);
            g.setColor(0xFFFFFF);
            g.drawString(TextConstants.playerStatLabels[7], 120, ty + (py / 4),
                Graphics.HCENTER | Graphics.TOP);

            if (flashPhase == 1) {
                g.drawString(TextConstants.playerStatLabels[8], 120, ty + ((py * 3) / 5),
                    Graphics.HCENTER | Graphics.TOP);
            } else if (flashPhase == 2) {
                g.drawString(TextConstants.playerStatLabels[9], 120, ty + ((py * 3) / 5),
                    Graphics.HCENTER | Graphics.TOP);
            }
        }

        GameCanvas.drawFrameBorder(g);
        GameCanvas.drawFrame(g, 24, 216, 312, (byte) 1);
    }

    private void handleConfirmKey(int key) {
        switch (key) {
        case 5:
        case 10:

            // A negative flashPhase is only flipped positive, so the first press shows the overlay
            // and the next press goes on.
            if (flashPhase >= 0) {
                // Raises the unlock mark to the index after this stage, e.g. 8 after chapter 1
                // stage 2. It never lowers it; the highest value, 25, fits in a byte.
                if (app.maxUnlocked < ((app.chapter * 5) + app.stage + 1)) {
                    app.maxUnlocked = (byte) ((app.chapter * 5) + app.stage +
                            1);
                }

                // Stages 0–3 go back to stage selection. In the furthest unlocked chapter the
                // cursor lands on the newly unlocked stage, otherwise on stage 0.
                if (app.stage < 4) {
                    phase = 0;
                    GameCanvas.nextState = -13;
                    if (app.chapter == app.maxUnlocked / 5)
                        app.stage = (byte) (app.maxUnlocked % 5);
                    else
                        app.stage = 0;
                    GameCanvas.gameStarted = false;
                } else if (app.chapter < 4) {
                    GameCanvas.nextState = -14;
                    GameCanvas.gameStarted = false;
                    app.chapter++;
                    app.stage = 0;
                } else {
                    nextState = 43;
                }

                // Images are released before the save is written; slots are reset to -1 so they
                // are not released again.
                for (int i = 0; i < costTable.length; i++) {
                    ImageCache.releaseImage(costTable[i]);
                    costTable[i] = -1;
                }

                ImageCache.releaseAll();
                // Record 2 holds the save data and record 3 the per-stage slots.
                GameCanvas.recordStore.putRecord(2, app.buildSaveData());
                GameCanvas.recordStore.putRecord(3, GameCanvas.stageSlots);

                if (GameCanvas.saveStore.isFlagSet(1, 0)) {
                    GameCanvas.saveState = 2;
                }
            } else {
                flashPhase = (byte) Math.abs(flashPhase);
            }

            System.out.println(app.stage +
                "");

            break;

        default:
        }
    }

    private void loadStageLayout() {
        // cellRects and actionStack are shared with StageData's tables, not copied.
        cellRects = StageData.cellRectTable[(app.chapter * 5) + app.stage];
        actionStack = StageData.actionStackTable[(app.chapter * 5) + app.stage];

        int maxW = 0;
        int maxH = 0;
        // 1000 serves as the starting minimum, so cell coordinates must stay below it. With no
        // cells, boardW stays 1000 and boardH ends at -1000.
        boardW = 1000;
        minY = 1000;

        // Bounding box of all map cells
        for (int i = 0; i < cellRects.length; i++) {
            if (boardW > cellRects[i][0]) {
                boardW = cellRects[i][0];
            }

            if (maxW < (cellRects[i][0] + cellRects[i][2])) {
                maxW = cellRects[i][0] + cellRects[i][2];
            }

            if (minY > cellRects[i][1]) {
                minY = cellRects[i][1];
            }

            if (maxH < (cellRects[i][1] + cellRects[i][3])) {
                maxH = cellRects[i][1] + cellRects[i][3];
            }
        }

        // boardW ends as the leftmost x and boardH as the full width; minY and mapHeight do the
        // same vertically.
        boardH = maxW - boardW;
        mapHeight = maxH - minY;

        GameCanvas.textPanel.setSize(200, 80);
        GameCanvas.textPanel.setFont(GameCanvas.font);
        GameCanvas.textPanel.setText(TextConstants.stageStoryTexts[(app.chapter * 5) +
            app.stage]);
        GameCanvas.textPanel.setColor(0x7CE2FF);
        app.scrollOffset = 0;

        if (GameCanvas.textPanel.lineCount() > 1) {
            // Starting at -80, one clip-window height, makes multi-line text enter from the bottom
            // edge.
            app.scrollOffset = -80;
        }


        app.layoutSingle();
    }

    private void resetTimers() {
    }

    private void drawMap(Graphics g) {
        GameCanvas.drawPanel(g, 0, 0, 240, 320, 3618);
        app.drawButton(g, "\u5730\u56fe");

        int tx = 0;
        int ty = 30;

        for (int i = 0; i < cellRects.length; i++) {
            g.setColor(0);
            g.fillRect(cellRects[i][0] + tx, cellRects[i][1] + ty, cellRects[i][2],
                cellRects[i][3]);

            // cooldowns2 has 8 entries, so a stage may have at most 8 cells.
            if (hintState == i) {
                g.setColor(0x8DFF76);
            } else if (cooldowns2[i] > 9) {
                g.setColor(0xFFD654);
            } else {
                g.setColor(0x794B2A);
            }

            g.fillRect(cellRects[i][0] + 2 + tx, cellRects[i][1] + 2 + ty, cellRects[i][2] - 4,
                cellRects[i][3] - 4);
        }

        for (int i = 0; i < actionStack.length; i++) {
            g.setColor(0xFFD654);
            g.fillRect(actionStack[i][0] + tx, actionStack[i][1] + ty, actionStack[i][2],
                actionStack[i][3]);
        }

        // Legend
        int[] qy = { 0x8DFF76, 0xFFD654, 0x794B2A };
        int zx = 12;
        int zy = ty + 170;

        for (int i = 0; i < 3; i++) {
            g.setColor(qy[i]);
            g.fillRect(zx, zy, 10, 10);
            g.setColor(0xFFFFFF);
            g.drawString(TextConstants.currentStatusLabels[i], zx + 12,
                zy + 5 - (GameCanvas.currentFont.getHeight() / 2), Graphics.TOP | Graphics.LEFT);
            zx += 12 + GameCanvas.currentFont.stringWidth(TextConstants.currentStatusLabels[i]) +
                5;
        }

        int th = 106;
        GameCanvas.drawPanel(g, 0, 320 - th, 240, th, 3618);

        // Keeps the scrolling story text inside the 200x80 area of the bottom panel.
        g.setClip(20, 320 - th + 10, 200, 80);

        // Multi-line text scrolls upwards and wraps around
        if (GameCanvas.textPanel.lineCount() > 1) {
            // Scrolls 2 pixels per frame. Once the text has passed 10 pixels beyond its height, it
            // restarts below the window.
            app.scrollOffset += 2;

            if (app.scrollOffset > (GameCanvas.textPanel.contentHeight() + 10)) {
                app.scrollOffset = -80;
            }

            GameCanvas.textPanel.draw(g, 20, (320 - th) + 10 - app.scrollOffset);
        } else {
            GameCanvas.textPanel.draw(g, 20, (320 - th) + 10);
        }

        GameCanvas.drawFrameBorder(g);
        GameCanvas.drawFrame(g, 24, 216, 312, (byte) 2);
    }

    private void handleNavKey(int key) {
        switch (key) {
        case 9:
        case 11:
            nextState = 41;

            break;

        default:
        }
    }

    private void selectStartLevel() {
        // With nothing unlocked yet, the menu opens on its second entry instead of the first.
        if (app.maxUnlocked == 0) {
            app.menuCursor = 1;
            app.menuTop = 1;
        } else {
            app.menuCursor = 0;
            app.menuTop = 0;
        }

        release();
        GameCanvas.gameStarted = false;
        GameCanvas.nextState = -6;
    }

    private void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    public void enterStage() {
        hero3Active = false;
        hero5Active = false;

        // Icons from the previous stage are freed before the new scene loads, and each slot is
        // reset to -1.
        for (int i = 0; i < iconIds.length; i++) {
            ImageCache.releaseImage(iconIds[i]);
            iconIds[i] = -1;
        }

        world.loadScene(describeState(alertCode));
        loadStage();
        world.setFlag(0, true);
        allClear = false;
    }

    public void playStartSounds() {
        // Once the highlighted cell's counter is past 9, units of kinds 6–35 and 54 are set to
        // state 0 and the stage counts as clear.
        if (cooldowns2[hintState] > 9) {
            for (int i = 0; i < world.units.length; i++) {
                if ((world.units[i] != null) && (world.units[i].state != 0)
                        && (((world.units[i].kind <= 35) && (world.units[i].kind >= 6)) || (world.units[i].kind == 54))) {
                    world.units[i].state = 0;
                }
            }

            allClear = true;
        }

        if (hero3Active) {
            GameCanvas.resources.load(ImageCache.findImageId("hero3_1", -1));
        }

        if (hero5Active) {
            GameCanvas.resources.load(ImageCache.findImageId("hero5_1", -1));
            GameCanvas.resources.load(ImageCache.findImageId("hero5_2", -1));
        }

        if (alertCode == 0) {
            // With alertCode 0 the stage is clear at once, and energy is filled to the maximum
            // unless the counter is already past 9.
            if (cooldowns2[hintState] < 10) {
                coins = maxEnergy;
            }

            allClear = true;
        }
    }

    public void updateActors() {
        // The counters are bytes, so after 127 more calls they wrap to -128.
        for (int i = 0; i < cooldowns2.length; i++) {
            cooldowns2[i]++;
        }

        for (int i = 0; i < world.units.length; i++) {
            boolean flag = false;

            if (world.units[i] == null) {
                continue;
            }

            // Kinds 61–63 switch to state 6 once the last digit of the highlighted cell's counter
            // reaches the unit's ownerId.
            if ((world.units[i].state != 0) && (world.units[i].kind >= 62) &&
                    (world.units[i].kind <= 63) && ((cooldowns2[hintState] % 10) >= world.units[i].ownerId)) {
                setActorState(i, (byte) 6);
                flag = true;
            }

            if ((world.units[i].state != 0) && (world.units[i].kind == 61) &&
                    ((cooldowns2[hintState] % 10) >= world.units[i].ownerId)) {
                setActorState(i, (byte) 6);
                flag = true;
            }

            // A switched unit fires its trigger only in mode 1 and only when its condition holds;
            // the timer ticks either way.
            if (flag) {
                if ((world.units[i].trigger.triggerId != -1) &&
                        (world.units[i].trigger.triggerMode == 1) &&
                        checkCondition(world.units[i].trigger.triggerArg, 2)) {
                    int target = findTargetIndex(world.units[i].trigger, -1, i);
                    applyEffect(world.units[i].trigger, target, i);
                }

                tickTimer(i);
            }
        }
    }

    public void setActorState(int idx, byte st) {
        // Group 10 units only take the state value, with no animation change, and keep their
        // locked flag.
        if (world.units[idx].group == 10) {
            world.units[idx].state = st;

            return;
        }

        // Each state's animation sits at a fixed odd offset above the unit's own base.
        world.units[idx].locked = false;

        if (st == 0) {
            world.units[idx].setAnim(0);
        } else if (st == 1) {
            world.units[idx].setAnim(0);
        } else if (st == 2) {
            world.units[idx].setAnim(1 + world.units[idx].getAnimBase());
        } else if (st == 3) {
            world.units[idx].setAnim(3 + world.units[idx].getAnimBase());
        } else if (st == 4) {
            world.units[idx].setAnim(5 + world.units[idx].getAnimBase());
        } else if (st == 7) {
            world.units[idx].target = -1;
            world.units[idx].setAnim(21 + world.units[idx].getAnimBase());
        } else if (st == 8) {
            world.units[idx].target = -1;
            world.units[idx].setAnim(23 + world.units[idx].getAnimBase());
        } else if (st == 9) {
            world.units[idx].target = -1;
            world.units[idx].setAnim(25 + world.units[idx].getAnimBase());
        } else if (st == 5) {
            world.units[idx].target = -1;

            if (world.units[idx].kind <= 35) {
                // Other units turn to face the hero
                if (idx != world.heroSlot) {
                    if ((world.units[idx].posX > world.units[world.heroSlot].posX)) {
                        world.units[idx].facing = 3;
                        world.units[idx].facingDir = 3;
                    } else {
                        world.units[idx].facing = 1;
                        world.units[idx].facingDir = 1;
                    }
                }

                world.units[idx].idleSteps = 0;
            }

            world.units[idx].setAnim(17 + world.units[idx].getAnimBase());
        } else if (st == 6) {
            world.units[idx].setAnim(19 + world.units[idx].getAnimBase());
        } else if (st == 11) {
            world.units[idx].target = -1;

            if (world.units[idx].kind <= 35) {
                if (idx != world.heroSlot) {
                    if ((world.units[idx].posX > world.units[world.heroSlot].posX)) {
                        world.units[idx].facing = 3;
                        world.units[idx].facingDir = 3;
                    } else {
                        world.units[idx].facing = 1;
                        world.units[idx].facingDir = 1;
                    }
                }

                world.units[idx].setAnim(35 + world.units[idx].getAnimBase());
            } else {
                world.units[idx].setAnim(19 + world.units[idx].getAnimBase());
                // For kinds above 35 the state is stored as 6, not 11.
                st = 6;

                // Free the most recent matching linked unit
                if (world.units[idx].kind == 53) {
                    // Scans actorOrder from the end, so only the latest kind-40 unit with the same
                    // owner and linkTarget 0 is freed.
                    for (int i = actorCount - 1; i >= 0; i--) {
                        int unit = actorOrder[i];

                        if ((world.units[unit].kind == 40) &&
                                (world.units[unit].linkTarget == 0) &&
                                (world.units[unit].ownerId == world.units[idx].ownerId)) {
                            world.units[unit].linkTarget = -1;

                            break;
                        }
                    }
                }
            }
        } else if (st == 12) {
            world.units[idx].setAnim(37 + world.units[idx].getAnimBase());
        }

        world.units[idx].state = st;
    }

    public void updateHero() {
        // A hero of the stage's boss kind that has reached state 0 ends the stage through state
        // 42.
        if (world.units[world.heroSlot].kind == StageData.bossKinds[stageIndex] &&
                (world.units[world.heroSlot].state == 0)) {
            nextState = 42;

            return;
        }

        // Stage 5 drains the hero's health over time
        if ((stageIndex == 5) && (world.units[world.heroSlot].state <= 4) &&
                (world.units[world.heroSlot].hp > 0) && ((GameCanvas.animTick % 30) == 0)) {
            // Every 30 ticks the hero loses one twentieth of attackPower, e.g. 10 when attackPower
            // is 200.
            world.units[world.heroSlot].hp -= world.units[world.heroSlot].attackPower / 20;

            if (world.units[world.heroSlot].hp <= 0) {
                // While maxHealth is above 0, a lethal drain costs one of it and leaves the hero
                // at 1 hp. Without it, the hero goes to state 11.
                if (maxHealth > 0) {
                    spawnBullet(world.heroSlot, maxHealth, false);
                    world.units[world.heroSlot].hp = 1;
                    maxHealth--;
                } else {
                    setActorState(world.heroSlot, (byte) 11);
                }
            } else {
                spawnBullet(world.heroSlot, world.units[world.heroSlot].attackPower / 20, false);
            }
        }

        if (GameCanvas.animTick % 15 == 0) {
            // Energy regains 1 every 15 ticks, never beyond maxEnergy.
            coins++;

            if (coins > maxEnergy) {
                coins = maxEnergy;
            }
        }

        // A locked hero keeps the energy and drain updates above but skips direction handling.
        if (world.units[world.heroSlot].locked) {
            return;
        }

        updateDirection();
    }
}
