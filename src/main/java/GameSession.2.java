import javax.microedition.lcdui.Graphics;

public final class GameSession {
    GameCanvas app;
    Battlefield world;
    public static boolean paused = false;
    public static byte phase = 0;
    public static boolean skillUsed = false;
    public static short bonusCount = 0;
    public static byte maxHealth = 5;
    public static boolean eventFlag = false;
    public static boolean hero3Active = false;
    public static boolean hero5Active = false;
    public static boolean allStagesCleared = false;
    public static byte level;
    public static short timeRating = -1;
    public static short elapsedTime = 0;
    public static short stageScore = 0;
    public static short stageItems = 0;
    public static int progressFlag = 0;
    public static byte stageIndex = 0;
    public static int cursorY = -1;
    public static int backgroundId = -1;
    public static int overlayImage = -1;
    public static int portraitImage = -1;
    public static int effectImage = -1;
    public static int skillImage = -1;
    public static int totalScore = 0;
    public static int[] loadedImages = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    protected int state;
    protected int returnState;
    private int nextState;
    public static short sceneId;
    private int unitCount;
    private int[] unitOrder;
    public byte[] flags;
    private int scriptIndex;
    private int lineIndex;
    private int pendingItem;
    private int textX;
    private int textY;
    private int textWidth;
    private int textHeight;
    public int cameraY;
    public int cameraX;
    public int[] menuItems;
    public int menuIndex;
    public int talkTarget;
    public short speakerId;
    public int selectedTask;
    public int menuX;
    public byte menuMode;
    public int counter;
    public boolean active;
    public int shakeTime;
    public int shakeOffset;
    public static byte mode;
    public byte fadeMode;
    public int fadeColor;
    public int fadeLevel;
    private String[] messages;
    private byte[] messageTypes;
    private String dialogText;
    public byte facing;
    private int[] choiceIds;
    private int[] columnWidths;
    private String[] rowText;
    public static final byte[] portraitOnRight = {1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1};
    public static int[] portraitImages = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public static int dialogFrameImage = -1;
    int endingImage = -1;
    int[] resultImages = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    int slowTarget = -1;
    int slowTimer = 100;

