import javax.microedition.lcdui.Graphics;

public final class GameSession {

    GameCanvas app;
    Battlefield battlefield;
    GameState2 state2;

    public static boolean paused = false;
    public static short lastTarget = -1;
    public static short attackCooldown = -1;
    public static short bonusState = -1;
    public static short heroDamage = -1;
    public static byte moveDir = 0;
    public static byte attackLevel = 1;
    public static int attackExp = 0;
    public static byte defenseLevel = 1;
    public static int defenseExp = 0;
    public static byte comboA = 0;
    public static byte comboB = 0;
    public static byte comboC = 0;
    public static byte critChance = 0;
    public static byte comboD = 0;
    public static short bonusTimer = 0;
    public static Monster monster;
    public static boolean skillUsed = false;
    public static short bonusCount = 0;
    public static byte maxHealth = 5;
    public static short coins = 0;
    public static short maxEnergy = 100;
    public static byte hintState = 0;
    public static byte[] cooldowns2 = {0, 0, 0, 0, 0, 0, 0, 0};

    public static byte[] cooldowns = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    public static int elapsedTime = 0;
    public static boolean loaded = false;
    public static boolean hero3Active = false;
    public static boolean hero5Active = false;
    public static boolean endFlag = false;
    public static byte[] buffer;
    public static byte frameRate = 1;
    public static byte[] itemTypesB;
    public static byte cursorMode = 3;
    public static byte[] itemTypesC;
    public static byte stepSize = 1;
    public static byte level;
    public static short hintTimer = -1;
    public static short dodgeCount = 0;
    public static short killCount = 0;
    public static short bonusKills = 0;
    public static int gainedExp = 0;

    public static byte stageIndex = 0;

    public static byte defaultMode = 3;

    public static byte activeMode;

    public static byte specialReady;