    /**
     * Swaps the controlled hero from index eventType to index eventParam. Old images are released
     * before the new hero's images are loaded. Switching to the same index returns early, so the
     * case 5 stat boost is never applied twice.
     */
    void applyStage(int eventType, int eventParam) {
        if (eventType == eventParam) {
            return;
        }

        //先从图包中移除旧角色的图片
        switch (eventType) {
            case 0:
                ImageCache.removeImage(ImageCache.lookup("hero1_1", -1));
                ImageCache.removeImage(ImageCache.lookup("hero1_2", -1));
                break;
            case 1:
                ImageCache.removeImage(ImageCache.lookup("hero2_1", -1));
                break;
            case 2:
                ImageCache.removeImage(ImageCache.lookup("hero4_1", -1));
                ImageCache.removeImage(ImageCache.lookup("hero4_2", -1));
                break;
            case 3:
                // The hero3 and hero5 images stay cached while their Active flags are set.
                if (!hero3Active) {
                    ImageCache.removeImage(ImageCache.lookup("hero3_1", -1));
                }
                break;
            case 4:
                if (!hero5Active) {
                    ImageCache.removeImage(ImageCache.lookup("hero5_1", -1));
                    ImageCache.removeImage(ImageCache.lookup("hero5_2", -1));
                }
                break;
            case 5:
                ImageCache.removeImage(ImageCache.lookup("hero6_1", -1));
                ImageCache.removeImage(ImageCache.lookup("hero6_2", -1));
                // Undoes the doubling done when form 5 was entered. Halving is exact because the
                // doubled value is even, e.g. 15 -> 30 -> 15. The hp kept in bonusCount is put
                // back in place of the boosted hp.
                world.units[world.heroIndex].maxHp = world.units[world.heroIndex].maxHp/ 2;
                world.units[world.heroIndex].power = (short) (world.units[world.heroIndex].power / 2);
                world.units[world.heroIndex].hp = bonusCount;
                world.units[world.heroIndex].speed -= 3;
                break;
            default:
                break;
        }

        //释放旧的绝招图片
        ImageCache.freeImage(skillImage);
        skillImage = -1;
        // The flush comes before the new skill image loads, so the old one's memory is released
        // first.
        ImageCache.flush();

        //载入新角色的绝招图片
        skillImage = ImageCache.loadImage("juezhao" + (eventParam + 1));

        //清空游戏图片包
        GameCanvas.resources.clear();
        // Index to image mapping is not in numeric order: 2 uses hero4 images and 3 uses hero3.
        // This must match the removal switch above.
        switch (eventParam) {
            case 0:
                //把新角色的图片加入游戏图片包
                GameCanvas.resources.add(ImageCache.lookup("hero1_1", -1));
                GameCanvas.resources.add(ImageCache.lookup("hero1_2", -1));
                break;
            case 1:
                GameCanvas.resources.add(ImageCache.lookup("hero2_1", -1));
                break;
            case 2:
                GameCanvas.resources.add(ImageCache.lookup("hero4_1", -1));
                GameCanvas.resources.add(ImageCache.lookup("hero4_2", -1));
                break;
            case 3:
                GameCanvas.resources.add(ImageCache.lookup("hero3_1", -1));
                break;
            case 4:
                GameCanvas.resources.add(ImageCache.lookup("hero5_1", -1));
                GameCanvas.resources.add(ImageCache.lookup("hero5_2", -1));
                break;
            case 5:
                GameCanvas.resources.add(ImageCache.lookup("hero6_1", -1));
                GameCanvas.resources.add(ImageCache.lookup("hero6_2", -1));
                // Stores the current hp so that leaving form 5 (or scoring the stage) can restore
                // it. Every stat change below must stay mirrored in the case 5 block of the
                // removal switch.
                bonusCount = (short) world.units[world.heroIndex].hp;
                maxHealth = 5;
                world.units[world.heroIndex].maxHp = world.units[world.heroIndex].maxHp * 2;
                // The (short) cast wraps if power is above 16383 before doubling.
                world.units[world.heroIndex].power = (short) (world.units[world.heroIndex].power * 2);
                world.units[world.heroIndex].hp = world.units[world.heroIndex].maxHp ;
                world.units[world.heroIndex].speed += 3;
                skillUsed = true;
                break;
            default:
                break;
        }

        world.units[world.heroIndex].spriteId = UnitTables.heroSprites[eventParam];
        world.units[world.heroIndex].reloadSprite();
        StoryData.applyStats(world.units[world.heroIndex]);

        setActorState(world.heroIndex, (byte) 2);

        stageIndex = (byte) eventParam;
    }

    private void initDialog() {
        GameCanvas.textBox.setFont(GameCanvas.font);
        GameCanvas.textBox.setSize(textWidth, textHeight);
        GameCanvas.textBox.setColor(8184575);
        app.tick = 0;
        lineIndex = 0;
        GameCanvas.textBox.setText(Texts.dialogLines[StoryData.scripts[scriptIndex][lineIndex][1]]);
        // Clears input so a key still held from the previous screen does not advance the first
        // line.
        InputState.current.pressed = 0;
        InputState.current.held = 0;
        // Preloads one portrait per distinct speaker in the whole script. paintDialog then only
        // reads portraitImages. After mapping, a speaker must be in 0..12 to fit portraitOnRight
        // and portraitImages.
        for (int line = 0; line < StoryData.scripts[scriptIndex].length; line++) {
            int speaker = StoryData.scripts[scriptIndex][line][0];
            //13 表示当前操控的角色
            if (speaker == 13) {
                if (stageIndex >= 5) {
                    speaker = 1;
                } else {
                    // For example, stageIndex 2 gives speaker 3 and image tx203. This mapping must
                    // match the one in paintDialog, or the portrait slot read there is -1.
                    speaker = stageIndex + 1;
                }
            }
            if (portraitImages[speaker] == -1) {
                portraitImages[speaker] = ImageCache.loadImage(new StringBuffer().append("tx").append(200 + speaker).toString());
            }
        }
        dialogFrameImage = ImageCache.loadImage("ui22");
        GameCanvas.resources.clear();
    }

    private void updateDialog() {
        app.step((byte) 1);
        // Once every character of the line is revealed, the next line starts. After the last line
        // the dialog closes.
        if (app.tick >= GameCanvas.textBox.getLength()) {
            if (lineIndex < StoryData.scripts[scriptIndex].length - 1) {
                lineIndex++;
                app.tick = 0;
                GameCanvas.textBox.setText(Texts.dialogLines[StoryData.scripts[scriptIndex][lineIndex][1]]);
            } else {
                closeDialog();
            }
        }
    }

    private void paintDialog(Graphics graphics) {
        paint(graphics);
        graphics.setClip(0, 0, 240, 320);
        textY = 256;
        GameCanvas.drawPanel(graphics, 0, textY, 240, 64, 3618);
        // The corner image is drawn bottom-right at (240, 320). The clip keeps only its right half
        // on screen.
        graphics.setClip(240 - ImageCache.images[GameCanvas.cornerImage].getWidth() / 2, 0, ImageCache.images[GameCanvas.cornerImage].getWidth() / 2, 320);
        graphics.drawImage(ImageCache.images[GameCanvas.cornerImage], 240, 320, 40);
        graphics.setClip(0, 0, 240, 320);
        if (dialogFrameImage != -1) {
            graphics.drawImage(ImageCache.images[dialogFrameImage], 0, textY, 0);
            int speaker = StoryData.scripts[scriptIndex][lineIndex][0];
            //13 表示当前操控的角色
            if (speaker == 13) {
                if (stageIndex >= 5) {
                    speaker = 1;
                } else {
                    speaker = stageIndex + 1;
                }
            }
            if (portraitOnRight[speaker] == 1) {
                // Anchors 40 and 36 are BOTTOM|RIGHT and BOTTOM|LEFT. The portrait stands on top
                // of the panel at textY.
                graphics.drawImage(ImageCache.images[portraitImages[speaker]], 240, textY, 40);
            } else {
                graphics.drawImage(ImageCache.images[portraitImages[speaker]], 0, textY, 36);
            }
        }
        if (app.tick < GameCanvas.textBox.getLength()) {
            GameCanvas.textBox.paint(graphics, textX + 4, textY + 4, app.tick);
        }
    }

    private void keyDialog(int key) {
        switch (key) {
            // Key 5 reveals one extra character. Key 10 skips the rest of the script.
            case 5:
                app.tick++;
                break;
            case 10:
                closeDialog();
                break;
            default:
                break;
        }
    }

    private void closeDialog() {
        // Returning to 46 or 41 grants pendingItem when it is in 0..19. Returning to 48 always
        // goes to 41. popAction runs only when the task has no reply text, or for status 3 when
        // progress is 0. Any other return state or task status leaves state unchanged.
        if (returnState != 46 && returnState != 41) {
            if (returnState == 48) {
                if (menuIndex == 0) {
                    state = 41;
                } else if (Tasks.tasks[selectedTask].status == 1) {
                    // taskReplies is indexed from task id 40, so selectedTask must be at least 40
                    // here.
                    if (Texts.taskReplies[selectedTask - 40] == "") {
                        state = 41;
                        popAction(selectedTask, -1);
                    } else {
                        state = 41;
                    }
                } else if (Tasks.tasks[selectedTask].status == 3) {
                    if (Tasks.tasks[selectedTask].progress != 0 && Texts.taskReplies[selectedTask - 40] != "") {
                        state = 41;
                    } else {
                        state = 41;
                        popAction(selectedTask, -1);
                    }
                }
            }
        } else {
            if (pendingItem > -1 && pendingItem < 20) {
                Hud.addItem(pendingItem);
            }
            state = returnState;
        }
        // All portraits and the frame are freed whatever state is chosen, so the next initDialog
        // reloads them.
        for (int index = 0; index < portraitImages.length; index++) {
            if (portraitImages[index] != -1) {
                ImageCache.freeImage(portraitImages[index]);
                portraitImages[index] = -1;
            }
        }
        ImageCache.freeImage(dialogFrameImage);
        dialogFrameImage = -1;
        ImageCache.flush();
    }

    private void resetUnitStates() {
        // Only enemy slots are reset. The hero and other units keep their action state.
        for (int index = world.enemyStart; index < world.enemyStart + UnitTables.enemySlots; index++) {
            world.units[index].actionState = 0;
        }
    }