    public static final byte MAX_ACTIONS = 10;
    public static int headImage = -1;
    public static int bulletBarIcon = -1;
    public static int bodyImage = -1;
    public static int meterIcon = -1;
    public static int shieldImage = -1;
    public static int backgroundImage = -1;
    public static int footerLeftImage = -1;
    public static int bannerImage = -1;
    public static int barImage = -1;
    public static int cursorImage = -1;
    public static int cursorY = -1;
    public static int fontImage = -1;
    public static int logoImage = -1;
    public static int backImage = -1;
    public static int banner = -1;
    public static int frameCount = 0;
    public static int[] iconIds = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};


    protected int mode;
    protected int nextState;
    protected int currentState;
    private int returnState;
    public static short mapId;
    public static short nextMapId;
    public static int spawnCount;
    private int actorCount;
    private int[] actorOrder;
    public byte[] inputHistory;
    private int actionTarget;
    private int pauseTicks;
    private int actionResult;
    private int marginX;
    private int cachedValue;
    private int gridWidth;
    private int marginY;
    public int score;
    public int cellValue;
    public int[] attack;
    public int menuRow;
    public int heroIndex;
    public short lastKeyCode;
    public int activeCount;
    public int clickCount;
    public byte listMode;
    public int actionCount;
    public boolean flashOn;
    public int shakeFrames;
    public int shakeOffset;
    public int shakeLeft;
    public int textY;
    public static byte flags;
    public static short moveSpeed;
    public byte flowState;
    public int counter;
    public int delayTicks;
    public int pauseTimer;
    public int frameIndex;
    private String[] labels;
    private byte[] choices;
    private String currentText;
    public static boolean debugMode;
    public static boolean ready;
    public static int count;
    public static int tileShift;
    public static int maxFrames;
    public byte cooldown;
    public static byte startFlag;
    public int menuIndex;
    private short lastX;
    private int[] enemyX;
    private int[] enemyY;
    private int[] slotCooldown;
    private int remainderX;
    private int remainderY;
    private int[] moveTable;
    private String[] stageNames;
    boolean needsFlash = false;
    public static final byte[] defaultUnlocked = {1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1};
    public static int[] slotImages = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public static int extraImage = -1;
    int selectedIndex = -1;
    int[] menuImages = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    boolean menuOpen = false;
    boolean menuConfirmed = false;
    byte menuCursor = 0;
    short menuTimer = 0;
    short[][] primaryTable;
    short[][] secondaryTable;
    int regionLeft;
    int regionTop;
    int regionRight;
    int regionBottom;
    byte effectFrame = -1;
    byte effectKind = 0;
    int aimIndex = -1;
    int barMax = 100;
    int[] barColors = {0xff0000, 0xffffff};

    public GameSession(GameCanvas app) {
        this.app = app;
        battlefield = new Battlefield();
        state2 = new GameState2(this, GameData.stateData);
        GameState.init();
    }

    public void reset() {
        currentState = -1;
        mode = -1;
        nextState = 40;
        inputHistory = new byte[4];
        for(int i = 3; i >= 0; i--) {
            inputHistory[i] = -1;
        }
        shakeFrames = 0;
        flashOn = false;
        shakeOffset = 0;
        actionTarget = 0;
        pauseTicks = 0;
        actionResult = 0;
        marginX = 20;
        // The grid width is the 240 px screen minus both margins, which is 200 with marginX 20.
        gridWidth = 240 - (marginX << 1);
        marginY = 50;
        shakeLeft = 0;
        textY = 0;
        actorOrder = null;
        actorCount = 0;
        actionCount = 1;
        score = 0;
        flags = 0;
        labels = new String[5];
        choices = new byte[5];
        cellValue = 8;
        currentText = null;
        debugMode = false;
        attack = null;
        menuRow = 0;
        heroIndex = 0;
        lastKeyCode = 0;
        activeCount = 0;
        clickCount = 0;
        ready = true;
        maxFrames = Math.min(60, 80);
        battlefield.reset();
        Config.init();
        GameState.onStart();
        // The player start marker uses fixed coordinates and shares the battlefield sprites. It
        // must therefore be created after battlefield.reset().
        monster = new Monster((short)-1);
        monster.x = 196;
        monster.y = 316;
        monster.setSprites(battlefield.sprites);
        mapId = (short)-1;
        if(GameCanvas.resumeFromSave) {
            spawnCount = -1;
        }
        // reset leaves nextState at 40 and mode at -1, so the next applyPendingState runs
        // resetSession. That call sets stateTimer to 7.
        GameCanvas.stateTimer = -4;
        returnState = 40;
        flags = (byte)1;
    }

    public void release() {
        ImageCache.release(headImage);
        headImage = -1;
        ImageCache.release(bulletBarIcon);
        bulletBarIcon = -1;
        ImageCache.release(bodyImage);
        bodyImage = -1;
        ImageCache.release(meterIcon);
        meterIcon = -1;
        ImageCache.release(shieldImage);
        shieldImage = -1;
        ImageCache.release(backgroundImage);
        backgroundImage = -1;
        ImageCache.release(footerLeftImage);
        footerLeftImage = -1;
        ImageCache.release(bannerImage);
        bannerImage = -1;
        ImageCache.release(barImage);
        barImage = -1;
        ImageCache.release(cursorImage);
        cursorImage = -1;
        ImageCache.release(cursorY);
        cursorY = -1;
        ImageCache.release(fontImage);
        fontImage = -1;
        ImageCache.release(logoImage);
        logoImage = -1;
        ImageCache.release(banner);
        banner = -1;
        ImageCache.release(backImage);
        backImage = -1;
        // Every handle is reset to -1 after release. Release runs before ImageCache.clear().
        for(int i = 0; i < iconIds.length; i++) {
            ImageCache.release(iconIds[i]);
            iconIds[i] = -1;
        }
        ImageCache.clear();
        GameState.reset();
        // These null checks let release run more than once without failing.
        if(battlefield != null) {
            battlefield.dispose();
            battlefield = null;
        }
        if(state2 != null) {
            GameState2.dispose();
            state2 = null;
        }
    }

    public void applyPendingState() {
        // This runs only when a change is pending. Both nextState and mode hold session states 40
        // to 53.
        if(nextState == mode) {
            return;
        }
        // Every state change clears the four-slot input history, so directional presses do not
        // carry into the new screen.
        for(int i = 3; i >= 0; i--) {
            inputHistory[i] = -1;
        }
        GameCanvas.animTick = 0;
        switch(nextState) {
        case 40: // '('
            resetSession();
            break;

        case 41: // ')'
            onShow();
            break;

        case 42: // '*'
            loadMenuScreen();
            break;

        case 43: // '+'
            loadGameFinished();
            break;

        case 45: // '-'
            initBattleScreen();
            break;

        case 46: // '.'
            resetHeroAttacks();
            break;

        case 47: // '/'
            upgradeUnit();
            break;

        case 48: // '0'
            buildDialogOptions();
            break;

        case 50: // '2'
            startScoreScreen();
            break;

        case 51: // '3'
            updateLevels();
            break;

        case 52: // '4'
            loadStageLayout();
            break;

        case 53: // '5'
            refreshScores();
            break;

        case 44: // ','
        case 49: // '1'
        default:
            break;
        }
        // The previous mode is kept in currentState before mode takes the new value. Swapping
        // these two lines would lose the previous mode.
        currentState = mode;
        mode = nextState;
    }

    public void updateState() {
        // delayTicks moves one step toward zero from either sign.
        if(delayTicks > 0) {
            delayTicks--;
        } else
        if(delayTicks < 0) {
            delayTicks++;
        }
        switch(mode) {
        case 40: // '('
            updateIntro();
            break;

        case 41: // ')'
            updatePlaying();
            break;

        case 42: // '*'
            updateLoadWait();
            break;

        case 43: // '+'
            clearState2();
            break;

        case 44: // ','
            selectStartLevel();
            break;

        case 45: // '-'
            advanceText();
            break;

        case 46: // '.'
            updateFrame();
            break;

        case 47: // '/'
            updateWaitScreen();
            break;

        case 48: // '0'
            updateOverlay();
            break;

        case 50: // '2'
            updateIdle();
            break;

        case 51: // '3'
            clearState();
            break;

        case 52: // '4'
            resetTimers();
            break;

        case 53: // '5'
            onEnter2();
            break;

        case 49: // '1'
        default:
            break;
        }
        // A target below 40 belongs to GameCanvas, not to this session. It is handed over, and
        // nextState is set back to mode so that applyPendingState does not treat it as a local
        // change.
        if(nextState < 40) {
            GameCanvas.nextState = nextState;
            nextState = mode;
        }
    }

    public void paintState(Graphics graphics) {
        switch(mode) {
        case 40: // '('
            paintIntro(graphics);
            break;

        case 41: // ')'
            paintPlaying(graphics);
            break;

        case 42: // '*'
            paintFade(graphics);
            break;

        case 43: // '+'
            paintGameFinished(graphics);
            break;

        case 44: // ','
            clearScreen(graphics);
            break;

        case 45: // '-'
            paintBattle(graphics);
            break;

        case 46: // '.'
            paintResult(graphics);
            break;

        case 47: // '/'
            paintDialogBox(graphics);
            break;

        case 48: // '0'
            paintOptionList(graphics);
            break;

        case 50: // '2'
            drawStatsPanel(graphics);
            break;

        case 51: // '3'
            drawUpgradeScreen(graphics);
            break;

        case 52: // '4'
            drawMap(graphics);
            break;

        case 53: // '5'
            paintStats(graphics);
            break;

        case 49: // '1'
        default:
            break;
        }
    }

    public void handleKey(int key) {
        switch(mode) {
        case 41: // ')'
            handleAction(key);
            break;

        case 42: // '*'
            onTick(key);
            break;

        case 43: // '+'
            onFinishKey(key);
            break;

        case 45: // '-'
            onKeyAction(key);
            break;

        case 47: // '/'
            onKeyNavigate(key);
            break;

        case 48: // '0'
            onSelectKey(key);
            break;

        case 50: // '2'
            handleActionKey(key);
            break;

        case 51: // '3'
            handleConfirmKey(key);
            break;

        case 52: // '4'
            handleNavKey(key);
            break;

        case 53: // '5'
            onConfirmKey(key);
            break;

        case 44: // ','
        case 46: // '.'
        case 49: // '1'
        default:
            break;
        }
        // Same hand-over as in updateState. Codes under 40 go to GameCanvas, and the session keeps
        // its current mode.
        if(nextState < 40) {
            GameCanvas.nextState = nextState;
            nextState = mode;
        }
    }

    public void removeSlot(int key) {
        // The key-to-code mapping must match handleAction: 2→0, 4→3, 6→1, 8→2. Releases are
        // handled only while playing (mode 41).
        int code = -1;
        if(mode == 41) {
            switch(key) {
            case 2: // '\002'
                code = 0;
                break;

            case 4: // '\004'
                code = 3;
                break;

            case 6: // '\006'
                code = 1;
                break;

            case 8: // '\b'
                code = 2;
                break;

            default:
                break;
            }
            if(code != -1) {
                int pos;
                // Finds the released direction code. Entries after it shift left one slot, and the
                // last slot becomes empty (-1).
                for(pos = 0; pos < 4 && inputHistory[pos] != code; pos++) { }
                for(; pos < 3; pos++) {
                    inputHistory[pos] = inputHistory[pos + 1];
                }
                inputHistory[3] = -1;
            }
        }
    }

    private void resetSession() {
        GameCanvas.stateTimer = 7;
        flashOn = false;
        score = 0;
        startFlag = 0;
        pauseTimer = 0;
        bonusTimer = 0;
        comboA = 0;
        comboB = 0;
        comboC = 0;
        comboD = 0;
        attackCooldown = -1;
        lastTarget = -1;
        // Every action cooldown slot is cleared when a session restarts.
        for(int i = 0; i < cooldowns.length; i++) {
            cooldowns[i] = 0;
        }
    }

    private void updateIntro() {
        app.playSound((byte)1);
        // A positive stateTimer fades out. Zero means loading, with one advanceStage step per
        // frame. A negative value fades in before leaving this state.
        if(GameCanvas.stateTimer > 0) {
            GameCanvas.stateTimer--;
        } else
        if(GameCanvas.stateTimer == 0) {
            shakeFrames = 0;
            shakeOffset = 0;
            flowState = 1;
            counter = 0;
            delayTicks = 0;
            advanceStage();
        } else
        if(GameCanvas.stateTimer < 0) {
            GameCanvas.stateTimer++;
            if(GameCanvas.stateTimer == -1) {
                nextState = returnState;
            }
        }
    }

    // Loads the stage one step per call; score counts the steps done.
    private void advanceStage() {
        if(score == 0) {
            GameState2.reset();
            enterStage();
            score = 1;
        } else
        if(score <= battlefield.loadSteps + 1) {
            battlefield.loadStep(score - 1);
            score++;
        } else
        if(score == battlefield.loadSteps + 2) {
            actorOrder = new int[battlefield.unitCount + GameData.extraUnitCount];
            // The HUD link and hp restore happen only the first time a stage is entered. Later
            // stages keep the existing hud.
            if(GameState.hud == null) {
                GameState.hud = battlefield.units[battlefield.playerIndex];
                if(GameCanvas.resumeFromSave) {
                    GameState.onStop();
                } else {
                    GameState.onStart();
                }
                battlefield.units[battlefield.playerIndex].hp = battlefield.units[battlefield.playerIndex].maxHp;
                GameState.hp[0] = GameState.maxHp[0];
            }
            battlefield.units[battlefield.playerIndex].hidden = false;
            score++;
        } else
        if(score == battlefield.loadSteps + 3) {
            battlefield.camera.reset();
            // This centres a map narrower than the 240 px screen. The shift binds after the
            // subtraction, so the offset is (240 - width) / 2. For example, 12 columns with
            // tileShiftX 4 give width 192 and offset 24.
            if(battlefield.columns << battlefield.tileShiftX < 240) {
                shakeLeft = 240 - (battlefield.columns << battlefield.tileShiftX) >> 1;
            } else {
                shakeLeft = 0;
            }
            if(battlefield.rows << battlefield.tileShiftY < Screen.playHeight) {
                // Vertical centring inside the play area happens below a fixed 32 px top offset. A
                // map taller than the play area starts right at 32.
                textY = 32 + (Screen.playHeight - (battlefield.rows << battlefield.tileShiftY) >> 1);
            } else {
                textY = 32;
            }
            score++;
        } else
        if(score == battlefield.loadSteps + 4) {
            collectVisible();
            updateUnitStates();
            if(endFlag) {
                spawnItems();
            }
            playStartSounds();
            score++;
        } else
        if(score == battlefield.loadSteps + 5) {
            // The state after loading depends on whether the stage has an intro. The value is
            // stored in returnState, which updateIntro switches to once the fade-in ends.
            if(GameState2.hasIntro()) {
                returnState = 46;
            } else {
                returnState = 41;
            }
            if(flowState == 2) {
                delayTicks = 0;
                nextState = returnState;
            } else {
                // A negative stateTimer counts up in updateIntro. It switches to returnState when
                // it reaches -1, so -7 gives a fade of about 6 frames.
                GameCanvas.stateTimer = -7;
            }
            mapId = nextMapId;
        }
    }

    private void paintIntro(Graphics graphics) {
        // This mirrors the phases of updateIntro: fade, then the loading bar filled to score out
        // of loadSteps + 5, then the scene painted under the fade.
        if(GameCanvas.stateTimer > 0) {
            TextRenderer.fade(graphics, 0, 0, 240, 320, 0, GameCanvas.stateTimer);
        } else
        if(GameCanvas.stateTimer == 0) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            TextRenderer.drawProgressBar(graphics, 34, 153, 172, 5, 0, 0xffffff, 0xffffff, score, battlefield.loadSteps + 5);
        } else
        if(GameCanvas.stateTimer < 0) {
            paint(graphics);
            TextRenderer.fade(graphics, 0, 0, 240, 320, 0, GameCanvas.stateTimer);
        }
    }

    public void onShow() { }

    private void updatePlaying() {
        app.playSound((byte)1);
        if(GameCanvas.stateTimer > 0) {
            GameCanvas.stateTimer--;
            if(GameCanvas.stateTimer == 1) {
                nextState = returnState;
            }
            return;
        }
        if(GameCanvas.stateTimer < 0) {
            GameCanvas.stateTimer++;
            return;
        }
        if(shakeFrames > 0) {
            shakeFrames--;
            if(shakeFrames > 0) {
                // While shaking, the offset alternates between +2 and -2 on each animTick.
                shakeOffset = 2 - ((GameCanvas.animTick & 1) << 2);
            } else {
                shakeOffset = 0;
            }
        }
        if(attackCooldown > 0) {
            attackCooldown--;
            // When the cooldown runs out, the remembered target is cleared. A value of -1 means no
            // cooldown is running.
            if(attackCooldown == 0) {
                lastTarget = -1;
            }
        }
        // These counters run once every 20 ticks. dodgeCount stops at 10000 so that the short
        // never overflows.
        if(GameCanvas.animTick % 20 == 0) {
            if(dodgeCount < 10000) {
                dodgeCount++;
            }
            if(hintTimer > 0) {
                hintTimer--;
                // When hintTimer expires, the player dies: hp is set to 0 and the state to 11.
                if(hintTimer == 0) {
                    battlefield.units[battlefield.playerIndex].hp = 0;
                    setActorState(battlefield.playerIndex, (byte)11);
                }
            }
        }
        updatePhase();
        GameState2.update();
        collectVisible();
        update2();
        if(needsFlash) {
            // This triggers the effect 3 px from the player. The offset is x - ((facing * 2) - 1)
            // * 3, so facing 1 gives x - 3 and facing 0 gives x + 3.
            updateEntity(battlefield.playerIndex, battlefield.units[battlefield.playerIndex].x - ((battlefield.units[battlefield.playerIndex].facing() << 1) - 1) * 3, battlefield.units[battlefield.playerIndex].y, 3, false);
            needsFlash = false;
        }
        // While cooldown is positive, the hero, units and camera are frozen, but the phase and
        // visibility steps above still run.
        if(cooldown > 0) {
            return;
        }
        updateHero();
        update();
        battlefield.camera.update();
        debugMode = false;
    }

    public void paintPlaying(Graphics graphics) {
        // Nothing is painted once a change away from the playing state is pending.
        if(nextState != 41) {
            return;
        }
        paint(graphics);
        if(cooldown > 0) {
            drawOverlay(graphics);
            return;
        }
        if(menuIndex > 0) {
            drawPlaceholder(graphics);
        }
        if(nextState == 41) {
            drawMessages(graphics);
        }
        if(GameCanvas.stateTimer != 0) {
            TextRenderer.fade(graphics, 0, 0, 240, 320, 0, GameCanvas.stateTimer);
        }
    }

    // Drops older entries that repeat the newest input.
    private void removeDuplicateInputs() {
        for(int i = 3; i > 0; i--) {
            if(inputHistory[i] == inputHistory[0]) {
                for(int j = i; j < 3; j++) {
                    inputHistory[j] = inputHistory[j + 1];
                }
                inputHistory[3] = -1;
            }
        }
    }

    private void handleAction(int key) {
        // Input is ignored while a state change is pending, during the cooldown, or during a fade.
        if(nextState != mode) {
            return;
        }
        if(cooldown != 0) {
            return;
        }
        if(GameCanvas.stateTimer != 0) {
            return;
        }
        switch(key) {
        case 1: // '\001'
            // The action costs 50 coins. It needs flag bit 1 or 2 set, a living player in state 2
            // or 3, and any stage other than 5. debugMode is set even if the action does not
            // start.
            if(stageIndex != 5 && ((flags & 1) == 1 || (flags & 2) == 2) && battlefield.units[battlefield.playerIndex].hp > 0 && (battlefield.units[battlefield.playerIndex].state == 2 || battlefield.units[battlefield.playerIndex].state == 3) && coins >= 50) {
                // The cast is needed because coins is a short and coins - 50 is an int. The
                // compound -= in case 3 casts implicitly.
                coins = (short)(coins - 50);
                activeMode = 0;
                setActorState(battlefield.playerIndex, (byte)7);
                battlefield.units[battlefield.playerIndex].frameIndex = -1;
                effectFrame = 0;
                effectKind = 0;
                aimIndex = 0;
                barMax = 2;
                barColors[0] = 0xffffff;
                barColors[1] = 0xffffff;
            }
            debugMode = true;
            break;

        case 2: // '\002'
            if(battlefield.units[battlefield.playerIndex].state == 2 || battlefield.units[battlefield.playerIndex].state == 3 || battlefield.units[battlefield.playerIndex].state == 4 || battlefield.units[battlefield.playerIndex].state == 7 || battlefield.units[battlefield.playerIndex].state == 8 || battlefield.units[battlefield.playerIndex].state == 9 || battlefield.units[battlefield.playerIndex].state == 5 || battlefield.units[battlefield.playerIndex].state == 10) {
                // The push shifts older inputs one slot right and drops the oldest, then places
                // this direction at slot 0.
                for(int i = 3; i > 0; i--) {
                    inputHistory[i] = inputHistory[i - 1];
                }
                inputHistory[0] = 0;
                removeDuplicateInputs();
            }
            break;

        case 3: // '\003'
            if(stageIndex != 5 && ((flags & 1) == 1 || (flags & 2) == 2) && battlefield.units[battlefield.playerIndex].hp > 0 && (battlefield.units[battlefield.playerIndex].state == 2 || battlefield.units[battlefield.playerIndex].state == 3) && coins >= 50) {
                coins -= 50;
                activeMode = 0;
                setActorState(battlefield.playerIndex, (byte)8);
                battlefield.units[battlefield.playerIndex].frameIndex = -1;
                effectFrame = 0;
                effectKind = 1;
                aimIndex = 0;
                barMax = 2;
                barColors[0] = 0xffffff;
                barColors[1] = 0xffffff;
            }
            debugMode = true;
            break;

        case 4: // '\004'
            if(battlefield.units[battlefield.playerIndex].state == 2 || battlefield.units[battlefield.playerIndex].state == 3 || battlefield.units[battlefield.playerIndex].state == 4 || battlefield.units[battlefield.playerIndex].state == 7 || battlefield.units[battlefield.playerIndex].state == 8 || battlefield.units[battlefield.playerIndex].state == 9 || battlefield.units[battlefield.playerIndex].state == 5 || battlefield.units[battlefield.playerIndex].state == 10) {
                for(int i = 3; i > 0; i--) {
                    inputHistory[i] = inputHistory[i - 1];
                }
                inputHistory[0] = 3;
                removeDuplicateInputs();
            }
            break;

        case 5: // '\005'
            if((flags & 1) == 1 || (flags & 2) == 2) {
                if(battlefield.units[battlefield.playerIndex].hp > 0) {
                    if(battlefield.units[battlefield.playerIndex].state == 2 || battlefield.units[battlefield.playerIndex].state == 3) {
                        setActorState(battlefield.playerIndex, (byte)4);
                        battlefield.units[battlefield.playerIndex].frameIndex = -1;
                        activeMode = 1;
                        specialReady = 0;
                    } else if(battlefield.units[battlefield.playerIndex].state == 4) {
                        // Each further press while in state 4 raises activeMode by one up to
                        // defaultMode, but only after specialReady has been set again.
                        if(activeMode < defaultMode && specialReady > 0) {
                            specialReady = 0;
                            activeMode++;
                            // The animation index is 5 + facing + 2 * (activeMode - 1). For
                            // example, activeMode 2 facing 1 gives 8.
                            battlefield.units[battlefield.playerIndex].setAnimation(5 + battlefield.units[battlefield.playerIndex].facing() + (activeMode - 1 << 1));
                            battlefield.units[battlefield.playerIndex].frameIndex = -1;
                            needsFlash = true;
                        }
                    }
                }
            }
            debugMode = true;
            break;

        case 6: // '\006'
            if(battlefield.units[battlefield.playerIndex].state == 2 || battlefield.units[battlefield.playerIndex].state == 3 || battlefield.units[battlefield.playerIndex].state == 4 || battlefield.units[battlefield.playerIndex].state == 7 || battlefield.units[battlefield.playerIndex].state == 8 || battlefield.units[battlefield.playerIndex].state == 9 || battlefield.units[battlefield.playerIndex].state == 5 || battlefield.units[battlefield.playerIndex].state == 10) {
                for(int i = 3; i > 0; i--) {
                    inputHistory[i] = inputHistory[i - 1];
                }
                inputHistory[0] = 1;
                removeDuplicateInputs();
            }
            break;

        case 7: // '\007'
            if((flags & 1) == 1 || (flags & 2) == 2) {
                if(battlefield.units[battlefield.playerIndex].hp > 0) {
                    if(battlefield.units[battlefield.playerIndex].state == 2 || battlefield.units[battlefield.playerIndex].state == 3) {
                        if(coins >= 50) {
                            if(stageIndex != 5) {
                                // Stage 5 grants no armour ticks, and its effect kind falls back
                                // to 0.
                                battlefield.units[battlefield.playerIndex].armorTicks = 30;
                            }
                            coins = (short)(coins - 50);
                            activeMode = 0;
                            setActorState(battlefield.playerIndex, (byte)9);
                            battlefield.units[battlefield.playerIndex].frameIndex = -1;
                            if(stageIndex == 5) {
                                effectKind = 0;
                            } else {
                                effectKind = 2;
                            }
                            effectFrame = 0;
                            aimIndex = 0;
                            barMax = 6;
                            barColors[0] = 0;
                            barColors[1] = 0;
                        }
                    }
                }
            }
            debugMode = true;
            break;

        case 8: // '\b'
            if(battlefield.units[battlefield.playerIndex].state == 2 || battlefield.units[battlefield.playerIndex].state == 3 || battlefield.units[battlefield.playerIndex].state == 4 || battlefield.units[battlefield.playerIndex].state == 7 || battlefield.units[battlefield.playerIndex].state == 8 || battlefield.units[battlefield.playerIndex].state == 9 || battlefield.units[battlefield.playerIndex].state == 5 || battlefield.units[battlefield.playerIndex].state == 10) {
                for(int i = 3; i > 0; i--) {
                    inputHistory[i] = inputHistory[i - 1];
                }
                inputHistory[0] = 2;
                removeDuplicateInputs();
            }
            break;

        case 9: // '\t'
            // The map screen (state 52) opens only while the player is alive and endFlag is clear.
            if(!endFlag && battlefield.units[battlefield.playerIndex].hp > 0) {
                nextState = 52;
                for(int i = 0; i < inputHistory.length; i++) {
                    inputHistory[i] = -1;
                }
            }
            break;

        case 10: // '\n'
            if(battlefield.units[battlefield.playerIndex].hp > 0) {
                for(int i = 0; i < inputHistory.length; i++) {
                    inputHistory[i] = -1;
                }
                // This writes straight to GameCanvas rather than going through nextState, so the
                // session mode does not change.
                GameCanvas.nextState = -6;
            }
            break;

        default:
            break;
        }
    }
}