    private void updateBattle() {
        app.step((byte) 1);
        if (GameCanvas.fadeTimer > 0) {
            GameCanvas.fadeTimer--;
            // The state switches at 1, not 0, so the new state starts before the fade counter
            // reaches zero. While any fade is running, game logic is frozen.
            if (GameCanvas.fadeTimer == 1) {
                state = nextState;
            }
            return;
        }
        if (GameCanvas.fadeTimer < 0) {
            GameCanvas.fadeTimer++;
            return;
        }
        //慢动作时隔帧更新
        if (slowTarget > -1 && slowTimer > 20 && GameCanvas.frameCount % 2 == 0) {
            return;
        }
        if (shakeTime > 0) {
            shakeTime--;
            if (shakeTime > 0) {
                // Alternates +2 on even frames and -2 on odd frames, then settles to 0 on the last
                // shake frame.
                shakeOffset = 2 - ((GameCanvas.frameCount & 1) << 2);
            } else {
                shakeOffset = 0;
            }
        }
        Hud.update();
        updateUnits();
        updateCamera();
        updateEffects();
        // Units are processed in reverse unitOrder. When moveUnit returns false, the action's
        // condition is tested, its event fires, and the unit moves to the next action in the
        // chain.
        for (int order = unitCount - 1; order >= 0; order--) {
            int unit = unitOrder[order];
            if (world.units[unit].actionState == 3 && world.units[unit].actionIndex > -1
                    && !moveUnit(unit, world.actions[world.units[unit].actionIndex].targetX, world.actions[world.units[unit].actionIndex].targetY, world.units[unit].speed, true)) {
                if (checkCondition(world.actions[world.units[unit].actionIndex].condition, 1)) {
                    handleEvent(world.actions[world.units[unit].actionIndex], findTargetIndex(world.actions[world.units[unit].actionIndex], unit, -1), -1);
                }
                world.units[unit].actionIndex = world.actions[world.units[unit].actionIndex].next;
            }
        }
        world.effects.update();
    }

    private void paintBattle(Graphics graphics) {
        // Fade mode 2 at level 0 shows only the solid fade colour and skips drawing the scene.
        if (fadeLevel == 0 && fadeMode == 2) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(fadeColor);
            graphics.fillRect(0, 0, 240, 320);
            return;
        }
        paint(graphics);
        graphics.setClip(0, 0, 240, 320);
        drawMessages(graphics);
        if (fadeLevel != 0) {
            Effects.fade(graphics, 0, 0, 240, 320, fadeColor, fadeLevel);
        }
        if (GameCanvas.fadeTimer != 0) {
            Effects.fade(graphics, 0, 0, 240, 320, 0, GameCanvas.fadeTimer);
        }
    }

    private void initMessage() {
        app.tick = 0;
        GameCanvas.textBox.setSize(192, 116);
        GameCanvas.textBox.setFont(GameCanvas.font);
        GameCanvas.textBox.setText(dialogText);
        GameCanvas.textBox.setColor(16777215);
    }

    private void updateMessage() {
        app.step((byte) 1);
        if (app.tick >= GameCanvas.textBox.getLength()) {
            if (returnState == 46) {
                state = 46;
            } else {
                state = 41;
            }
        }
        updateCamera();
    }

    private void paintMessage(Graphics graphics) {
        // Nothing is drawn once the text is fully revealed. updateMessage leaves this state on the
        // same tick.
        if (app.tick >= GameCanvas.textBox.getLength()) {
            return;
        }
        paint(graphics);
        graphics.setClip(0, 0, 240, 320);
        GameCanvas.drawPanel(graphics, 10, 86, 220, 136, 0);
        GameCanvas.textBox.paint(graphics, 24, 96, app.tick);
        GameCanvas.drawPrompt(graphics, 120 - ImageCache.images[GameCanvas.arrowImage].getWidth() / 2, 104, 222, (byte) 1);
    }

    private void keyMessage(int key) {
        switch (key) {
            case 5:
            case 10:
                app.tick++;
                break;
            // Key 11 reveals the whole message at once.
            case 11:
                app.tick = GameCanvas.textBox.getLength();
                break;
            default:
                break;
        }
    }

    private void initTaskMenu() {
        menuIndex = 0;
        menuX = 16;
        rowText = new String[1];
        columnWidths = new int[1];
        columnWidths[0] = 64;
        // menuItems[0] holds the item count N, and menuItems[1..N-1] hold task ids. The height
        // allows N rows plus a title line.
        GameCanvas.menu.init(columnWidths[0], (menuItems[0] + 1) * GameCanvas.lineHeight, GameCanvas.font, columnWidths[0], GameCanvas.lineHeight, 0, columnWidths);
        // Sprite 181 gives mode 1, which has no talk row. Index i selects menuItems[i+1], and
        // index N-1 is the exit entry. In mode 0, index 0 is the talk row and index i selects
        // menuItems[i].
        if (world.units[talkTarget].spriteId == 181) {
            menuMode = 1;
            selectedTask = menuItems[menuIndex + 1];
        } else {
            menuMode = 0;
            selectedTask = -1;
            rowText[0] = "\u5bf9\u8bdd";
            GameCanvas.menu.addRow(0, rowText);
        }
        for (int item = 1; item < menuItems[0]; item++) {
            rowText[0] = Texts.taskNames[menuItems[item] - 40];
            // && binds tighter than ||. The suffix shows for status 2 with the task complete, or
            // for any status 3.
            if (Tasks.tasks[menuItems[item]].status == 2 && Tasks.isComplete(menuItems[item]) || Tasks.tasks[menuItems[item]].status == 3) {
                StringBuffer buffer = new StringBuffer();
                String[] row = rowText;
                row[0] = buffer.append(row[0]).append("(\u5b8c\u6210)").toString();
            }
            GameCanvas.menu.addRow(0, rowText);
        }
    }

    private void updateTaskMenu() {
        app.step((byte) 1);
        updateCamera();
    }

    private void paintTaskMenu(Graphics graphics) {
        int menuHeight = GameCanvas.lineHeight * (GameCanvas.menu.rowCount + 1);
        int top = 48;
        paint(graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(GameCanvas.font);
        graphics.setColor(16777215);
        graphics.fillRect(menuX + 2, top + GameCanvas.lineHeight * (menuIndex + 1) + 2, GameCanvas.menu.width - 4, GameCanvas.lineHeight - 4);
        graphics.setColor(0);
        int offset = 0;
        for (int row = 0; row < GameCanvas.menu.rowCount; row++) {
            boolean selected;
            if (row == menuIndex) {
                selected = true;
            } else {
                selected = false;
            }
            TextUtil.drawItem(graphics, GameCanvas.menu.rows[row].cells[0], menuX + 4, top + GameCanvas.lineHeight * (row + 1), columnWidths[0], GameCanvas.lineHeight, 17, selected);
        }
        if (GameCanvas.fadeTimer != 0) {
            Effects.fade(graphics, 0, 0, 240, 320, 0, GameCanvas.fadeTimer);
        }
    }

    private void keyTaskMenu(int key) {
        // Keys are ignored while a fade is running.
        if (GameCanvas.fadeTimer != 0) {
            return;
        }
        switch (key) {
            case 2:
                // Wraps upward. For example, N=4 and index 0 gives index 3.
                menuIndex = (menuIndex + (menuItems[0] - 1)) % menuItems[0];
                if (menuMode == 0) {
                    if (menuIndex > 0) {
                        selectedTask = menuItems[menuIndex];
                        break;
                    }
                    selectedTask = -1;
                    break;
                }
                if (menuMode == 1) {
                    if (menuIndex == menuItems[0] - 1) {
                        selectedTask = -1;
                        break;
                    }
                    selectedTask = menuItems[menuIndex + 1];
                }
                break;
            case 5:
            case 10:
                if (menuMode == 0 && menuIndex == 0) {
                    scriptIndex = StoryData.findScript(sceneId, speakerId);
                    pendingItem = -1;
                    state = 45;
                    break;
                }
                if (menuMode == 1 && menuIndex == menuItems[0] - 1) {
                    state = 41;
                    break;
                }
                // Ids from 102 up are handled by handleTask. Lower ids do nothing on confirm.
                if (selectedTask >= 102) {
                    handleTask(selectedTask);
                    break;
                }
                if (Tasks.tasks[selectedTask].status == 1 || Tasks.tasks[selectedTask].status != 3) {}
                break;
            case 8:
                menuIndex = (menuIndex + 1) % menuItems[0];
                if (menuMode == 0) {
                    if (menuIndex > 0) {
                        selectedTask = menuItems[menuIndex];
                        break;
                    }
                    selectedTask = -1;
                    break;
                }
                if (menuMode == 1) {
                    if (menuIndex == menuItems[0] - 1) {
                        selectedTask = -1;
                        break;
                    }
                    selectedTask = menuItems[menuIndex + 1];
                }
                break;
            case 11:
                state = 41;
                break;
            default:
                break;
        }
    }

    private void initStageLoad() {
        GameCanvas.fadeTimer = 28;
        if (GameCanvas.loader != null) {
            // The previous loader is cancelled and dropped before System.gc(), so its memory can
            // be reclaimed before the new load starts.
            GameCanvas.loader.cancel();
            GameCanvas.loader = null;
        }
        System.gc();
        GameCanvas.loader = new Loader();
        if (GameCanvas.loader.start(1, 7)) {
            GameCanvas.loadState = 2;
        }
    }

    private void updateStageLoad() {
        app.step((byte) 1);
        if (GameCanvas.fadeTimer > 0) {
            GameCanvas.fadeTimer--;
            if (GameCanvas.fadeTimer == 1) {
                // After all stages are cleared the ending (53) follows. Otherwise play returns to
                // 44.
                if (allStagesCleared) {
                    state = 53;
                } else {
                    state = 44;
                    ImageCache.flush();
                }
            }
        }
    }

    private void paintStageLoad(Graphics graphics) {
        if (GameCanvas.fadeTimer != 0) {
            Effects.fade(graphics, 0, 0, 240, 320, 0, GameCanvas.fadeTimer);
        }
    }

    private void keyStageLoad(int key) {}

    private void initEnding() {
        endingImage = ImageCache.loadImage("gamefinished");
        GameCanvas.resources.clear();
    }

    private void updateEnding() {}

    private void paintEnding(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(ImageCache.images[endingImage], 120, 0, 17);
    }

    private void keyEnding(int key) {
        switch (key) {
            case 5:
            case 10:
            case 11:
                ImageCache.freeImage(endingImage);
                endingImage = -1;
                ImageCache.flush();
                // The title menu cursor starts on entry 1 when progress is 0, and on entry 0
                // otherwise.
                if (app.progress == 0) {
                    app.menuCursor = 1;
                    app.menuTop = 1;
                } else {
                    app.menuCursor = 0;
                    app.menuTop = 0;
                }
                GameCanvas.gameRunning = false;
                GameCanvas.nextScreen = -6;
                break;
            default:
                break;
        }
    }

    private void initFinalResult() {
        // For example, level 2, score 40 and 5 items give 200 + 40 + 15 = 255.
        totalScore = level * 100 + stageScore + stageItems * 3;
        GameCanvas.totalScore += stageScore;
        GameCanvas.totalItems += stageItems;
        // The unlocked level only ever increases.
        if (GameCanvas.unlockedLevel < level + 1) {
            GameCanvas.unlockedLevel = (byte) (level + 1);
        }
        release();
        // Layout of resultImages: pinfen0..pinfen8 first, then the stage image, ui5, and the hero
        // portrait in the last three slots.
        for (int index = 0; index < resultImages.length - 3; index++) {
            resultImages[index] = ImageCache.loadImage(new StringBuffer().append("pinfen").append(index).toString());
        }
        // Form 5 is shown with the portrait of index 0, which is tx201.
        if (stageIndex == 5) {
            stageIndex = 0;
        }
        // Stage slots are numbered chapter * 5 + stage. Info value 3, for example, loads guanka4.
        resultImages[resultImages.length - 3] = ImageCache.loadImage(new StringBuffer().append("guanka").append((UnitTables.stageInfo[app.chapter * 5 + app.stage][2] - 1) * 2)
                .toString());
        resultImages[resultImages.length - 2] = ImageCache.loadImage("ui5");
        resultImages[resultImages.length - 1] = ImageCache.loadImage(new StringBuffer().append("tx").append(201 + stageIndex).toString());
        GameCanvas.resources.clear();
        app.showResult();
    }

    private void updateFinalResult() {}

    private void paintResult(Graphics graphics) {
        GameCanvas.drawPanel(graphics, 0, 0, 240, 320, 3618);
        app.drawTitle(graphics, Texts.resultLabels[0]);
        int labelX = 54;
        int lineY = 80;
        int valueX = 184;
        graphics.setColor(8184575);
        graphics.drawString(Texts.resultLabels[1], labelX, lineY, 20);
        // level is zero-based, so it is shown plus one.
        graphics.drawString(new StringBuffer().append("").append(level + 1).toString(), valueX, lineY, 24);
        lineY += 26;
        graphics.drawString(Texts.resultLabels[2], labelX, lineY, 20);
        graphics.drawString(new StringBuffer().append("").append(stageScore).toString(), valueX, lineY, 24);
        lineY += 26;
        graphics.drawString(Texts.resultLabels[3], labelX, lineY, 20);
        graphics.drawString(new StringBuffer().append("").append(stageItems).toString(), valueX, lineY, 24);
        GameCanvas.drawFrame(graphics);
        GameCanvas.drawPrompt(graphics, 24, 216, 312, (byte) 1);
    }

    private void keyResult(int key) {
        switch (key) {
            case 5:
            case 10:
                {
                    GameCanvas.nextScreen = -20;
                    state = 44;
                    // Frees all twelve result images before saving progress to record 2.
                    for (int index = 0; index < resultImages.length; index++) {
                        ImageCache.freeImage(resultImages[index]);
                        resultImages[index] = -1;
                    }
                    ImageCache.flush();
                    GameCanvas.records.save(2, app.getSaveData());
                    break;
                }
            default:
                break;
        }
    }

    private void initStageResult() {
        if (GameCanvas.loader != null) {
            GameCanvas.loader.cancel();
            GameCanvas.loader = null;
        }
        System.gc();
        GameCanvas.loader = new Loader();
        if (GameCanvas.loader.start(1, 6)) {
            GameCanvas.loadState = 2;
        }
        int baseScore = 20;
        short timeBonus;
        // For a positive rating the bonus is the tens of timeRating times 3, e.g. 85 gives 24.
        if (timeRating > 0) {
            timeBonus = (short) (timeRating / 10 * 3);
        } else {
            // A negative rating gives a limit L = |timeRating|. For example, L=30 and elapsed 150
            // give (300 - 150) / 10 * 3 = 45. L must be at least 3; below that the divisor is 0
            // and integer division throws ArithmeticException.
            timeBonus = (short) ((Math.abs(timeRating) * 10 - elapsedTime) / (Math.abs(timeRating) / 3) * 3);
            if (timeBonus < 0) {
                timeBonus = 0;
            }
        }
        short subtotal = (short) (timeBonus + 20);
        if (stageIndex == 5) {
            // In form 5 the hp saved on entering the form is used for scoring.
            world.units[world.heroIndex].hp = bonusCount;
        }
        // Health adds 0 to 40 in steps of 4. For example, hp 37 of 50 gives 74 / 10 * 4 = 28.
        short rating = (short) (subtotal + world.units[world.heroIndex].hp * 100 / world.units[world.heroIndex].maxHp / 10 * 4);
        int rank;
        // For example, a rating of 72 gives rank 3. Ratings above 95 give the top rank, 5.
        if (rating <= 30) {
            rank = 0;
        } else if (rating <= 50) {
            rank = 1;
        } else if (rating <= 70) {
            rank = 2;
        } else if (rating <= 85) {
            rank = 3;
        } else if (rating <= 95) {
            rank = 4;
        } else {
            rank = 5;
        }
        GameCanvas.stageRanks[app.chapter * 5 + app.stage] = (byte) rank;
        GameCanvas.totalScore += stageScore;
        GameCanvas.totalItems += stageItems;
        release();
        for (int index = 0; index < resultImages.length - 3; index++) {
            resultImages[index] = ImageCache.loadImage(new StringBuffer().append("pinfen").append(index).toString());
        }
        if (stageIndex == 5) {
            stageIndex = 0;
        }
        resultImages[resultImages.length - 3] = ImageCache.loadImage(new StringBuffer().append("guanka").append((UnitTables.stageInfo[app.chapter * 5 + app.stage][2] - 1) * 2)
                .toString());
        resultImages[resultImages.length - 2] = ImageCache.loadImage("ui5");
        resultImages[resultImages.length - 1] = ImageCache.loadImage(new StringBuffer().append("tx").append(201 + stageIndex).toString());
        GameCanvas.resources.clear();
        // progressFlag is cleared when progress had already passed this stage slot.
        if (app.progress >= app.chapter * 5 + app.stage + 1) {
            progressFlag = 0;
        }
        app.showResult();
    }

    private void updateResult() {
        app.step((byte) 1);
    }
}
