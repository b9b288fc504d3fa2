/*
 * Runs the playing side of the game as a state machine over mode values 40 to 53.
 * applyPendingState performs the entry step of nextState, then updateState, paintState and
 * handleKey dispatch on mode, and any nextState below 40 is handed up to GameCanvas.nextState
 * while the local state stays put. Battlefield world holds every unit; each frame collectVisible
 * rebuilds actorOrder, and updateUnits, updateActions, resolveCollisions and paint walk it from
 * its last entry to its first. Contact and combat run from resolvePair through handleInteraction,
 * checkAttackHit, canAttack and attack into damageUnit, which may fire unit triggers through
 * checkCondition, findTargetIndex and handleEvent. Many static fields carry progress, boosts, wave
 * counters and image ids between these steps and across screens, so the order of calls inside
 * updatePlaying and updateBattle matters.
 */
import javax.microedition.lcdui.Graphics;

public final class GameSession {

    /**
     * Owning canvas, used for sound, menu cursor fields, story and stage indices, progress, save
     * data, screen layout and the result-screen buttons.
     */
    GameCanvas app;
    /**
     * Holds every unit, effect, the camera and the map. release disposes it and sets it to null,
     * so after release nothing in this session may read world until a new session is built.
     */
    Battlefield world;
    /**
     * Kept so release can drop it; the script's own work is driven through static StageScript
     * calls such as update, reset and triggerEvent.
     */
    StageScript stageScript;

    public static boolean paused = false;
    /**
     * Index into world.units of the unit whose health gauge and icons drawHud shows, or -1 for
     * none. attack and healing shots set it together with a 30-tick hudTargetTimer, and
     * updatePlaying puts it back to -1 when that timer reaches 0.
     */
    public static short hudTarget = -1;
    public static short hudTargetTimer = -1;
    /**
     * Damage tallied on hudTarget and drawn as a trailing segment after its gauge. attack adds
     * each dealt amount, or restarts the tally on a new target, and drawGauge removes maxValue /
     * 25 per paint until it reaches 0.
     */
    public static short targetResidual = -1;
    /**
     * The same trailing tally for the hero's health gauge: attack adds what the hero loses, and
     * the hero gauge in drawHud drains it.
     */
    public static short heroResidual = -1;
    public static byte moveDir = 0;
    /**
     * Attack level and the experience carried toward the next one. updateLevels moves gainedExp
     * in; a level needs more than level × 1000, e.g. more than 2000 at level 2, and the level
     * stops rising at 15.
     */
    public static byte attackLevel = 1;
    public static int attackExp = 0;
    /**
     * Defense level and its experience: each step needs more than level × 1600 and the cap is 9.
     * drawUpgradeScreen derives slot count, crit percent and stat lines from it.
     */
    public static byte defenseLevel = 1;
    public static int defenseExp = 0;
    /**
     * Temporary hero boosts from pickups 41 to 43, each half of the hero's matching stat. attack
     * adds bonusAttack and bonusDefense, hero movement adds bonusSpeed, and updateUnits zeroes all
     * four when bonusTimer runs out.
     */
    public static byte bonusAttack = 0;
    public static byte bonusDefense = 0;
    public static byte bonusSpeed = 0;
    /**
     * Percent chance of a critical hero blow; attack adds bonusCrit and compares the sum with
     * nextRandom(100).
     */
    public static byte critChance = 0;
    public static byte bonusCrit = 0;
    /**
     * Set to 3000 by pickups 41 to 43 and lowered by one per updateUnits call; bonusIcon is drawn
     * while it is above 0.
     */
    public static short bonusTimer = 0;
    /**
     * Icon of the current boost. reset builds it at (196, 316), and handleInteraction
     * reinitialises it with the kind of the pickup collected.
     */
    public static Monster bonusIcon;
    public static boolean skillUsed = false;
    /**
     * Hero health saved when the form switches to stage index 5 and restored when it switches away
     * or when the stage result is scored, so the doubled form's extra health does not carry over.
     */
    public static short bonusCount = 0;
    /**
     * Spare lives used only by the stage-5 health drain in updateHero: a drain tick that takes
     * health to 0 or below spends one and leaves 1 hp. applyStage refills it to 5.
     */
    public static byte maxHealth = 5;
    /**
     * Special-move meter. Keys 1, 3 and 7 spend 50; updateHero adds 1 every 15 ticks up to
     * maxEnergy; a hero basic hit adds 3 and being hit adds 9.
     */
    public static short energy = 0;
    public static short maxEnergy = 100;
    /**
     * currentArea picks one of the eight areaProgress counters. advanceAreaProgress raises all
     * eight together, event -3 adds 10 to the current one, and a value above 9 marks that area
     * cleared for startArea and drawMap.
     */
    public static byte currentArea = 0;
    public static byte[] areaProgress = {0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Only slots 0 and 1 are read, by spawnWave and checkAllClear, as the type-A and type-B units
     * still to spawn this round; resetSession zeroes all ten.
     */
    public static byte[] spawnsLeft = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Base y for wave spawns and respawns, which add nextRandom(100) to it.
     */
    public static int elapsedTime = 0;
    public static boolean allClear = false;
    public static boolean hero3Active = false;
    public static boolean hero5Active = false;
    /**
     * When true the session runs endless waves: stage loading calls spawnWave, checkAllClear
     * starts each next group, key 9 does not open the map, and leaving the stage leads to the
     * final result (53) instead of 44.
     */
    public static boolean summonerMode = false;
    /**
     * Each type list is indexed by nextRandom of its count, so a count must not exceed the length
     * of its array.
     */
    public static byte[] waveTypesA;
    public static byte waveTypeCountA = 1;
    public static byte[] waveTypesB;
    public static byte waveTypeCountB = 3;
    public static byte[] waveTypesC;
    public static byte waveTypeCountC = 1;
    /**
     * Round number of the endless mode. checkAllClear raises it when both spawn counts are used
     * up; it sets spawn sizes, pickup heal amounts, the final score and the music row that
     * loadStage reads.
     */
    public static byte waveLevel;
    /**
     * Countdown shown in the HUD and lowered once every 20 ticks; reaching 0 sets the hero's hp to
     * 0 and state 11. initStageResult scores a positive value directly and a negative one against
     * dodgeCount.
     */
    public static short hintTimer = -1;
    /**
     * Raised once every 20 ticks in play, up to 10000. drawStatsPanel shows it as minutes and
     * seconds, so one unit is read as one second.
     */
    public static short dodgeCount = 0;
    /**
     * Per-stage tallies: killCount counts kills of kinds 6 and up, bonusKills those of kind 26 and
     * up or level above 1, and gainedExp sums their rewards until updateLevels moves it into the
     * levels.
     */
    public static short killCount = 0;
    public static short bonusKills = 0;
    public static int gainedExp = 0;

    /**
     * Current controlled form. It indexes GameData.stageUnitTypes and iconIds; form 5 is the
     * boosted form applyStage sets up, and keys 1 and 3 are blocked in it.
     */
    public static byte stageIndex = 0;
    public static byte selectedStage;

    /**
     * Highest combo step for key 5. When activeMode equals it, a box-51 hit by the hero is passed
     * to attack with animate set.
     */
    public static byte defaultMode = 3;

    /**
     * Current combo step: 0 during specials, 1 on the first press of key 5, rising to defaultMode.
     * attack scales the hero's basic power by (95 + 5 × activeMode) percent, so step 3 deals 110%.
     */
    public static byte activeMode;

    /**
     * Set to 1 when a hero blow lands in checkAttackHit; key 5 needs it to advance the combo and
     * clears it again.
     */
    public static byte specialReady;

    public static final byte MAX_ACTIONS = 10;
    /**
     * Image ids from ImageCache; -1 means not loaded. release frees each one and writes -1 back,
     * and drawHud indexes ImageCache.images with them directly, so each must be loaded before the
     * HUD draws.
     */
    public static int numberImageId = -1;
    public static int bulletBarIcon = -1;
    public static int bodyImage = -1;
    public static int meterIcon = -1;
    public static int altNumberImageId = -1;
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
    public static int bestScore = 0;
    /**
     * One icon id per unit kind below 35. drawHud uses slots 35 to 38 for kinds 51 to 54 and slot
     * stageIndex for the footer portrait.
     */
    public static int[] iconIds = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};


    /**
     * mode is the running state (40 to 53), nextState the requested one, and currentState the mode
     * before the last switch, which closeDialog and updateMessage return to.
     */
    protected int mode;
    protected int nextState;
    protected int currentState;
    /**
     * State entered when the intro fade ends: 46 when the stage script has an intro, else 41. It
     * starts at 40.
     */
    private int returnState;
    /**
     * mapId takes nextMapId at the end of stage loading and, with lastKeyCode, selects talk menus
     * and dialog scripts.
     */
    public static short mapId;
    public static short nextMapId;
    /**
     * Set to -1 by reset when a save exists and to an event's targetId when event -3 leaves an
     * area.
     */
    public static int spawnCount;
    private int actorCount;
    /**
     * Indices of units near the camera, rebuilt by collectVisible and sorted so the highest layer
     * and largest y come first. Loops walk it from the end, so lower layers and smaller y are
     * handled and drawn first.
     */
    private int[] actorOrder;
    /**
     * Held directions, newest in slot 0 and -1 when empty: 0 moves up, 1 right, 2 down and 3 left,
     * as updateDirection reads them.
     */
    public byte[] inputHistory;
    /**
     * Row of UnitTables.slotPairs played by the dialog; each line pairs a speaker with an index
     * into TextConstants.dialogueTexts.
     */
    private int scriptIndex;
    private int pauseTicks;
    /**
     * Item that closeDialog passes to StageScript.addItem when it is 0 to 19; -1 adds nothing.
     */
    private int actionResult;
    /**
     * Dialog layout: reset sets marginX 20, so gridWidth is 240 - 40 = 200, and marginY 50 is the
     * text panel's height.
     */
    private int marginX;
    private int cachedValue;
    private int gridWidth;
    private int marginY;
    public int loadProgress;
    public int cellValue;
    public int[] menuItems;
    public int menuRow;
    public int contextSlot;
    public short lastKeyCode;
    public int activeCount;
    public int clickCount;
    public byte listMode;
    public int actionCount;
    /**
     * shakeFrames counts down a screen shake during which shakeOffset alternates between 2 and -2.
     * shakeLeft and textY are the widths of the black side bars and top/bottom bars for maps
     * smaller than the screen.
     */
    public boolean flashOn;
    public int shakeFrames;
    public int shakeOffset;
    public int shakeLeft;
    public int textY;
    public static byte flags;
    public static short moveSpeed;
    /**
     * flowState, counter and delayTicks serve event -19: flowState flips between 1 and 2, counter
     * holds the fill colour, and delayTicks is a ±7 fade that updateState walks back to 0.
     */
    public byte flowState;
    public int counter;
    public int delayTicks;
    /**
     * Lowered by tickTimer; the call that takes it to 0 fires StageScript event frameIndex. While
     * it is above 0 tickRespawns does nothing.
     */
    public int pauseTimer;
    public int frameIndex;
    /**
     * Five on-screen message slots: labels holds each text and heroRanks its remaining frames, 0
     * marking a free slot.
     */
    private String[] labels;
    private byte[] heroRanks;
    private String currentText;
    /**
     * Set by keys 1, 3, 5 and 7 in play and cleared at the end of updatePlaying. checkCondition
     * needs it for masks with bit 4, and resolvePair uses it to turn the hero and a talker toward
     * each other.
     */
    public static boolean actionPressed;
    public static boolean active;
    public static int count;
    public static int tileShift;
    public static int maxFrames;
    /**
     * Phase pause set to 14 by updatePhase. While above 0, updatePlaying skips hero control and
     * paintPlaying draws the overlay instead of messages.
     */
    public byte cooldown;
    public static byte bgMode;
    public int menuIndex;
    private short lastX;
    private int[] enemyX;
    private int[] enemyY;
    private int[] slotCooldown;
    private int remainderX;
    private int remainderY;
    private int[] moveTable;
    private String[] stageNames;
    /**
     * Set when the combo advances; the next updatePlaying moves the hero 3 px toward its facing
     * side and clears it.
     */
    boolean needsFlash = false;
    /**
     * Per speaker: 1 draws the dialog portrait at the right edge, 0 at the left. A speaker must be
     * 0 to 12 to index this table and portraitImages.
     */
    public static final byte[] portraitOnRight = {1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1};
    public static int[] portraitImages = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    public static int dialogFrameImage = -1;
    int endingImage = -1;
    /**
     * Result-screen images: slots 0 to 8 come from a numbered series, slot 9 is a stage picture,
     * 10 a frame and 11 a portrait. drawStatsPanel shows slot rank; drawUpgradeScreen uses slots
     * 6, 7, 10 and 11.
     */
    int[] costTable = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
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
    /**
     * bannerPhase steps the banner in drawBanner and is negative when idle; bannerFrame picks its
     * 28-px row. fadeFrame, barMax and barColors drive the full-screen flash in drawFade.
     */
    byte bannerPhase = -1;
    byte bannerFrame = 0;
    int fadeFrame = -1;
    int barMax = 100;
    int[] barColors = {0xff0000, 0xffffff};

    /**
     * Builds the world and stage script for this canvas. reset fills inputHistory and the first
     * nextState, so it must run before the first update.
     */
    public GameSession(GameCanvas app) {
        this.app = app;
        world = new Battlefield();
        stageScript = new StageScript(this, GameData.stateData);
        GameState.init();
    }

    public void reset() {
        // mode -1 with nextState 40 makes the first applyPendingState run resetSession.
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
        scriptIndex = 0;
        pauseTicks = 0;
        actionResult = 0;
        marginX = 20;
        // gridWidth = 240 - 2 × marginX = 200, the dialog text width.
        gridWidth = 240 - (marginX << 1);
        marginY = 50;
        shakeLeft = 0;
        textY = 0;
        actorOrder = null;
        actorCount = 0;
        actionCount = 1;
        loadProgress = 0;
        flags = 0;
        labels = new String[5];
        heroRanks = new byte[5];
        cellValue = 8;
        currentText = null;
        actionPressed = false;
        menuItems = null;
        menuRow = 0;
        contextSlot = 0;
        lastKeyCode = 0;
        activeCount = 0;
        clickCount = 0;
        active = true;
        // maxFrames ends as 60, the smaller of the two values.
        maxFrames = Math.min(60, 80);
        world.reset();
        GameTable.init();
        GameState.onStart();
        // A fresh boost icon at the bottom right, given the world's sprite set.
        bonusIcon = new Monster((short)-1);
        bonusIcon.posX = 196;
        bonusIcon.posY = 316;
        bonusIcon.setSprite(world.sprites);
        mapId = (short)-1;
        if(GameCanvas.hasSave) {
            spawnCount = -1;
        }
        // This -4 is replaced by resetSession's 7 once the first state change runs.
        GameCanvas.stateTimer = -4;
        returnState = 40;
        flags = (byte)1;
    }

    /**
     * Frees every image this session loaded, then disposes the world and script and sets both
     * fields to null.
     */
    public void release() {
        ImageCache.release(numberImageId);
        numberImageId = -1;
        ImageCache.release(bulletBarIcon);
        bulletBarIcon = -1;
        ImageCache.release(bodyImage);
        bodyImage = -1;
        ImageCache.release(meterIcon);
        meterIcon = -1;
        ImageCache.release(altNumberImageId);
        altNumberImageId = -1;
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
        for(int i = 0; i < iconIds.length; i++) {
            ImageCache.release(iconIds[i]);
            iconIds[i] = -1;
        }
        // After the single releases, releaseAll drops whatever else the cache still holds.
        ImageCache.releaseAll();
        GameState.reset();
        if(world != null) {
            world.dispose();
            world = null;
        }
        if(stageScript != null) {
            StageScript.dispose();
            stageScript = null;
        }
    }

    public void applyPendingState() {
        // Nothing happens while no change is pending, so each entry step runs once per switch.
        if(nextState == mode) {
            return;
        }
        // Directions held in the old state must not carry into the new one.
        for(int i = 3; i >= 0; i--) {
            inputHistory[i] = -1;
        }
        GameCanvas.animTick = 0;
        switch(nextState) {
        // Entry steps: 40 resets and starts loading, 42 loads stage-end music, 45 dialog, 46 frees
        // bullet slots, 47 message, 48 task menu, 50 stage result, 51 levels, 52 map layout, 53
        // final result. 41, 43 and others have their own or none.
        case 40: // '('
            resetSession();
            break;

        case 41: // ')'
            onShow();
            break;

        case 42: // '*'
            initStageLoad();
            break;

        case 43: // '+'
            initEnding();
            break;

        case 45: // '-'
            initDialog();
            break;

        case 46: // '.'
            resetUnitStates();
            break;

        case 47: // '/'
            initMessage();
            break;

        case 48: // '0'
            initTaskMenu();
            break;

        case 50: // '2'
            initStageResult();
            break;

        case 51: // '3'
            updateLevels();
            break;

        case 52: // '4'
            loadStageLayout();
            break;

        case 53: // '5'
            initFinalResult();
            break;

        case 44: // ','
        case 49: // '1'
        default:
            break;
        }
        // currentState keeps the state being left, which closeDialog and updateMessage use to
        // return.
        currentState = mode;
        mode = nextState;
    }

    public void updateState() {
        // delayTicks moves one step toward 0 per call from either side, so event -19's ±7 fade
        // lasts seven updates.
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
            updateStageLoad();
            break;

        case 43: // '+'
            updateEnding();
            break;

        case 44: // ','
            selectStartLevel();
            break;

        case 45: // '-'
            updateDialog();
            break;

        case 46: // '.'
            updateBattle();
            break;

        case 47: // '/'
            updateMessage();
            break;

        case 48: // '0'
            updateTaskMenu();
            break;

        case 50: // '2'
            updateResult();
            break;

        case 51: // '3'
            clearState();
            break;

        case 52: // '4'
            resetTimers();
            break;

        case 53: // '5'
            updateFinalResult();
            break;

        case 49: // '1'
        default:
            break;
        }
        // Values below 40 belong to GameCanvas. They are handed up and nextState is reset to mode,
        // so this machine stays where it is.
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
            paintStageLoad(graphics);
            break;

        case 43: // '+'
            paintEnding(graphics);
            break;

        case 44: // ','
            clearScreen(graphics);
            break;

        case 45: // '-'
            paintDialog(graphics);
            break;

        case 46: // '.'
            paintBattle(graphics);
            break;

        case 47: // '/'
            paintMessage(graphics);
            break;

        case 48: // '0'
            paintTaskMenu(graphics);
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
            paintResult(graphics);
            break;

        case 49: // '1'
        default:
            break;
        }
    }

    public void handleKey(int key) {
        // States 44, 46 and 49 ignore keys; the hand-up of states below 40 below matches
        // updateState.
        switch(mode) {
        case 41: // ')'
            handleAction(key);
            break;

        case 42: // '*'
            keyStageLoad(key);
            break;

        case 43: // '+'
            keyEnding(key);
            break;

        case 45: // '-'
            keyDialog(key);
            break;

        case 47: // '/'
            keyMessage(key);
            break;

        case 48: // '0'
            keyTaskMenu(key);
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
            keyResult(key);
            break;

        case 44: // ','
        case 46: // '.'
        case 49: // '1'
        default:
            break;
        }
        if(nextState < 40) {
            GameCanvas.nextState = nextState;
            nextState = mode;
        }
    }

    /**
     * Called with a released key. In play it maps keys 2, 6, 8 and 4 to direction codes 0, 1, 2
     * and 3, removes that code from inputHistory and closes the gap, so the previously held
     * direction takes over. If the code is absent, only slot 3 is cleared.
     */
    public void removeSlot(int key) {
        int code = -1;
        if(mode == 41) {
            switch(key) {
            case 2:
                code = 0;
                break;

            case 4:
                code = 3;
                break;

            case 6:
                code = 1;
                break;

            case 8:
                code = 2;
                break;

            default:
                break;
            }
            if(code != -1) {
                int pos;
                // pos stops at the first matching slot, or at 4.
                for(pos = 0; pos < 4 && inputHistory[pos] != code; pos++) { }
                for(; pos < 3; pos++) {
                    inputHistory[pos] = inputHistory[pos + 1];
                }
                inputHistory[3] = -1;
            }
        }
    }

    private void resetSession() {
        // stateTimer 7 starts the intro countdown that precedes loading.
        GameCanvas.stateTimer = 7;
        flashOn = false;
        loadProgress = 0;
        bgMode = 0;
        pauseTimer = 0;
        bonusTimer = 0;
        bonusAttack = 0;
        bonusDefense = 0;
        bonusSpeed = 0;
        bonusCrit = 0;
        hudTargetTimer = -1;
        hudTarget = -1;
        // Every spawn count is cleared when a session restarts.
        for(int i = 0; i < spawnsLeft.length; i++) {
            spawnsLeft[i] = 0;
        }
    }

    private void updateIntro() {
        app.playSound((byte)1);
        // Positive stateTimer counts down the opening fade; at 0 one advanceStage step runs per
        // call; a negative value counts up, and reaching -1 switches to returnState.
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

    // Loads the stage one step per call; loadProgress counts the steps done.
    private void advanceStage() {
        // Step 0 resets the script and loads the scene named from alertCode.
        if(loadProgress == 0) {
            StageScript.reset();
            enterStage();
            loadProgress = 1;
        } else
        if(loadProgress <= world.loadSteps + 1) {
            world.loadStep(loadProgress - 1);
            loadProgress++;
        } else
        if(loadProgress == world.loadSteps + 2) {
            // Room for every unit and bullet slot, the most collectVisible can list.
            actorOrder = new int[world.unitCount + GameData.bulletCount];
            // The HUD unit is taken once per session; a save restores GameState, otherwise it
            // starts fresh, and the hero then starts at full health.
            if(GameState.hud == null) {
                GameState.hud = world.units[world.heroIndex];
                if(GameCanvas.hasSave) {
                    GameState.onStop();
                } else {
                    GameState.onStart();
                }
                world.units[world.heroIndex].hp = world.units[world.heroIndex].maxHp;
                GameState.hp[0] = GameState.maxHp[0];
            }
            world.units[world.heroIndex].hidden = false;
            loadProgress++;
        } else
        if(loadProgress == world.loadSteps + 3) {
            world.camera.reset();
            // Maps narrower than the screen get equal black side bars: a 200-px map gives (240 -
            // 200) >> 1 = 20 px on each side, since subtraction binds tighter than the shift.
            if(world.columns << world.tileShiftX < 240) {
                shakeLeft = 240 - (world.columns << world.tileShiftX) >> 1;
            } else {
                shakeLeft = 0;
            }
            // Short maps get top and bottom bars of 32 plus half the remaining gap.
            if(world.rows << world.tileShiftY < Screen.playHeight) {
                textY = 32 + (Screen.playHeight - (world.rows << world.tileShiftY) >> 1);
            } else {
                textY = 32;
            }
            loadProgress++;
        } else
        if(loadProgress == world.loadSteps + 4) {
            // actorOrder is built before unit states and waves read it.
            collectVisible();
            updateUnitStates();
            if(summonerMode) {
                spawnWave();
            }
            startArea();
            loadProgress++;
        } else
        if(loadProgress == world.loadSteps + 5) {
            // This last step does not advance loadProgress, so it repeats until stateTimer leaves
            // 0; setting -7 moves updateIntro into its fade-in branch.
            if(StageScript.hasIntro()) {
                returnState = 46;
            } else {
                returnState = 41;
            }
            if(flowState == 2) {
                delayTicks = 0;
                nextState = returnState;
            } else {
                GameCanvas.stateTimer = -7;
            }
            mapId = nextMapId;
        }
    }

    private void paintIntro(Graphics graphics) {
        // This mirrors the phases of updateIntro: fade, then the loading bar filled to loadProgress
        // out of loadSteps + 5, then the scene painted under the fade.
        if(GameCanvas.stateTimer > 0) {
            TextRenderer.fade(graphics, 0, 0, 240, 320, 0, GameCanvas.stateTimer);
        } else
        if(GameCanvas.stateTimer == 0) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            // The bar is 172 px wide at (34, 153), filled loadProgress out of loadSteps + 5.
            TextRenderer.drawProgressBar(graphics, 34, 153, 172, 5, 0, 0xffffff, 0xffffff, loadProgress, world.loadSteps + 5);
        } else
        if(GameCanvas.stateTimer < 0) {
            paint(graphics);
            TextRenderer.fade(graphics, 0, 0, 240, 320, 0, GameCanvas.stateTimer);
        }
    }

    public void onShow() { }

    private void updatePlaying() {
        app.playSound((byte)1);
        // A positive stateTimer is a fade-out during which play is frozen and, at 1, the session
        // moves to returnState. A negative one is a fade-in that counts up to 0 before play
        // resumes.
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
                // animTick & 1 of 0 gives 2 and of 1 gives 2 - 4 = -2, so the view shakes two
                // pixels each way on alternate ticks.
                shakeOffset = 2 - ((GameCanvas.animTick & 1) << 2);
            } else {
                shakeOffset = 0;
            }
        }
        if(hudTargetTimer > 0) {
            hudTargetTimer--;
            if(hudTargetTimer == 0) {
                hudTarget = -1;
            }
        }
        // This block runs on one tick in 20.
        if(GameCanvas.animTick % 20 == 0) {
            if(dodgeCount < 10000) {
                dodgeCount++;
            }
            if(hintTimer > 0) {
                hintTimer--;
                if(hintTimer == 0) {
                    world.units[world.heroIndex].hp = 0;
                    setActorState(world.heroIndex, (byte)11);
                }
            }
        }
        // Phase check, script, visible list and unit animation come first, so hero and enemy logic
        // below see this frame's actorOrder.
        updatePhase();
        StageScript.update();
        collectVisible();
        updateUnits();
        if(needsFlash) {
            // facingSign 0 gives posX + 3 and 1 gives posX - 3, a step toward the facing side at
            // speed 3 without changing facing.
            moveUnit(world.heroIndex, world.units[world.heroIndex].posX - ((world.units[world.heroIndex].facingSign() << 1) - 1) * 3, world.units[world.heroIndex].posY, 3, false);
            needsFlash = false;
        }
        // During a phase pause the hero, enemies and camera are frozen and actionPressed stays
        // set.
        if(cooldown > 0) {
            return;
        }
        updateHero();
        update();
        world.camera.update();
        actionPressed = false;
    }

    public void paintPlaying(Graphics graphics) {
        // Nothing is painted while a switch away from play is pending.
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
        // Scanning from slot 3 down means entries shifted left by a removal were already checked.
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
        // Input is ignored while a switch is pending, during a phase pause and during a fade.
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
        case 1:
            // The action costs 50 energy. It needs flag bit 1 or 2 set, a living player in state 2
            // or 3, and any stage other than 5. actionPressed is set even if the action does not
            // start.
            if(stageIndex != 5 && ((flags & 1) == 1 || (flags & 2) == 2) && world.units[world.heroIndex].hp > 0 && (world.units[world.heroIndex].state == 2 || world.units[world.heroIndex].state == 3) && energy >= 50) {
                // The cast is needed because energy is a short and energy - 50 is an int. The
                // compound -= in case 3 casts implicitly.
                energy = (short)(energy - 50);
                activeMode = 0;
                setActorState(world.heroIndex, (byte)7);
                world.units[world.heroIndex].frame = -1;
                // barMax 2 lets drawFade show only pattern index 1, which is 0, so one frame is
                // filled with barColors[0], here white.
                bannerPhase = 0;
                bannerFrame = 0;
                fadeFrame = 0;
                barMax = 2;
                barColors[0] = 0xffffff;
                barColors[1] = 0xffffff;
            }
            actionPressed = true;
            break;

        case 2:
            // A direction press is recorded only while the hero is in one of the listed states; it
            // goes to slot 0 and an older copy is dropped, so the newest press decides movement.
            if(world.units[world.heroIndex].state == 2 || world.units[world.heroIndex].state == 3 || world.units[world.heroIndex].state == 4 || world.units[world.heroIndex].state == 7 || world.units[world.heroIndex].state == 8 || world.units[world.heroIndex].state == 9 || world.units[world.heroIndex].state == 5 || world.units[world.heroIndex].state == 10) {
                for(int i = 3; i > 0; i--) {
                    inputHistory[i] = inputHistory[i - 1];
                }
                inputHistory[0] = 0;
                removeDuplicateInputs();
            }
            break;

        case 3:
            // Same checks and cost as key 1, but plays special state 8 with banner row 1.
            if(stageIndex != 5 && ((flags & 1) == 1 || (flags & 2) == 2) && world.units[world.heroIndex].hp > 0 && (world.units[world.heroIndex].state == 2 || world.units[world.heroIndex].state == 3) && energy >= 50) {
                energy -= 50;
                activeMode = 0;
                setActorState(world.heroIndex, (byte)8);
                world.units[world.heroIndex].frame = -1;
                bannerPhase = 0;
                bannerFrame = 1;
                fadeFrame = 0;
                barMax = 2;
                barColors[0] = 0xffffff;
                barColors[1] = 0xffffff;
            }
            actionPressed = true;
            break;

        case 4:
            if(world.units[world.heroIndex].state == 2 || world.units[world.heroIndex].state == 3 || world.units[world.heroIndex].state == 4 || world.units[world.heroIndex].state == 7 || world.units[world.heroIndex].state == 8 || world.units[world.heroIndex].state == 9 || world.units[world.heroIndex].state == 5 || world.units[world.heroIndex].state == 10) {
                for(int i = 3; i > 0; i--) {
                    inputHistory[i] = inputHistory[i - 1];
                }
                inputHistory[0] = 3;
                removeDuplicateInputs();
            }
            break;

        // Key 5: from idle or walking it starts combo step 1 in state 4; during state 4 a further
        // press needs specialReady and a step below defaultMode.
        case 5:
            if((flags & 1) == 1 || (flags & 2) == 2) {
                if(world.units[world.heroIndex].hp > 0) {
                    if(world.units[world.heroIndex].state == 2 || world.units[world.heroIndex].state == 3) {
                        setActorState(world.heroIndex, (byte)4);
                        world.units[world.heroIndex].frame = -1;
                        activeMode = 1;
                        specialReady = 0;
                    } else if(world.units[world.heroIndex].state == 4) {
                        if(activeMode < defaultMode && specialReady > 0) {
                            specialReady = 0;
                            activeMode++;
                            // Action 5 + facingSign + 2 × (activeMode - 1): step 2 with facingSign
                            // 1 gives 5 + 1 + 2 = 8.
                            world.units[world.heroIndex].setAction(5 + world.units[world.heroIndex].facingSign() + (activeMode - 1 << 1));
                            world.units[world.heroIndex].frame = -1;
                            needsFlash = true;
                        }
                    }
                }
            }
            actionPressed = true;
            break;

        case 6:
            if(world.units[world.heroIndex].state == 2 || world.units[world.heroIndex].state == 3 || world.units[world.heroIndex].state == 4 || world.units[world.heroIndex].state == 7 || world.units[world.heroIndex].state == 8 || world.units[world.heroIndex].state == 9 || world.units[world.heroIndex].state == 5 || world.units[world.heroIndex].state == 10) {
                for(int i = 3; i > 0; i--) {
                    inputHistory[i] = inputHistory[i - 1];
                }
                inputHistory[0] = 1;
                removeDuplicateInputs();
            }
            break;

        case 7:
            if((flags & 1) == 1 || (flags & 2) == 2) {
                if(world.units[world.heroIndex].hp > 0) {
                    if(world.units[world.heroIndex].state == 2 || world.units[world.heroIndex].state == 3) {
                        // Key 7 spends 50 for special state 9; outside form 5 it also grants 30
                        // armorTicks, and form 5 uses banner row 0 instead of 2.
                        if(energy >= 50) {
                            if(stageIndex != 5) {
                                world.units[world.heroIndex].armorTicks = 30;
                            }
                            energy = (short)(energy - 50);
                            activeMode = 0;
                            setActorState(world.heroIndex, (byte)9);
                            world.units[world.heroIndex].frame = -1;
                            if(stageIndex == 5) {
                                bannerFrame = 0;
                            } else {
                                bannerFrame = 2;
                            }
                            bannerPhase = 0;
                            fadeFrame = 0;
                            // barMax 6 with both colours 0 gives a black flash for pattern indices
                            // 1 to 5.
                            barMax = 6;
                            barColors[0] = 0;
                            barColors[1] = 0;
                        }
                    }
                }
            }
            actionPressed = true;
            break;

        case 8:
            if(world.units[world.heroIndex].state == 2 || world.units[world.heroIndex].state == 3 || world.units[world.heroIndex].state == 4 || world.units[world.heroIndex].state == 7 || world.units[world.heroIndex].state == 8 || world.units[world.heroIndex].state == 9 || world.units[world.heroIndex].state == 5 || world.units[world.heroIndex].state == 10) {
                for(int i = 3; i > 0; i--) {
                    inputHistory[i] = inputHistory[i - 1];
                }
                inputHistory[0] = 2;
                removeDuplicateInputs();
            }
            break;

        // Key 9 opens the map screen (52) outside endless mode while the hero lives.
        case 9:
            if(!summonerMode && world.units[world.heroIndex].hp > 0) {
                nextState = 52;
                for(int i = 0; i < inputHistory.length; i++) {
                    inputHistory[i] = -1;
                }
            }
            break;

        // Key 10 leaves play through GameCanvas state -6 while the hero lives.
        case 10:
            if(world.units[world.heroIndex].hp > 0) {
                for(int i = 0; i < inputHistory.length; i++) {
                    inputHistory[i] = -1;
                }
                GameCanvas.nextState = -6;
            }
            break;

        default:
            break;
        }
    }
    /**
     * Zeroed when the upgrade screen moves on to the next stage of a story.
     */
    public static byte pendingBonus = 0;
    public static int backgroundId = -1;
    public static int overlayImage = -1;
    public static int portraitImage = -1;
    public static int effectImage = -1;
    private int lineIndex;
    public int cameraY;
    public int cameraX;
    public int selectedTask;
    public int menuX;
    public byte menuMode;
    public byte facing;
    private int[] choiceIds;
    private int[] columnWidths;
    private String[] rowText;

    /**
     * Switches the controlled form from eventType to eventParam: frees the old form's sprites,
     * loads the banner image numbered eventParam + 1 into backImage, queues the new form's sprites
     * in GameCanvas.resources and reloads the hero's kind and stats. Equal values do nothing.
     */
    void applyStage(int eventType, int eventParam) {
        if (eventType == eventParam) {
            return;
        }

        //先从图包中移除旧角色的图片
        switch (eventType) {
            case 0:
                ImageCache.release(ImageCache.lookup("hero1_1", -1));
                ImageCache.release(ImageCache.lookup("hero1_2", -1));
                break;
            case 1:
                ImageCache.release(ImageCache.lookup("hero2_1", -1));
                break;
            case 2:
                ImageCache.release(ImageCache.lookup("hero4_1", -1));
                ImageCache.release(ImageCache.lookup("hero4_2", -1));
                break;
            case 3:
                // The hero3 and hero5 sprites stay loaded while their flags say startArea still
                // needs them.
                if (!hero3Active) {
                    ImageCache.release(ImageCache.lookup("hero3_1", -1));
                }
                break;
            case 4:
                if (!hero5Active) {
                    ImageCache.release(ImageCache.lookup("hero5_1", -1));
                    ImageCache.release(ImageCache.lookup("hero5_2", -1));
                }
                break;
            case 5:
                ImageCache.release(ImageCache.lookup("hero6_1", -1));
                ImageCache.release(ImageCache.lookup("hero6_2", -1));
                // Leaving form 5 halves what entering it doubled, removes its 3 speed and restores
                // the health saved in bonusCount; 400 max hp returns to 200.
                world.units[world.heroIndex].maxHp = world.units[world.heroIndex].maxHp/ 2;
                world.units[world.heroIndex].baseDmg = (short) (world.units[world.heroIndex].baseDmg / 2);
                world.units[world.heroIndex].hp = bonusCount;
                world.units[world.heroIndex].speed -= 3;
                break;
            default:
                break;
        }

        //释放旧的绝招图片
        ImageCache.release(backImage);
        backImage = -1;
        ImageCache.releaseAll();

        //载入新角色的绝招图片
        backImage = ImageCache.load("juezhao" + (eventParam + 1));

        //清空游戏图片包
        GameCanvas.resources.clear();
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
                // Entering form 5 saves current health, refills the spare lives, doubles max
                // health and base damage, fills health and adds 3 speed; 200 max hp becomes 400.
                bonusCount = (short) world.units[world.heroIndex].hp;
                maxHealth = 5;
                world.units[world.heroIndex].maxHp = world.units[world.heroIndex].maxHp * 2;
                world.units[world.heroIndex].baseDmg = (short) (world.units[world.heroIndex].baseDmg * 2);
                world.units[world.heroIndex].hp = world.units[world.heroIndex].maxHp ;
                world.units[world.heroIndex].speed += 3;
                skillUsed = true;
                break;
            default:
                break;
        }

        // The hero takes the kind listed for the new form, reloads its sprite, gets
        // UnitTables.applyStats and is then set idle.
        world.units[world.heroIndex].unitType = GameData.stageUnitTypes[eventParam];
        world.units[world.heroIndex].reloadSprite();
        UnitTables.applyStats(world.units[world.heroIndex]);

        setActorState(world.heroIndex, (byte) 2);

        stageIndex = (byte) eventParam;
    }

    private void initDialog() {
        // The panel is gridWidth × marginY (200 × 50) and starts on the script's first line.
        GameCanvas.textPanel.setFont(GameCanvas.font);
        GameCanvas.textPanel.setSize(gridWidth, marginY);
        GameCanvas.textPanel.setColor(8184575);
        GameCanvas.animTick = 0;
        lineIndex = 0;
        GameCanvas.textPanel.setText(TextConstants.dialogueTexts[UnitTables.slotPairs[scriptIndex][lineIndex][1]]);
        // Clears input so a key still held from the previous screen does not advance the first
        // line.
        // Preloads one portrait per distinct speaker in the whole script. paintDialog then only
        // reads portraitImages. After mapping, a speaker must be in 0..12 to fit portraitOnRight
        // and portraitImages.
        for (int line = 0; line < UnitTables.slotPairs[scriptIndex].length; line++) {
            // Speaker 13 maps to the current form's portrait: stageIndex + 1, so 3 for form 2, and
            // 1 for form 5 and above.
            int speaker = UnitTables.slotPairs[scriptIndex][line][0];
            //13 表示当前操控的角色
            if (speaker == 13) {
                if (stageIndex >= 5) {
                    speaker = 1;
                } else {
                    speaker = stageIndex + 1;
                }
            }
            if (portraitImages[speaker] == -1) {
                portraitImages[speaker] = ImageCache.load(new StringBuffer().append("tx").append(200 + speaker).toString());
            }
        }
        dialogFrameImage = ImageCache.load("ui22");
        GameCanvas.resources.clear();
    }

    private void updateDialog() {
        app.playSound((byte) 1);
        // A line ends once animTick reaches its text length; the next line restarts animTick, and
        // after the last line the dialog closes.
        if (GameCanvas.animTick >= GameCanvas.textPanel.getLength()) {
            if (lineIndex < UnitTables.slotPairs[scriptIndex].length - 1) {
                lineIndex++;
                GameCanvas.animTick = 0;
                GameCanvas.textPanel.setText(TextConstants.dialogueTexts[UnitTables.slotPairs[scriptIndex][lineIndex][1]]);
            } else {
                closeDialog();
            }
        }
    }

    private void paintDialog(Graphics graphics) {
        paint(graphics);
        graphics.setClip(0, 0, 240, 320);
        // The dialog box starts at y 256 and is 64 px tall; portraits stand on its top edge.
        cachedValue = 256;
        GameCanvas.drawFrame(graphics, 0, cachedValue, 240, 64, 3618);
        // The clip keeps only the right half of the ui15 image, which is anchored to the
        // bottom-right corner of the screen.
        graphics.setClip(240 - ImageCache.images[GameCanvas.ui15Id].getWidth() / 2, 0, ImageCache.images[GameCanvas.ui15Id].getWidth() / 2, 320);
        graphics.drawImage(ImageCache.images[GameCanvas.ui15Id], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
        graphics.setClip(0, 0, 240, 320);
        if (dialogFrameImage != -1) {
            graphics.drawImage(ImageCache.images[dialogFrameImage], 0, cachedValue, 0);
            int speaker = UnitTables.slotPairs[scriptIndex][lineIndex][0];
            //13 表示当前操控的角色
            if (speaker == 13) {
                if (stageIndex >= 5) {
                    speaker = 1;
                } else {
                    speaker = stageIndex + 1;
                }
            }
            // The speaker mapping repeats initDialog's, so the preloaded portrait is the one
            // indexed.
            if (portraitOnRight[speaker] == 1) {
                graphics.drawImage(ImageCache.images[portraitImages[speaker]], 240, cachedValue, Graphics.BOTTOM | Graphics.RIGHT);
            } else {
                graphics.drawImage(ImageCache.images[portraitImages[speaker]], 0, cachedValue, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        // Text is drawn until fully revealed; after that only the frame and portrait show.
        if (GameCanvas.animTick < GameCanvas.textPanel.getLength()) {
            GameCanvas.textPanel.paint(graphics, marginX + 4, cachedValue + 4, GameCanvas.animTick);
        }
    }

    private void keyDialog(int key) {
        switch (key) {
            // Key 5 reveals one more step of text; key 10 skips the rest of the dialog.
            case 5:
                GameCanvas.animTick++;
                break;
            case 10:
                closeDialog();
                break;
            default:
                break;
        }
    }

    private void closeDialog() {
        // From play or battle the dialog returns there and grants actionResult when it is an item
        // 0 to 19. From the task menu (48) every branch returns to play, some also handing in the
        // selected task through popAction with no unit.
        if (currentState != 46 && currentState != 41) {
            if (currentState == 48) {
                if (menuRow == 0) {
                    nextState = 41;
                } else if (GameTable.nodes[selectedTask].status == GameTable.STATE_OFFERED) {
                    if (TextConstants.taskReplies[selectedTask - 40] == "") {
                        nextState = 41;
                        popAction(selectedTask, -1);
                    } else {
                        nextState = 41;
                    }
                } else if (GameTable.nodes[selectedTask].status == GameTable.STATE_DONE) {
                    if (GameTable.nodes[selectedTask].tier != 0 && TextConstants.taskReplies[selectedTask - 40] != "") {
                        nextState = 41;
                    } else {
                        nextState = 41;
                        popAction(selectedTask, -1);
                    }
                }
            }
        } else {
            if (actionResult > -1 && actionResult < 20) {
                StageScript.addItem(actionResult);
            }
            nextState = currentState;
        }
        // Every portrait is freed, so the next initDialog loads a fresh set.
        for (int index = 0; index < portraitImages.length; index++) {
            if (portraitImages[index] != -1) {
                ImageCache.release(portraitImages[index]);
                portraitImages[index] = -1;
            }
        }
        ImageCache.release(dialogFrameImage);
        dialogFrameImage = -1;
        ImageCache.releaseAll();
    }

    private void resetUnitStates() {
        // Entering battle mode frees every bullet slot.
        for (int index = world.bulletStart; index < world.bulletStart + GameData.bulletCount; index++) {
            world.units[index].state = 0;
        }
    }

    private void updateBattle() {
        app.playSound((byte) 1);
        // Same fade handling as updatePlaying.
        if (GameCanvas.stateTimer > 0) {
            GameCanvas.stateTimer--;
            if (GameCanvas.stateTimer == 1) {
                nextState = returnState;
            }
            return;
        }
        if (GameCanvas.stateTimer < 0) {
            GameCanvas.stateTimer++;
            return;
        }
        //慢动作时隔帧更新
        if (fadeFrame > -1 && barMax > 20 && GameCanvas.animTick % 2 == 0) {
            return;
        }
        if (shakeFrames > 0) {
            shakeFrames--;
            if (shakeFrames > 0) {
                shakeOffset = 2 - ((GameCanvas.animTick & 1) << 2);
            } else {
                shakeOffset = 0;
            }
        }
        StageScript.update();
        collectVisible();
        updateUnits();
        updateAttacks();
        // Scripted movers: a walking unit with an action heads for the action's target. When
        // moveUnit reports it stopped, the action's mask is checked with progress 1, its event
        // runs, and the next action is taken. An action naming no target passes -1 as the event
        // target; an absent named target falls back to the mover.
        for (int order = actorCount - 1; order >= 0; order--) {
            int unit = actorOrder[order];
            if (world.units[unit].state == 3 && world.units[unit].actionIndex > -1
                    && !moveUnit(unit, world.actions[world.units[unit].actionIndex].targetX, world.actions[world.units[unit].actionIndex].targetY, world.units[unit].speed, true)) {
                if (checkCondition(world.actions[world.units[unit].actionIndex].triggerMask, 1)) {
                    handleEvent(world.actions[world.units[unit].actionIndex], findTargetIndex(world.actions[world.units[unit].actionIndex], unit, -1), -1);
                }
                world.units[unit].actionIndex = world.actions[world.units[unit].actionIndex].next;
            }
        }
        world.camera.update();
    }

    private void paintBattle(Graphics graphics) {
        // After event -19 sets flowState 2 and its fade ends, the screen is filled with the colour
        // in counter.
        if (delayTicks == 0 && flowState == 2) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(counter);
            graphics.fillRect(0, 0, 240, 320);
            return;
        }
        paint(graphics);
        graphics.setClip(0, 0, 240, 320);
        drawMessages(graphics);
        // The fade toward counter and the state fade are drawn over the scene.
        if (delayTicks != 0) {
            TextRenderer.fade(graphics, 0, 0, 240, 320, counter, delayTicks);
        }
        if (GameCanvas.stateTimer != 0) {
            TextRenderer.fade(graphics, 0, 0, 240, 320, 0, GameCanvas.stateTimer);
        }
    }

    private void initMessage() {
        GameCanvas.animTick = 0;
        // A 192 × 116 panel of white text showing currentText, which event -10 sets.
        GameCanvas.textPanel.setSize(192, 116);
        GameCanvas.textPanel.setFont(GameCanvas.font);
        GameCanvas.textPanel.setText(currentText);
        GameCanvas.textPanel.setColor(16777215);
    }

    private void updateMessage() {
        app.playSound((byte) 1);
        // Returns to battle when it came from battle, else to play; units keep animating
        // underneath.
        if (GameCanvas.animTick >= GameCanvas.textPanel.getLength()) {
            if (currentState == 46) {
                nextState = 46;
            } else {
                nextState = 41;
            }
        }
        updateUnits();
    }

    private void paintMessage(Graphics graphics) {
        if (GameCanvas.animTick >= GameCanvas.textPanel.getLength()) {
            return;
        }
        paint(graphics);
        graphics.setClip(0, 0, 240, 320);
        GameCanvas.drawFrame(graphics, 10, 86, 220, 136, 0);
        GameCanvas.textPanel.paint(graphics, 24, 96, GameCanvas.animTick);
        GameCanvas.drawSoftKeyIcon(graphics, 120 - ImageCache.images[GameCanvas.ui12Id].getWidth() / 2, 104, 222, (byte) 1);
    }

    private void keyMessage(int key) {
        switch (key) {
            // Keys 5 and 10 reveal one more step; key 11 reveals everything at once, ending the
            // message on the next update.
            case 5:
            case 10:
                GameCanvas.animTick++;
                break;
            case 11:
                GameCanvas.animTick = GameCanvas.textPanel.getLength();
                break;
            default:
                break;
        }
    }

    private void initTaskMenu() {
        // menuItems[0] is the row count and entries 1 to count - 1 are task ids. In mode 0 row 0
        // is the talk row, so row r maps to menuItems[r].
        menuRow = 0;
        menuX = 16;
        rowText = new String[1];
        columnWidths = new int[1];
        columnWidths[0] = 64;
        GameCanvas.menuList.setLayout(columnWidths[0], (menuItems[0] + 1) * GameCanvas.rowHeight, GameCanvas.font, columnWidths[0], GameCanvas.rowHeight, 0, columnWidths);
        // Units of kind 181 get no talk row: menuMode 1, the first task is preselected and row r
        // maps to menuItems[r + 1].
        if (world.units[contextSlot].unitType == 181) {
            menuMode = 1;
            selectedTask = menuItems[menuRow + 1];
        } else {
            menuMode = 0;
            selectedTask = -1;
            rowText[0] = "\u5bf9\u8bdd";
            GameCanvas.menuList.setItem(0, rowText);
        }
        for (int item = 1; item < menuItems[0]; item++) {
            rowText[0] = TextConstants.taskNames[menuItems[item] - 40];
            // Tasks that are taken and ready to hand in, or done, get a suffix after their name.
            if (GameTable.nodes[menuItems[item]].status == GameTable.STATE_TAKEN && GameTable.isAvailable(menuItems[item]) || GameTable.nodes[menuItems[item]].status == GameTable.STATE_DONE) {
                StringBuffer buffer = new StringBuffer();
                String[] row = rowText;
                row[0] = buffer.append(row[0]).append("(\u5b8c\u6210)").toString();
            }
            GameCanvas.menuList.setItem(GameCanvas.menuList.total, rowText);
        }
    }

    private void updateTaskMenu() {
        app.playSound((byte) 1);
        updateUnits();
    }

    private void paintTaskMenu(Graphics graphics) {
        int menuHeight = GameCanvas.rowHeight * (GameCanvas.menuList.total + 1);
        int top = 48;
        paint(graphics);
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(GameCanvas.font);
        graphics.setColor(16777215);
        // The highlight sits at 48 + rowHeight × (menuRow + 1), matching rows drawn one row below
        // the top.
        graphics.fillRect(menuX + 2, top + GameCanvas.rowHeight * (menuRow + 1) + 2, GameCanvas.menuList.selectWidth - 4, GameCanvas.rowHeight - 4);
        graphics.setColor(0);
        int offset = 0;
        for (int row = 0; row < GameCanvas.menuList.total; row++) {
            boolean selected;
            if (row == menuRow) {
                selected = true;
            } else {
                selected = false;
            }
            MenuList.drawItem(graphics, GameCanvas.menuList.entries[row].lines[0], menuX + 4, top + GameCanvas.rowHeight * (row + 1), columnWidths[0], GameCanvas.rowHeight, 17, selected);
        }
        if (GameCanvas.stateTimer != 0) {
            TextRenderer.fade(graphics, 0, 0, 240, 320, 0, GameCanvas.stateTimer);
        }
    }

    // Takes the task when it is offered, and turns it in once its requirements are met.
    private void handleTask(int id) {
        if (GameTable.nodes[id].status == GameTable.STATE_OFFERED) {
            pushAction(id);
        } else if (GameTable.nodes[id].status == GameTable.STATE_TAKEN && GameTable.isAvailable(id)) {
            popAction(id, contextSlot);
        }
        nextState = 41;
    }

    private void keyTaskMenu(int key) {
        if (GameCanvas.stateTimer != 0) {
            return;
        }
        switch (key) {
            case 2:
                // Up moves back one row with wraparound, (menuRow + count - 1) % count, so row 0
                // of 3 goes to 2. selectedTask follows the row, or is -1 on the talk or exit row.
                menuRow = (menuRow + (menuItems[0] - 1)) % menuItems[0];
                if (menuMode == 0) {
                    if (menuRow > 0) {
                        selectedTask = menuItems[menuRow];
                        break;
                    }
                    selectedTask = -1;
                    break;
                }
                if (menuMode == 1) {
                    if (menuRow == menuItems[0] - 1) {
                        selectedTask = -1;
                        break;
                    }
                    selectedTask = menuItems[menuRow + 1];
                }
                break;
            case 5:
            case 10:
                // Confirm on the talk row starts the dialog chosen by mapId and lastKeyCode; mode
                // 1's last row closes the menu.
                if (menuMode == 0 && menuRow == 0) {
                    scriptIndex = UnitTables.resolveState(mapId, lastKeyCode);
                    actionResult = -1;
                    nextState = 45;
                    break;
                }
                if (menuMode == 1 && menuRow == menuItems[0] - 1) {
                    nextState = 41;
                    break;
                }
                // Ids of 102 or more go straight to handleTask; lower ones only when they are not
                // done.
                if (selectedTask >= 102) {
                    handleTask(selectedTask);
                    break;
                }
                if (GameTable.nodes[selectedTask].status == GameTable.STATE_OFFERED || GameTable.nodes[selectedTask].status != GameTable.STATE_DONE) {
                    handleTask(selectedTask);
                }
                break;
            case 8:
                // Down is the same wraparound forward: (menuRow + 1) % count.
                menuRow = (menuRow + 1) % menuItems[0];
                if (menuMode == 0) {
                    if (menuRow > 0) {
                        selectedTask = menuItems[menuRow];
                        break;
                    }
                    selectedTask = -1;
                    break;
                }
                if (menuMode == 1) {
                    if (menuRow == menuItems[0] - 1) {
                        selectedTask = -1;
                        break;
                    }
                    selectedTask = menuItems[menuRow + 1];
                }
                break;
            case 11:
                nextState = 41;
                break;
            default:
                break;
        }
    }

    private void initStageLoad() {
        // 28 ticks of fade while track 7 loads into a new player; musicState becomes 2 only if
        // loading worked.
        GameCanvas.stateTimer = 28;
        // The old player is closed, and System.gc runs before the new one is built.
        if (GameCanvas.musicPlayer != null) {
            GameCanvas.musicPlayer.close();
            GameCanvas.musicPlayer = null;
        }
        System.gc();
        GameCanvas.musicPlayer = new MusicPlayer();
        if (GameCanvas.musicPlayer.load(1, 7)) {
            GameCanvas.musicState = 2;
        }
    }

    private void updateStageLoad() {
        app.playSound((byte) 1);
        // After 27 updates stateTimer is 1 and the next state is chosen.
        if (GameCanvas.stateTimer > 0) {
            GameCanvas.stateTimer--;
            if (GameCanvas.stateTimer == 1) {
                // In death mode (summonerMode) its result (53) follows. Otherwise play returns to
                // 44.
                if (summonerMode) {
                    nextState = 53;
                } else {
                    nextState = 44;
                    ImageCache.releaseAll();
                }
            }
        }
    }

    private void paintStageLoad(Graphics graphics) {
        if (GameCanvas.stateTimer != 0) {
            TextRenderer.fade(graphics, 0, 0, 240, 320, 0, GameCanvas.stateTimer);
        }
    }

    private void keyStageLoad(int key) {}

    private void initEnding() {
        endingImage = ImageCache.load("gamefinished");
        GameCanvas.resources.clear();
    }

    private void updateEnding() {}

    private void paintEnding(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(ImageCache.images[endingImage], 120, 0, Graphics.HCENTER | Graphics.TOP);
    }

    private void keyEnding(int key) {
        switch (key) {
            case 5:
            case 10:
            case 11:
                ImageCache.release(endingImage);
                endingImage = -1;
                ImageCache.releaseAll();
                // With no progress the menu cursor starts on the second entry, otherwise on the
                // first; control returns to GameCanvas state -6.
                if (app.progress == 0) {
                    app.menuCursor = 1;
                    app.menuTop = 1;
                } else {
                    app.menuCursor = 0;
                    app.menuTop = 0;
                }
                GameCanvas.gameStarted = false;
                GameCanvas.nextState = -6;
                break;
            default:
                break;
        }
    }

    private void initFinalResult() {
        // Score = 100 per round plus kills plus 3 per bonus kill: waveLevel 4, 30 kills and 5
        // bonus kills give 445.
        bestScore = waveLevel * 100 + killCount + bonusKills * 3;
        GameCanvas.killCount += killCount;
        GameCanvas.headKillCount += bonusKills;
        // deathMode keeps the highest round reached, counted from 1.
        if (GameCanvas.deathMode < waveLevel + 1) {
            GameCanvas.deathMode = (byte) (waveLevel + 1);
        }
        // release runs before the result images load, so world is null from here on.
        release();
        // Nine numbered images fill slots 0 to 8, the table length minus the three fixed slots.
        for (int index = 0; index < costTable.length - 3; index++) {
            costTable[index] = ImageCache.load(new StringBuffer().append("pinfen").append(index).toString());
        }
        // Form 5 shows the portrait of form 0.
        if (stageIndex == 5) {
            stageIndex = 0;
        }
        // Slot 9 is a stage picture numbered 2 × (table value - 1) for the current story and
        // stage.
        costTable[costTable.length - 3] = ImageCache.load(new StringBuffer().append("guanka").append((GameData.unitTable[app.storyIndex * 5 + app.stageIndex][2] - 1) * 2)
                .toString());
        costTable[costTable.length - 2] = ImageCache.load("ui5");
        costTable[costTable.length - 1] = ImageCache.load(new StringBuffer().append("tx").append(201 + stageIndex).toString());
        GameCanvas.resources.clear();
        app.layoutSingle();
    }

    private void updateFinalResult() {}

    private void paintResult(Graphics graphics) {
        GameCanvas.drawFrame(graphics, 0, 0, 240, 320, 3618);
        app.drawButton(graphics, TextConstants.scoreLabels[0]);
        // Rows are 26 px apart from y 80, labels at x 54 and values right-aligned at x 184; the
        // round shows counted from 1.
        int labelX = 54;
        int lineY = 80;
        int valueX = 184;
        graphics.setColor(8184575);
        graphics.drawString(TextConstants.scoreLabels[1], labelX, lineY, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(new StringBuffer().append("").append(waveLevel + 1).toString(), valueX, lineY, Graphics.TOP | Graphics.RIGHT);
        lineY += 26;
        graphics.drawString(TextConstants.scoreLabels[2], labelX, lineY, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(new StringBuffer().append("").append(killCount).toString(), valueX, lineY, Graphics.TOP | Graphics.RIGHT);
        lineY += 26;
        graphics.drawString(TextConstants.scoreLabels[3], labelX, lineY, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(new StringBuffer().append("").append(bonusKills).toString(), valueX, lineY, Graphics.TOP | Graphics.RIGHT);
        GameCanvas.drawFrameBorder(graphics);
        GameCanvas.drawSoftKeyIcon(graphics, 24, 216, 312, (byte) 1);
    }

    private void keyResult(int key) {
        switch (key) {
            case 5:
            case 10:
                {
                    // Confirm frees the result images, saves to record 2 and hands GameCanvas
                    // state -20, with 44 as this machine's next state.
                    GameCanvas.nextState = -20;
                    nextState = 44;
                    for (int index = 0; index < costTable.length; index++) {
                        ImageCache.release(costTable[index]);
                        costTable[index] = -1;
                    }
                    ImageCache.releaseAll();
                    GameCanvas.recordStore.write(2, app.buildSaveData());
                    break;
                }
            default:
                break;
        }
    }

    private void initStageResult() {
        if (GameCanvas.musicPlayer != null) {
            GameCanvas.musicPlayer.close();
            GameCanvas.musicPlayer = null;
        }
        System.gc();
        GameCanvas.musicPlayer = new MusicPlayer();
        // Track 6 for the stage result.
        if (GameCanvas.musicPlayer.load(1, 6)) {
            GameCanvas.musicState = 2;
        }
        int baseScore = 20;
        short timeBonus;
        // With time left the bonus is 3 per 10 units: 45 gives 4 × 3 = 12.
        if (hintTimer > 0) {
            timeBonus = (short) (hintTimer / 10 * 3);
        } else {
            // With a negative hintTimer the bonus compares dodgeCount with ten times the limit:
            // -30 and dodgeCount 200 give (300 - 200) / 10 × 3 = 30; slower results are clamped to
            // 0.
            timeBonus = (short) ((Math.abs(hintTimer) * 10 - dodgeCount) / (Math.abs(hintTimer) / 3) * 3);
            if (timeBonus < 0) {
                timeBonus = 0;
            }
        }
        short subtotal = (short) (timeBonus + 20);
        // Form 5's doubled health is replaced by the saved value before health is scored.
        if (stageIndex == 5) {
            world.units[world.heroIndex].hp = bonusCount;
        }
        // Health adds 4 per full tenth: 150 of 200 is 75%, 7 tenths, 28. With a subtotal of 32 the
        // rating is 60, rank 2.
        short rating = (short) (subtotal + world.units[world.heroIndex].hp * 100 / world.units[world.heroIndex].maxHp / 10 * 4);
        int rank;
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
        // The rank is stored in the story × 5 + stage slot and later picks costTable[rank].
        GameCanvas.stageResults[app.storyIndex * 5 + app.stageIndex] = (byte) rank;
        GameCanvas.killCount += killCount;
        GameCanvas.headKillCount += bonusKills;
        release();
        for (int index = 0; index < costTable.length - 3; index++) {
            costTable[index] = ImageCache.load(new StringBuffer().append("pinfen").append(index).toString());
        }
        if (stageIndex == 5) {
            stageIndex = 0;
        }
        costTable[costTable.length - 3] = ImageCache.load(new StringBuffer().append("guanka").append((GameData.unitTable[app.storyIndex * 5 + app.stageIndex][2] - 1) * 2)
                .toString());
        costTable[costTable.length - 2] = ImageCache.load("ui5");
        costTable[costTable.length - 1] = ImageCache.load(new StringBuffer().append("tx").append(201 + stageIndex).toString());
        GameCanvas.resources.clear();
        // A stage already beaten gives no experience.
        if (app.progress >= app.storyIndex * 5 + app.stageIndex + 1) {
            gainedExp = 0;
        }
        app.layoutSingle();
    }

    private void updateResult() {
        app.playSound((byte) 1);
    }
    public static short alertCode;
    private String[] nameTable;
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
        GameCanvas.drawFrame(g, 0, 0, 240, 320, 3618);
        app.drawButton(g, TextConstants.stageResultLabels[0]);
        g.drawImage(ImageCache.images[costTable[costTable.length - 3]], 42, 57, Graphics.TOP | Graphics.LEFT);
        g.drawString(TextConstants.chapterLabels[app.storyIndex], 140, 66, Graphics.HCENTER | Graphics.TOP);
        int nx = 178;

        int ny = 90;
        g.setColor(0xFFE87C);
        g.drawString(TextConstants.stageNameGrid[app.storyIndex][app.stageIndex], nx, ny, Graphics.HCENTER | Graphics.TOP);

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

        if ((dodgeCount % 60) > 9) {
            sec = dodgeCount % 60 + "";
        } else {
            sec = 0 + "" + dodgeCount % 60;
        }

        // dodgeCount 125 shows as 2 : 05.
        g.drawString(dodgeCount / 60 + " : " + sec,
            sx, y, Graphics.TOP | Graphics.RIGHT);
        y += 26;
        g.drawString(TextConstants.stageResultLabels[4], x, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(gainedExp + "",
            sx, y, Graphics.TOP | Graphics.RIGHT);
        y += 36;
        g.drawString(TextConstants.stageResultLabels[5], x, y, Graphics.TOP | Graphics.LEFT);
        // The rank image comes from slot rank (0 to 5), centred on the text line.
        g.drawImage(
            ImageCache.images[costTable[GameCanvas.stageResults[(app.storyIndex * 5) + app.stageIndex]]],
            sx, y + (GameCanvas.currentFont.getHeight() / 2), Graphics.RIGHT | Graphics.VCENTER);
        GameCanvas.drawFrameBorder(g);
        GameCanvas.drawSoftKeyIcon(g, 24, 216, 312, (byte) 1);
    }

    private void handleActionKey(int key) {
        switch (key) {
        // Keys 5 and 10 both move to the upgrade screen (51); case 5 falls through.
        case 5:

        case 10:
            nextState = 51;

            break;

        default:
        }
    }

    private void updateLevels() {
        // busy and dirty record whether attack or defense rose, so drawUpgradeScreen shows old and
        // new values.
        dirty = false;
        busy = false;
        attackExp += gainedExp;
        defenseExp += gainedExp;
        gainedExp = 0;

        // Level up while the experience exceeds the current threshold; capped levels keep a full bar
        while (attackExp > (attackLevel * 1000)) {
            // Level 2 with 500 plus 2000 gained: 2500 > 2000, so 500 remains and the level becomes
            // 3; 500 is not above 3000 and the loop ends. At level 15 the experience is set to
            // 15000, no longer above the threshold, ending the loop with a full bar.
            if (attackLevel < 15) {
                attackExp -= attackLevel * 1000;
                attackLevel++;
                busy = true;
            } else {
                attackExp = attackLevel * 1000;
            }
        }

        while (defenseExp > (defenseLevel * 1600)) {
            if (defenseLevel < 9) {
                defenseExp -= defenseLevel * 1600;
                defenseLevel++;
                dirty = true;
            } else {
                defenseExp = defenseLevel * 1600;
            }
        }

        scrollMode = 0;
    }

    private void clearState() {
    }

    private void drawUpgradeScreen(Graphics g) {
        GameCanvas.drawFrame(g, 0, 0, 240, 320, 3618);
        app.drawButton(g, TextConstants.stageResultLabels[0]);

        int rx = 56;
        int ry = 82;

        // Slot 11 (portrait) and slot 7 fill the left column.
        g.drawImage(ImageCache.images[costTable[costTable.length - 1]], rx, ry, Graphics.HCENTER | Graphics.VCENTER);
        ry = 160;
        g.drawImage(ImageCache.images[costTable[7]], rx, ry, Graphics.HCENTER | Graphics.VCENTER);
        rx = 104;
        ry = 64;
        g.setColor(0x7CE2FF);

        // When busy the line shows previous and new level followed by the slot-6 image, 10 px
        // after the text's measured width.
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
            // The value is 80 + 20 × level, 180 at level 5, the formula upgradeUnit uses for max
            // health.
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
        // An 86-px bar of experience out of level × 1000.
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
            // The value is 4 + UnitTables.sumCost(level - 1); when dirty the previous level's
            // value comes first.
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
            // Percent 10 + (level - 1) × 15 / 10 with integer division: level 4 gives 10 + 4 = 14.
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

        // The arrow shows when the derived slot count differs from defaultMode.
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

        // An 80-px panel centred on y 160 with a heading and a line chosen by flashPhase 1 or 2.
        if (flashPhase > 0) {
            int py = 80;
            int ty = 160 - (py / 2);
            GameCanvas.drawFrame(g, -15, ty, 270, py, 3618);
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
        GameCanvas.drawSoftKeyIcon(g, 24, 216, 312, (byte) 1);
    }

    private void handleConfirmKey(int key) {
        switch (key) {
        case 5:
        case 10:

            // A negative flashPhase is first made positive so the panel shows; a later press
            // continues.
            if (flashPhase >= 0) {
                // progress records the furthest stage reached as story × 5 + stage + 1.
                if (app.progress < ((app.storyIndex * 5) + app.stageIndex + 1)) {
                    app.progress = (byte) ((app.storyIndex * 5) + app.stageIndex +
                            1);
                }

                // Within a story the next stage comes from progress when this is the furthest
                // story, else 0; after the fifth stage the next story starts; after the last story
                // the ending (43) follows.
                if (app.stageIndex < 4) {
                    pendingBonus = 0;
                    GameCanvas.nextState = -13;
                    if (app.storyIndex == app.progress / 5)
                        app.stageIndex = (byte) (app.progress % 5);
                    else
                        app.stageIndex = 0;
                    GameCanvas.gameStarted = false;
                } else if (app.storyIndex < 4) {
                    GameCanvas.nextState = -14;
                    GameCanvas.gameStarted = false;
                    app.storyIndex++;
                    app.stageIndex = 0;
                } else {
                    nextState = 43;
                }

                for (int i = 0; i < costTable.length; i++) {
                    ImageCache.release(costTable[i]);
                    costTable[i] = -1;
                }

                ImageCache.releaseAll();
                // Saves progress to record 2 and per-stage ranks to record 3.
                GameCanvas.recordStore.write(2, app.buildSaveData());
                GameCanvas.recordStore.write(3, GameCanvas.stageResults);

                // Switches the existing player to track 0.
                if (GameCanvas.musicPlayer.load(1, 0)) {
                    GameCanvas.musicState = 2;
                }
            } else {
                flashPhase = (byte) Math.abs(flashPhase);
            }

            System.out.println(app.stageIndex +
                "");

            break;

        default:
        }
    }

    private void loadStageLayout() {
        // Cell rectangles and extra rectangles of the current story stage, each row holding x, y,
        // width and height.
        cellRects = StageData.cellRectTable[(app.storyIndex * 5) + app.stageIndex];
        actionStack = StageData.actionStackTable[(app.storyIndex * 5) + app.stageIndex];

        int maxW = 0;
        int maxH = 0;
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

        // boardW now holds the smallest x, so boardH becomes the box's width and mapHeight its
        // height.
        boardH = maxW - boardW;
        mapHeight = maxH - minY;

        GameCanvas.textPanel.setSize(200, 80);
        GameCanvas.textPanel.setFont(GameCanvas.font);
        GameCanvas.textPanel.setText(TextConstants.stageStoryTexts[(app.storyIndex * 5) +
            app.stageIndex]);
        GameCanvas.textPanel.setColor(0x7CE2FF);
        app.scroll = 0;

        // Text longer than one page starts scrolled to -80, drawn 80 px lower, so it enters from
        // below the clip.
        if (GameCanvas.textPanel.getPageCount() > 1) {
            app.scroll = -80;
        }


        app.layoutSingle();
    }

    private void resetTimers() {
    }

    private void drawMap(Graphics g) {
        GameCanvas.drawFrame(g, 0, 0, 240, 320, 3618);
        app.drawButton(g, "\u5730\u56fe");

        int tx = 0;
        int ty = 30;

        // Each cell gets a 2-px black border around its colour: current area, cleared area
        // (progress above 9) or other.
        for (int i = 0; i < cellRects.length; i++) {
            g.setColor(0);
            g.fillRect(cellRects[i][0] + tx, cellRects[i][1] + ty, cellRects[i][2],
                cellRects[i][3]);

            // areaProgress has 8 entries, so a stage may have at most 8 cells.
            if (currentArea == i) {
                g.setColor(0x8DFF76);
            } else if (areaProgress[i] > 9) {
                g.setColor(0xFFD654);
            } else {
                g.setColor(0x794B2A);
            }

            g.fillRect(cellRects[i][0] + 2 + tx, cellRects[i][1] + 2 + ty, cellRects[i][2] - 4,
                cellRects[i][3] - 4);
        }

        // Extra rectangles are drawn in the cleared colour.
        for (int i = 0; i < actionStack.length; i++) {
            g.setColor(0xFFD654);
            g.fillRect(actionStack[i][0] + tx, actionStack[i][1] + ty, actionStack[i][2],
                actionStack[i][3]);
        }

        // Legend
        int[] qy = { 0x8DFF76, 0xFFD654, 0x794B2A };
        // Legend items run left to right, each swatch followed by its label and a 5-px gap.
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
        GameCanvas.drawFrame(g, 0, 320 - th, 240, th, 3618);

        g.setClip(20, 320 - th + 10, 200, 80);

        // Multi-line text scrolls upwards and wraps around
        if (GameCanvas.textPanel.getPageCount() > 1) {
            // scroll grows by 2 per paint; past content height + 10 it returns to -80.
            app.scroll += 2;

            if (app.scroll > (GameCanvas.textPanel.getContentHeight() + 10)) {
                app.scroll = -80;
            }

            GameCanvas.textPanel.draw(g, 20, (320 - th) + 10 - app.scroll);
        } else {
            GameCanvas.textPanel.draw(g, 20, (320 - th) + 10);
        }

        GameCanvas.drawFrameBorder(g);
        GameCanvas.drawSoftKeyIcon(g, 24, 216, 312, (byte) 2);
    }

    private void handleNavKey(int key) {
        switch (key) {
        // Keys 9 and 11 close the map.
        case 9:
        case 11:
            nextState = 41;

            break;

        default:
        }
    }

    private void selectStartLevel() {
        // Runs as state 44's update: frees the session's images and world and hands GameCanvas
        // state -6, with the cursor on the second entry when there is no progress.
        if (app.progress == 0) {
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
        // Clears the flags that keep hero3/hero5 sprites, frees kind icons, loads the scene named
        // by describeState(alertCode), picks music and raises world flag 0.
        hero3Active = false;
        hero5Active = false;

        for (int i = 0; i < iconIds.length; i++) {
            ImageCache.release(iconIds[i]);
            iconIds[i] = -1;
        }

        world.loadScene(describeState(alertCode));
        loadStage();
        world.setFlag(0, true);
        allClear = false;
    }

    public void startArea() {
        // Once the current area's progress is past 9, units of kinds 6–35 and 54 are set to
        // state 0 and the stage counts as clear.
        if (areaProgress[currentArea] > 9) {
            for (int i = 0; i < world.units.length; i++) {
                if ((world.units[i] != null) && (world.units[i].state != 0)
                        && (((world.units[i].unitType <= 35) && (world.units[i].unitType >= 6)) || (world.units[i].unitType == 54))) {
                    world.units[i].state = 0;
                }
            }

            allClear = true;
        }

        if (hero3Active) {
            GameCanvas.resources.loadSingle(ImageCache.lookup("hero3_1", -1));
        }

        if (hero5Active) {
            GameCanvas.resources.loadSingle(ImageCache.lookup("hero5_1", -1));
            GameCanvas.resources.loadSingle(ImageCache.lookup("hero5_2", -1));
        }

        // alertCode 0 counts as clear at once and refills energy in an area not yet cleared.
        if (alertCode == 0) {
            if (areaProgress[currentArea] < 10) {
                energy = maxEnergy;
            }

            allClear = true;
        }
    }

    public void advanceAreaProgress() {
        // Every area counter rises together; only the current area's value is tested below.
        for (int i = 0; i < areaProgress.length; i++) {
            areaProgress[i]++;
        }

        for (int i = 0; i < world.units.length; i++) {
            boolean flag = false;

            if (world.units[i] == null) {
                continue;
            }

            // Kinds 61–63 switch to state 6 once the last digit of the current area's progress
            // reaches the unit's level.
            if ((world.units[i].state != 0) && (world.units[i].unitType >= 62) &&
                    (world.units[i].unitType <= 63) && ((areaProgress[currentArea] % 10) >= world.units[i].level)) {
                setActorState(i, (byte) 6);
                flag = true;
            }

            if ((world.units[i].state != 0) && (world.units[i].unitType == 61) &&
                    ((areaProgress[currentArea] % 10) >= world.units[i].level)) {
                setActorState(i, (byte) 6);
                flag = true;
            }

            // A unit that changed state fires its trigger with progress 2 and advances pauseTimer.
            if (flag) {
                if ((world.units[i].trigger.code != -1) &&
                        (world.units[i].trigger.triggerState == 1) &&
                        checkCondition(world.units[i].trigger.triggerMask, 2)) {
                    int target = findTargetIndex(world.units[i].trigger, -1, i);
                    handleEvent(world.units[i].trigger, target, i);
                }

                tickTimer(i);
            }
        }
    }

    public void setActorState(int idx, byte st) {
        // Units of group 10 only take the new state; their action is untouched.
        if (world.units[idx].group == 10) {
            world.units[idx].state = st;

            return;
        }

        // Any state change unlocks the unit.
        world.units[idx].locked = false;

        // Actions come in pairs, base + facingSign: states 0 and 1 use 0, 2 uses 1, 3 uses 3, 4
        // uses 5, 5 uses 17, 6 uses 19, 7 uses 21, 8 uses 23, 9 uses 25, 11 uses 35 for kinds up
        // to 35, and 12 uses 37. A walking unit with facingSign 1 plays action 4.
        if (st == 0) {
            world.units[idx].setAction(0);
        } else if (st == 1) {
            world.units[idx].setAction(0);
        } else if (st == 2) {
            world.units[idx].setAction(1 + world.units[idx].facingSign());
        } else if (st == 3) {
            world.units[idx].setAction(3 + world.units[idx].facingSign());
        } else if (st == 4) {
            world.units[idx].setAction(5 + world.units[idx].facingSign());
        } else if (st == 7) {
            // Special states reset moveTargetX to -1, so updateEntity picks a new target
            // afterwards.
            world.units[idx].moveTargetX = -1;
            world.units[idx].setAction(21 + world.units[idx].facingSign());
        } else if (st == 8) {
            world.units[idx].moveTargetX = -1;
            world.units[idx].setAction(23 + world.units[idx].facingSign());
        } else if (st == 9) {
            world.units[idx].moveTargetX = -1;
            world.units[idx].setAction(25 + world.units[idx].facingSign());
        } else if (st == 5) {
            world.units[idx].moveTargetX = -1;

            if (world.units[idx].unitType <= 35) {
                // Other units turn to face the hero
                if (idx != world.heroIndex) {
                    if ((world.units[idx].posX > world.units[world.heroIndex].posX)) {
                        world.units[idx].facing = 3;
                        world.units[idx].facing = 3;
                    } else {
                        world.units[idx].facing = 1;
                        world.units[idx].facing = 1;
                    }
                }

                world.units[idx].idleSteps = 0;
            }

            world.units[idx].setAction(17 + world.units[idx].facingSign());
        } else if (st == 6) {
            world.units[idx].setAction(19 + world.units[idx].facingSign());
        } else if (st == 11) {
            world.units[idx].moveTargetX = -1;

            if (world.units[idx].unitType <= 35) {
                if (idx != world.heroIndex) {
                    if ((world.units[idx].posX > world.units[world.heroIndex].posX)) {
                        world.units[idx].facing = 3;
                        world.units[idx].facing = 3;
                    } else {
                        world.units[idx].facing = 1;
                        world.units[idx].facing = 1;
                    }
                }

                world.units[idx].setAction(35 + world.units[idx].facingSign());
            } else {
                // Kinds above 35 play the down action and are stored as state 6 instead of 11.
                world.units[idx].setAction(19 + world.units[idx].facingSign());
                st = 6;

                // Free the most recent matching linked unit
                if (world.units[idx].unitType == 53) {
                    for (int i = actorCount - 1; i >= 0; i--) {
                        int unit = actorOrder[i];

                        if ((world.units[unit].unitType == 40) &&
                                (world.units[unit].linkTarget == 0) &&
                                (world.units[unit].level == world.units[idx].level)) {
                            world.units[unit].linkTarget = -1;

                            break;
                        }
                    }
                }
            }
        } else if (st == 12) {
            world.units[idx].setAction(37 + world.units[idx].facingSign());
        }

        // st may have been changed to 6 above.
        world.units[idx].state = st;
    }

    public void updateHero() {
        // When the hero, still in its current form's kind, has reached state 0, the session moves
        // to state 42.
        if (world.units[world.heroIndex].unitType == GameData.stageUnitTypes[stageIndex] &&
                (world.units[world.heroIndex].state == 0)) {
            nextState = 42;

            return;
        }

        // Stage 5 drains the hero's health over time
        if ((stageIndex == 5) && (world.units[world.heroIndex].state <= 4) &&
                (world.units[world.heroIndex].hp > 0) && ((GameCanvas.animTick % 30) == 0)) {
            // Every 30 ticks the hero loses one twentieth of maxHp, e.g. 10 when maxHp is 200.
            world.units[world.heroIndex].hp -= world.units[world.heroIndex].maxHp / 20;

            if (world.units[world.heroIndex].hp <= 0) {
                if (maxHealth > 0) {
                    spawnNumberEffect(world.heroIndex, maxHealth, FloatingText.TYPE_NUMBER);
                    world.units[world.heroIndex].hp = 1;
                    maxHealth--;
                } else {
                    setActorState(world.heroIndex, (byte) 11);
                }
            } else {
                spawnNumberEffect(world.heroIndex, world.units[world.heroIndex].maxHp / 20, FloatingText.TYPE_NUMBER);
            }
        }

        // Energy rises by one every 15 ticks, up to maxEnergy.
        if (GameCanvas.animTick % 15 == 0) {
            energy++;

            if (energy > maxEnergy) {
                energy = maxEnergy;
            }
        }

        // A locked hero takes no movement input.
        if (world.units[world.heroIndex].locked) {
            return;
        }

        updateDirection();
    }











    public void updateDirection() {
        // With no held direction a walking hero goes idle. Otherwise the newest direction turns an
        // idle hero, sets it walking and moves it speed + bonusSpeed.
        if (inputHistory[0] == -1) {
            if (world.units[world.heroIndex].state == 3) {
                setActorState(world.heroIndex, (byte) 2);
            }
        } else {
            boolean isStopping = world.units[world.heroIndex].state == 2;
            int hitLeft, hitLeftY, hitRight, cell;
            // When a move is stopped at a tile edge with only one side blocked,
            // the player is nudged toward the open side.
            if (inputHistory[0] == 0) {
                if (isStopping) {
                    if (world.units[world.heroIndex].facing != 0) {
                        world.units[world.heroIndex].facing = 0;
                    }
                    setActorState(world.heroIndex, (byte) 3);
                }

                if (world.units[world.heroIndex].state == 3) {
                    moveUnit(world.heroIndex, world.units[world.heroIndex].posX, world.units[world.heroIndex].posY - (world.units[world.heroIndex].speed + bonusSpeed), world.units[world.heroIndex].speed + bonusSpeed, true);
                    if (world.units[world.heroIndex].posY == world.units[world.heroIndex].homeY) {
                        hitLeftY = world.units[world.heroIndex].bounds[1] - world.tileHeight;
                        cell = world.cellAt(world.units[world.heroIndex].bounds[0] - 1, hitLeftY);
                        // Cells 1 and 8 count as blocking for this corner test.
                        hitLeft = cell != 1 && cell != 8 ? 0 : 1;
                        cell = world.cellAt(world.units[world.heroIndex].bounds[0] + world.units[world.heroIndex].bounds[2], hitLeftY);
                        hitRight = cell != 1 && cell != 8 ? 0 : 1;
                        if (hitLeft != hitRight) {
                            if (hitLeft != 0) {
                                // Slides to the next tile boundary: with tileWidth 16 and a box
                                // left edge at 37, 37 & 15 = 5, so the hero moves 16 - 5 = 11 px
                                // right and the edge lands on 48. The mask works as a remainder
                                // only for power-of-two tile sizes.
                                moveUnit(world.heroIndex, world.units[world.heroIndex].posX + world.tileWidth - (world.units[world.heroIndex].bounds[0] & world.tileWidth - 1), world.units[world.heroIndex].posY, world.units[world.heroIndex].speed + bonusSpeed, true);
                            } else {
                                moveUnit(world.heroIndex, world.units[world.heroIndex].posX - ((world.units[world.heroIndex].bounds[0] + world.units[world.heroIndex].bounds[2]) & world.tileWidth - 1), world.units[world.heroIndex].posY, world.units[world.heroIndex].speed + bonusSpeed, true);
                            }
                        }
                    }
                }
            } else if (inputHistory[0] == 2) {
                if (isStopping) {
                    if (world.units[world.heroIndex].facing != 2) {
                        world.units[world.heroIndex].facing = 2;
                    }
                    setActorState(world.heroIndex, (byte) 3);
                }

                if (world.units[world.heroIndex].state == 3) {
                    moveUnit(world.heroIndex, world.units[world.heroIndex].posX, world.units[world.heroIndex].posY + world.units[world.heroIndex].speed + bonusSpeed, world.units[world.heroIndex].speed + bonusSpeed, true);
                    if (world.units[world.heroIndex].posY == world.units[world.heroIndex].homeY) {
                        hitLeftY = world.units[world.heroIndex].bounds[1] + world.units[world.heroIndex].bounds[3] + world.tileHeight - 1;
                        cell = world.cellAt(world.units[world.heroIndex].bounds[0] - 1, hitLeftY);
                        hitLeft = cell != 1 && cell != 8 ? 0 : 1;
                        cell = world.cellAt(world.units[world.heroIndex].bounds[0] + world.units[world.heroIndex].bounds[2], hitLeftY);
                        hitRight = cell != 1 && cell != 8 ? 0 : 1;
                        if (hitLeft != hitRight) {
                            if (hitLeft != 0) {
                                moveUnit(world.heroIndex, world.units[world.heroIndex].posX + world.tileWidth - (world.units[world.heroIndex].bounds[0] & world.tileWidth - 1), world.units[world.heroIndex].posY, world.units[world.heroIndex].speed + bonusSpeed, true);
                            } else {
                                moveUnit(world.heroIndex, world.units[world.heroIndex].posX - ((world.units[world.heroIndex].bounds[0] + world.units[world.heroIndex].bounds[2]) & world.tileWidth - 1), world.units[world.heroIndex].posY, world.units[world.heroIndex].speed + bonusSpeed, true);
                            }
                        }
                    }
                }
            } else if (inputHistory[0] == 1) {
                if (isStopping) {
                    if (world.units[world.heroIndex].facing != 1) {
                        world.units[world.heroIndex].facing = 1;
                    }
                    setActorState(world.heroIndex, (byte) 3);
                }

                if (world.units[world.heroIndex].state == 3) {
                    moveUnit(world.heroIndex, world.units[world.heroIndex].posX + world.units[world.heroIndex].speed + bonusSpeed, world.units[world.heroIndex].posY, world.units[world.heroIndex].speed + bonusSpeed, true);
                    if (world.units[world.heroIndex].posX == world.units[world.heroIndex].homeX) {
                        hitLeftY = world.units[world.heroIndex].bounds[1] + world.units[world.heroIndex].bounds[3] + world.tileHeight - 1;
                        cell = world.cellAt(hitLeftY, world.units[world.heroIndex].bounds[1] - 1);
                        hitLeft = cell != 1 && cell != 8 ? 0 : 1;
                        cell = world.cellAt(hitLeftY, world.units[world.heroIndex].bounds[1] + world.units[world.heroIndex].bounds[3]);
                        hitRight = cell != 1 && cell != 8 ? 0 : 1;
                        if (hitLeft != hitRight) {
                            if (hitLeft != 0) {
                                moveUnit(world.heroIndex, world.units[world.heroIndex].posX, world.units[world.heroIndex].posY + world.tileHeight - (world.units[world.heroIndex].bounds[1] & world.tileHeight - 1), world.units[world.heroIndex].speed + bonusSpeed, true);
                            } else {
                                moveUnit(world.heroIndex, world.units[world.heroIndex].posX, world.units[world.heroIndex].posY - ((world.units[world.heroIndex].bounds[1] + world.units[world.heroIndex].bounds[3]) & world.tileHeight - 1), world.units[world.heroIndex].speed + bonusSpeed, true);
                            }
                        }
                    }
                }
            } else if (inputHistory[0] == 3) {
                if (isStopping) {
                    if (world.units[world.heroIndex].facing != 3) {
                        world.units[world.heroIndex].facing = 3;
                    }
                    setActorState(world.heroIndex, (byte) 3);
                }

                if (world.units[world.heroIndex].state == 3) {
                    moveUnit(world.heroIndex, world.units[world.heroIndex].posX - world.units[world.heroIndex].speed - bonusSpeed, world.units[world.heroIndex].posY, world.units[world.heroIndex].speed + bonusSpeed, true);
                    if (world.units[world.heroIndex].posX == world.units[world.heroIndex].homeX) {
                        hitLeftY = world.units[world.heroIndex].bounds[0] - world.tileWidth;
                        cell = world.cellAt(hitLeftY, world.units[world.heroIndex].bounds[1] - 1);
                        hitLeft = cell != 1 && cell != 8 ? 0 : 1;
                        cell = world.cellAt(hitLeftY, world.units[world.heroIndex].bounds[1] + world.units[world.heroIndex].bounds[3]);
                        hitRight = cell != 1 && cell != 8 ? 0 : 1;
                        if (hitLeft != hitRight) {
                            if (hitLeft != 0) {
                                moveUnit(world.heroIndex, world.units[world.heroIndex].posX, world.units[world.heroIndex].posY + world.tileHeight - (world.units[world.heroIndex].bounds[1] & world.tileHeight - 1), world.units[world.heroIndex].speed + bonusSpeed, true);
                            } else {
                                moveUnit(world.heroIndex, world.units[world.heroIndex].posX, world.units[world.heroIndex].posY - ((world.units[world.heroIndex].bounds[1] + world.units[world.heroIndex].bounds[3]) & world.tileHeight - 1), world.units[world.heroIndex].speed + bonusSpeed, true);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Enemy step for kinds 6 to 35: canAttack enables the kind's pattern method, rangeUp and
     * rangeDown bound the melee band, and lowAggro narrows movement choices.
     */
    public void updateEntity(int unit, boolean canAttack, int rangeUp, int rangeDown, boolean lowAggro) {
        // cooldown drops to a floor of 0 on every call, even far away.
        world.units[unit].cooldown--;
        if (world.units[unit].cooldown < 0) {
            world.units[unit].cooldown = 0;
        }

        // Units more than 240 px from the hero horizontally do nothing more.
        if (Math.abs(world.units[unit].posX - world.units[world.heroIndex].posX) > 240) {
            return;
        }
        if (world.units[unit].state == 3 || world.units[unit].state == 2) {
            boolean result = false;
            // Attacks need recoverTimer at 0 and a hero not in state 10; the pattern roll runs on
            // one tick in ten.
            if (world.units[unit].recoverTimer == 0 && world.units[world.heroIndex].state != 10) {
                if (GameCanvas.animTick % 10 == 0 && canAttack) {
                    switch (world.units[unit].unitType) {
                        default:
                            break;
                        case 16:
                        case 21:
                            result = tryAttackFromSide(unit);
                            break;
                        case 17:
                        case 22:
                            result = tryAttackNear(unit);
                            break;
                        case 18:
                        case 23:
                            result = tryAttackVertical(unit);
                            break;
                        case 19:
                        case 24:
                            result = tryAttackHorizontal(unit);
                            break;
                        case 20:
                        case 25:
                            result = tryAttackClose(unit);
                            break;
                        case 26:
                            result = tryAttack(unit);
                            break;
                        case 27:
                            result = tryRangedAttack(unit);
                            break;
                        case 28:
                            result = tryChargeAttack(unit);
                            break;
                        case 29:
                            result = tryMeleeAttack(unit);
                            break;
                        case 30:
                            result = tryLungeAttack(unit);
                            break;
                        case 31:
                            result = tryBurstAttack(unit);
                            break;
                        case 32:
                            result = trySweepAttack(unit);
                            break;
                        case 33:
                            result = tryComboAttack(unit);
                            break;
                        case 34:
                            result = tryAreaAttack(unit);
                    }
                    if (result) {
                        world.units[unit].moveTargetX = -1;
                    }
                }

                // Melee needs the hero strictly inside the vertical band and in front within
                // meleeRange.
                if (world.units[world.heroIndex].posY > world.units[unit].posY - rangeUp && world.units[world.heroIndex].posY < world.units[unit].posY + rangeDown) {
                    if (!result && world.units[unit].facingSign() == 0 && world.units[world.heroIndex].posX > world.units[unit].posX && world.units[world.heroIndex].posX < world.units[unit].posX + world.units[unit].meleeRange) {
                        setActorState(unit, (byte) 4);
                        result = true;
                    } else if (!result && world.units[unit].facingSign() == 1 && world.units[world.heroIndex].posX < world.units[unit].posX && world.units[world.heroIndex].posX > world.units[unit].posX - world.units[unit].meleeRange) {
                        setActorState(unit, (byte) 4);
                        result = true;
                    }
                }

                // An attacking unit sets recoverTimer to 30 and half the time also picks a spot 40
                // px up or down to move to afterwards.
                if (result) {
                    world.units[unit].recoverTimer = 30;
                }

                if (result) {
                    if (TextRenderer.nextRandom(100) < 50) {
                        if (TextRenderer.nextRandom(100) < 50) {
                            world.units[unit].moveTargetX = world.units[unit].posX;
                            world.units[unit].moveTargetY = world.units[unit].posY - 40;
                        } else {
                            world.units[unit].moveTargetX = world.units[unit].posX;
                            world.units[unit].moveTargetY = world.units[unit].posY + 40;
                        }
                    }
                }
            }

            // Movement runs only without an attack this call and after cooldown has expired.
            if (!result && world.units[unit].cooldown == 0) {
                if (world.units[unit].posX < world.units[unit].collisionBox(50)[3] / 2) {
                    setActorState(unit, (byte) 3);
                    world.units[unit].posX += world.units[unit].speed;
                } else if (world.units[unit].posX > world.columns * world.tileWidth + world.units[unit].collisionBox(50)[3] / 2) {
                    setActorState(unit, (byte) 3);
                    world.units[unit].posX -= world.units[unit].speed;
                } else {
                    if (world.units[unit].moveTargetX == -1) {
                        chooseMoveTarget(unit, lowAggro);
                    }

                    if (world.units[unit].facingSign() == 0 && world.units[unit].posX > world.units[world.heroIndex].posX) {
                        world.units[unit].facing = 3;
                    } else if (world.units[unit].facingSign() == 1 && world.units[unit].posX < world.units[world.heroIndex].posX) {
                        world.units[unit].facing = 1;
                    }

                    // When moveUnit reports it stopped, the unit idles for cooldownMax unless a
                    // roll under aggression, plus half of the remainder when within 100 px (x plus
                    // y distance), picks a target at once: aggression 40 at distance 80 gives 40 +
                    // 30 = 70%.
                    if (!moveUnit(unit, world.units[unit].moveTargetX, world.units[unit].moveTargetY, world.units[unit].speed, true)) {
                        setActorState(unit, (byte) 2);
                        world.units[unit].cooldown = world.units[unit].cooldownMax;
                        int distSum = Math.abs(world.units[unit].posX - world.units[world.heroIndex].posX) + Math.abs(world.units[unit].posY - world.units[world.heroIndex].posY);
                        if (TextRenderer.nextRandom(100) < world.units[unit].aggression + (distSum < 100 ? (100 - world.units[unit].aggression) / 2 : 0)) {
                            chooseMoveTarget(unit, lowAggro);
                            world.units[unit].cooldown = 0;
                        }
                    }
                }
            } else if (world.units[unit].state == 2) {
                // While waiting, an idle unit only turns to face the hero.
                if (world.units[unit].facingSign() == 0 && world.units[unit].posX > world.units[world.heroIndex].posX) {
                    world.units[unit].facing = 3;
                    setActorState(unit, (byte) 2);
                } else if (world.units[unit].facingSign() == 1 && world.units[unit].posX < world.units[world.heroIndex].posX) {
                    world.units[unit].facing = 1;
                    setActorState(unit, (byte) 2);
                }
            }

        }
    }

    public void chooseMoveTarget(int unit, boolean lowAggro) {
        int flip = 40,
                tileSize = 50;
        // Overlapping a 40 × 50 box centred on the hero, the unit picks a spot 30 px to either
        // side of the hero at the hero's height.
        if (TextRenderer.overlap(world.units[unit].collisionBox(50), new int[]{
				world.units[world.heroIndex].posX - (flip >> 1),
				world.units[world.heroIndex].posY - (tileSize >> 1),
				flip,
				tileSize
			}) == 1) {
            if (TextRenderer.nextRandom(2) == 0) {
                world.units[unit].moveTargetX = world.units[world.heroIndex].posX - 30;
            } else {
                world.units[unit].moveTargetX = world.units[world.heroIndex].posX + 30;
            }

            world.units[unit].moveTargetY = world.units[world.heroIndex].posY;
        } else {
            int distX = Math.abs(world.units[unit].posX - world.units[world.heroIndex].posX);
            int distY = Math.abs(world.units[unit].posY - world.units[world.heroIndex].posY);
            // Otherwise it steps 40 px toward the hero horizontally with chance 50 + (distX - 2 ×
            // distY) / 10: distX 200 and distY 30 give 64%.
            if (TextRenderer.nextRandom(100) < 50 + (distX - distY * 2) / 10) {
                if (world.units[unit].posX > world.units[world.heroIndex].posX) {
                    world.units[unit].moveTargetX = world.units[unit].posX - 40;
                    world.units[unit].moveTargetY = world.units[unit].posY;
                } else {
                    world.units[unit].moveTargetX = world.units[unit].posX + 40;
                    world.units[unit].moveTargetY = world.units[unit].posY;
                }
            } else if (!lowAggro && TextRenderer.nextRandom(100) >= 35) {
                // Failing that, a unit without lowAggro moves 40 px up or down at random when
                // nextRandom(100) is 35 or more; the rest move toward the hero's y, 20 px when
                // within 40 and 40 otherwise.
                if (TextRenderer.nextRandom(100) < 50) {
                    world.units[unit].moveTargetX = world.units[unit].posX;
                    world.units[unit].moveTargetY = world.units[unit].posY + 40;
                } else {
                    world.units[unit].moveTargetX = world.units[unit].posX;
                    world.units[unit].moveTargetY = world.units[unit].posY - 40;
                }
            } else if (world.units[unit].posY > world.units[world.heroIndex].posY) {
                world.units[unit].moveTargetX = world.units[unit].posX;
                world.units[unit].moveTargetY = world.units[unit].posY - (distY < 40 ? 20 : 40);
            } else {
                world.units[unit].moveTargetX = world.units[unit].posX;
                world.units[unit].moveTargetY = world.units[unit].posY + (distY < 40 ? 20 : 40);
            }
        }
    }

    /**
     * Kinds 16 and 21. facingSign 0 faces larger x; dy is hero y minus unit y and dx the distance
     * in front. Near window |dy| < 20, dx 0 to 100 rolls chanceNear for state 7; window -8 < dy <
     * 6, dx 48 to 120 rolls chanceMid for state 8. Both can pass, leaving state 8, and the result
     * is true if either did.
     */
    public boolean tryAttackFromSide(int unit) {
        boolean result = false;
        if (world.units[unit].facingSign() == 0) {
            if ((world.units[world.heroIndex].posY > world.units[unit].posY - 20) && (world.units[world.heroIndex].posY < world.units[unit].posY + 20)
                    && (world.units[world.heroIndex].posX > world.units[unit].posX) && (world.units[world.heroIndex].posX < world.units[unit].posX + 100)) {
                if (TextRenderer.nextRandom(100) < world.units[unit].chanceNear) {
                    result = true;
                    setActorState(unit, (byte) 7);
                }
            }
            if ((world.units[world.heroIndex].posY > world.units[unit].posY - 8) && (world.units[world.heroIndex].posY < world.units[unit].posY + 6)
                    && (world.units[world.heroIndex].posX > world.units[unit].posX + 48) && (world.units[world.heroIndex].posX < world.units[unit].posX + 120)) {
                if (TextRenderer.nextRandom(100) < world.units[unit].chanceMid) {
                    result = true;
                    setActorState(unit, (byte) 8);
                }
            }
        } else {
            if ((world.units[world.heroIndex].posY > world.units[unit].posY - 20) && (world.units[world.heroIndex].posY < world.units[unit].posY + 20)
                    && (world.units[world.heroIndex].posX < world.units[unit].posX) && (world.units[world.heroIndex].posX > world.units[unit].posX - 100)) {
                if (TextRenderer.nextRandom(100) < world.units[unit].chanceNear) {
                    result = true;
                    setActorState(unit, (byte) 7);
                }
            }
            if ((world.units[world.heroIndex].posY > world.units[unit].posY - 8) && (world.units[world.heroIndex].posY < world.units[unit].posY + 6)
                    && (world.units[world.heroIndex].posX < world.units[unit].posX - 48) && (world.units[world.heroIndex].posX > world.units[unit].posX - 120)) {
                if (TextRenderer.nextRandom(100) < world.units[unit].chanceMid) {
                    result = true;
                    setActorState(unit, (byte) 8);
                }
            }
        }
        return result;
    }

    /**
     * Kinds 17 and 22: inside -30 < dy < 28, state 7 needs -8 < dy < 6 and dx 48 to 200; state 8
     * needs dx 0 to 80 anywhere in the band. Bounds are strict and a later success overrides the
     * earlier state.
     */
    public boolean tryAttackNear(int unit) {
        boolean result = false;
        if ((world.units[world.heroIndex].posY > world.units[unit].posY - 30) && (world.units[world.heroIndex].posY < world.units[unit].posY + 28)) {
            if (world.units[unit].facingSign() == 0) {
                if ((world.units[world.heroIndex].posY > world.units[unit].posY - 8) && (world.units[world.heroIndex].posY < world.units[unit].posY + 6)
                        && (world.units[world.heroIndex].posX > world.units[unit].posX + 48) && (world.units[world.heroIndex].posX < world.units[unit].posX + 200)) {
                    if (TextRenderer.nextRandom(100) < world.units[unit].chanceNear) {
                        result = true;
                        setActorState(unit, (byte) 7);
                    }
                }
                if ((world.units[world.heroIndex].posX > world.units[unit].posX) && (world.units[world.heroIndex].posX < world.units[unit].posX + 80)) {
                    if (TextRenderer.nextRandom(100) < world.units[unit].chanceMid) {
                        result = true;
                        setActorState(unit, (byte) 8);
                    }
                }
            } else {
                if ((world.units[world.heroIndex].posY > world.units[unit].posY - 8) && (world.units[world.heroIndex].posY < world.units[unit].posY + 6)
                        && (world.units[world.heroIndex].posX < world.units[unit].posX - 48) && (world.units[world.heroIndex].posX > world.units[unit].posX - 200)) {
                    if (TextRenderer.nextRandom(100) < world.units[unit].chanceNear) {
                        result = true;
                        setActorState(unit, (byte) 7);
                    }
                }
                if ((world.units[world.heroIndex].posX < world.units[unit].posX) && (world.units[world.heroIndex].posX > world.units[unit].posX - 80)) {
                    if (TextRenderer.nextRandom(100) < world.units[unit].chanceMid) {
                        result = true;
                        setActorState(unit, (byte) 8);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Kinds 18 and 23: state 7 for |dy| < 20 and dx 64 to 210; state 8 for -8 < dy < 4 and dx 0 to
     * 90.
     */
    public boolean tryAttackVertical(int unit) {
        boolean result = false;
        if (world.units[unit].facingSign() == 0) {
            if ((world.units[world.heroIndex].posY > world.units[unit].posY - 20) && (world.units[world.heroIndex].posY < world.units[unit].posY + 20)
                    && (world.units[world.heroIndex].posX > world.units[unit].posX + 64) && (world.units[world.heroIndex].posX < world.units[unit].posX + 210)) {
                if (TextRenderer.nextRandom(100) < world.units[unit].chanceNear) {
                    result = true;
                    setActorState(unit, (byte) 7);
                }
            }
            if ((world.units[world.heroIndex].posY > world.units[unit].posY - 8) && (world.units[world.heroIndex].posY < world.units[unit].posY + 4)
                    && (world.units[world.heroIndex].posX > world.units[unit].posX) && (world.units[world.heroIndex].posX < world.units[unit].posX + 90)) {
                if (TextRenderer.nextRandom(100) < world.units[unit].chanceMid) {
                    result = true;
                    setActorState(unit, (byte) 8);
                }
            }
        } else {
            if ((world.units[world.heroIndex].posY > world.units[unit].posY - 20) && (world.units[world.heroIndex].posY < world.units[unit].posY + 20)
                    && (world.units[world.heroIndex].posX < world.units[unit].posX - 64) && (world.units[world.heroIndex].posX > world.units[unit].posX - 210)) {
                if (TextRenderer.nextRandom(100) < world.units[unit].chanceNear) {
                    result = true;
                    setActorState(unit, (byte) 7);
                }
            }
            if ((world.units[world.heroIndex].posY > world.units[unit].posY - 8) && (world.units[world.heroIndex].posY < world.units[unit].posY + 4)
                    && (world.units[world.heroIndex].posX < world.units[unit].posX) && (world.units[world.heroIndex].posX > world.units[unit].posX - 90)) {
                if (TextRenderer.nextRandom(100) < world.units[unit].chanceMid) {
                    result = true;
                    setActorState(unit, (byte) 8);
                }
            }
        }
        if ((world.units[world.heroIndex].posY > world.units[unit].posY - 8) && (world.units[world.heroIndex].posY < world.units[unit].posY + 4)) {
        }
        return result;
    }

    /**
     * Kinds 19 and 24: inside -30 < dy < 28, state 7 for dx 48 to 150; state 8 for -6 < dy < 4 and
     * dx 0 to 56.
     */
    public boolean tryAttackHorizontal(int unit) {
        boolean result = false;
        if ((world.units[world.heroIndex].posY > world.units[unit].posY - 30) && (world.units[world.heroIndex].posY < world.units[unit].posY + 28)) {
            if (world.units[unit].facingSign() == 0) {
                if ((world.units[world.heroIndex].posX > world.units[unit].posX + 48) && (world.units[world.heroIndex].posX < world.units[unit].posX + 150)) {
                    if (TextRenderer.nextRandom(100) < world.units[unit].chanceNear) {
                        result = true;
                        setActorState(unit, (byte) 7);
                    }
                }
                if ((world.units[world.heroIndex].posY > world.units[unit].posY - 6) && (world.units[world.heroIndex].posY < world.units[unit].posY + 4)
                        && (world.units[world.heroIndex].posX > world.units[unit].posX) && (world.units[world.heroIndex].posX < world.units[unit].posX + 56)) {
                    if (TextRenderer.nextRandom(100) < world.units[unit].chanceMid) {
                        result = true;
                        setActorState(unit, (byte) 8);
                    }
                }
            } else {
                if ((world.units[world.heroIndex].posX < world.units[unit].posX - 48) && (world.units[world.heroIndex].posX > world.units[unit].posX - 150)) {
                    if (TextRenderer.nextRandom(100) < world.units[unit].chanceNear) {
                        result = true;
                        setActorState(unit, (byte) 7);
                    }
                }
                if ((world.units[world.heroIndex].posY > world.units[unit].posY - 6) && (world.units[world.heroIndex].posY < world.units[unit].posY + 4)
                        && (world.units[world.heroIndex].posX < world.units[unit].posX) && (world.units[world.heroIndex].posX > world.units[unit].posX - 56)) {
                    if (TextRenderer.nextRandom(100) < world.units[unit].chanceMid) {
                        result = true;
                        setActorState(unit, (byte) 8);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Kinds 20 and 25: only inside -8 < dy < 4; state 7 when the hero is within 36 px on either
     * side, state 8 for dx 48 to 150 in front.
     */
    public boolean tryAttackClose(int unit) {
        boolean result = false;
        if ((world.units[world.heroIndex].posY > world.units[unit].posY - 8) && (world.units[world.heroIndex].posY < world.units[unit].posY + 4)) {
            if (world.units[unit].facingSign() == 0) {
                if ((world.units[world.heroIndex].posX > world.units[unit].posX - 36) && (world.units[world.heroIndex].posX < world.units[unit].posX + 36)) {
                    if (TextRenderer.nextRandom(100) < world.units[unit].chanceNear) {
                        result = true;
                        setActorState(unit, (byte) 7);
                    }
                }
                if ((world.units[world.heroIndex].posX > world.units[unit].posX + 48) && (world.units[world.heroIndex].posX < world.units[unit].posX + 150)) {
                    if (TextRenderer.nextRandom(100) < world.units[unit].chanceMid) {
                        result = true;
                        setActorState(unit, (byte) 8);
                    }
                }
            } else {
                if ((world.units[world.heroIndex].posX < world.units[unit].posX - -36) && (world.units[world.heroIndex].posX > world.units[unit].posX - 36)) {
                    if (TextRenderer.nextRandom(100) < world.units[unit].chanceNear) {
                        result = true;
                        setActorState(unit, (byte) 7);
                    }
                }
                if ((world.units[world.heroIndex].posX < world.units[unit].posX - 48) && (world.units[world.heroIndex].posX > world.units[unit].posX - 150)) {
                    if (TextRenderer.nextRandom(100) < world.units[unit].chanceMid) {
                        result = true;
                        setActorState(unit, (byte) 8);
                    }
                }
            }
        }
        return result;
    }


    public static Settings settings;






    public int[] attack;





    /**
     * Kind 26: inside -8 < dy < 4, state 7 for dx 20 to 130 and state 8 within 55 px on either
     * side.
     */
    public boolean tryAttack(int uid) {
        boolean res = false;

        if ((world.units[world.heroIndex].posY > world.units[uid].posY - 8)
            && (world.units[world.heroIndex].posY < world.units[uid].posY + 4)) {
            if (world.units[uid].facingSign() == 0) {
                if ((world.units[world.heroIndex].posX > world.units[uid].posX + 20)
                    && (world.units[world.heroIndex].posX < world.units[uid].posX + 130)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }

                if ((world.units[world.heroIndex].posX > world.units[uid].posX - 55)
                    && (world.units[world.heroIndex].posX < world.units[uid].posX + 55)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }
            } else {
                if ((world.units[world.heroIndex].posX < world.units[uid].posX - 20)
                    && (world.units[world.heroIndex].posX > world.units[uid].posX - 130)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }

                if ((world.units[world.heroIndex].posX < world.units[uid].posX - (-55))
                    && (world.units[world.heroIndex].posX > world.units[uid].posX - 55)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }
            }
        }

        return res;
    }

    /**
     * Kind 27: inside -10 < dy < 8, state 7 for dx 0 to 80; state 8 for -6 < dy < 4 and dx 80 to
     * 250.
     */
    public boolean tryRangedAttack(int uid) {
        boolean res = false;

        if (world.units[uid].facingSign() == 0) {
            if ((world.units[world.heroIndex].posY > world.units[uid].posY - 10)
                && (world.units[world.heroIndex].posY < world.units[uid].posY + 8)) {
                if (world.units[world.heroIndex].posX > world.units[uid].posX + 0) {
                    if ((world.units[world.heroIndex].posX < world.units[uid].posX + 80)
                        && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                        res = true;
                        setActorState(uid, (byte) 7);
                    }
                }

                if (world.units[world.heroIndex].posY > world.units[uid].posY - 6) {
                    if ((world.units[world.heroIndex].posY < world.units[uid].posY + 4)
                        && (world.units[world.heroIndex].posX > world.units[uid].posX + 80)
                        && (world.units[world.heroIndex].posX < world.units[uid].posX + 250)
                        && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                        res = true;
                        setActorState(uid, (byte) 8);
                    }
                }
            }
        } else {
            if ((world.units[world.heroIndex].posY > world.units[uid].posY - 10)
                && (world.units[world.heroIndex].posY < world.units[uid].posY + 8)) {
                if (world.units[world.heroIndex].posX < world.units[uid].posX - 0) {
                    if ((world.units[world.heroIndex].posX > world.units[uid].posX - 80)
                        && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                        res = true;
                        setActorState(uid, (byte) 7);
                    }
                }

                if (world.units[world.heroIndex].posY > world.units[uid].posY - 6) {
                    if ((world.units[world.heroIndex].posY < world.units[uid].posY + 4)
                        && (world.units[world.heroIndex].posX < world.units[uid].posX - 80)
                        && (world.units[world.heroIndex].posX > world.units[uid].posX - 250)
                        && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                        res = true;
                        setActorState(uid, (byte) 8);
                    }
                }
            }
        }

        return res;
    }

    /**
     * Kind 33: inside -8 < dy < 4, state 7 for dx 48 to 150, state 8 within 50 px on either side,
     * and state 9 with chanceFar for dx 70 to 240.
     */
    public boolean tryComboAttack(int uid) {
        boolean res = false;

        if ((world.units[world.heroIndex].posY > world.units[uid].posY - 8)
            && (world.units[world.heroIndex].posY < world.units[uid].posY + 4)) {
            if (world.units[uid].facingSign() == 0) {
                if ((world.units[world.heroIndex].posX > world.units[uid].posX + 48)
                    && (world.units[world.heroIndex].posX < world.units[uid].posX + 150)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }

                if ((world.units[world.heroIndex].posX > world.units[uid].posX - 50)
                    && (world.units[world.heroIndex].posX < world.units[uid].posX + 50)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }

                if ((world.units[world.heroIndex].posX > world.units[uid].posX + 70)
                    && (world.units[world.heroIndex].posX < world.units[uid].posX + 240)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceFar)) {
                    res = true;
                    setActorState(uid, (byte) 9);
                }
            } else {
                if ((world.units[world.heroIndex].posX < world.units[uid].posX - 48)
                    && (world.units[world.heroIndex].posX > world.units[uid].posX - 150)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }

                if ((world.units[world.heroIndex].posX < world.units[uid].posX - (-50))
                    && (world.units[world.heroIndex].posX > world.units[uid].posX - 50)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }

                if ((world.units[world.heroIndex].posX < world.units[uid].posX - 70)
                    && (world.units[world.heroIndex].posX > world.units[uid].posX - 240)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceFar)) {
                    res = true;
                    setActorState(uid, (byte) 9);
                }
            }
        }

        return res;
    }

    /**
     * Kind 34: like kind 33, except the state-7 window is dx 0 to 60.
     */
    public boolean tryAreaAttack(int uid) {
        boolean res = false;

        if ((world.units[world.heroIndex].posY > world.units[uid].posY - 8)
            && (world.units[world.heroIndex].posY < world.units[uid].posY + 4)) {
            if (world.units[uid].facingSign() == 0) {
                if ((world.units[world.heroIndex].posX > world.units[uid].posX + 0)
                    && (world.units[world.heroIndex].posX < world.units[uid].posX + 60)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }

                if ((world.units[world.heroIndex].posX > world.units[uid].posX - 50)
                    && (world.units[world.heroIndex].posX < world.units[uid].posX + 50)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }

                if ((world.units[world.heroIndex].posX > world.units[uid].posX + 70)
                    && (world.units[world.heroIndex].posX < world.units[uid].posX + 240)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceFar)) {
                    res = true;
                    setActorState(uid, (byte) 9);
                }
            } else {
                if ((world.units[world.heroIndex].posX < world.units[uid].posX - 0)
                    && (world.units[world.heroIndex].posX > world.units[uid].posX - 60)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }

                if ((world.units[world.heroIndex].posX < world.units[uid].posX - (-50))
                    && (world.units[world.heroIndex].posX > world.units[uid].posX - 50)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }

                if ((world.units[world.heroIndex].posX < world.units[uid].posX - 70)
                    && (world.units[world.heroIndex].posX > world.units[uid].posX - 240)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceFar)) {
                    res = true;
                    setActorState(uid, (byte) 9);
                }
            }
        }

        return res;
    }

    /**
     * Kind 28: state 7 for |dy| < 15 and dx 0 to 80; state 8 for |dy| < 50 and dx 64 to 250. State
     * 9 also needs low health: below 400 while facing larger x, below half of maxHp otherwise.
     */
    public boolean tryChargeAttack(int uid) {
        boolean res = false;

        if (world.units[uid].facingSign() == 0) {
            if ((world.units[world.heroIndex].posY > world.units[uid].posY - 15)
                && (world.units[world.heroIndex].posY < world.units[uid].posY + 15)) {
                if ((world.units[world.heroIndex].posX > world.units[uid].posX + 0)
                    && (world.units[world.heroIndex].posX < world.units[uid].posX + 80)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }
            }

            if ((world.units[world.heroIndex].posY > world.units[uid].posY - 50)
                && (world.units[world.heroIndex].posY < world.units[uid].posY + 50)) {
                if ((world.units[world.heroIndex].posX > world.units[uid].posX + 64)
                    && (world.units[world.heroIndex].posX < world.units[uid].posX + 250)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }
            }

            // Each far attack lowers its own chance, down to a floor of 10.
            if ((world.units[uid].hp < 400) && ((world.units[world.heroIndex].posX > world.units[uid].posX + 80)
                || (Math.abs(world.units[world.heroIndex].posY - world.units[uid].posY) > 50))
                && (TextRenderer.nextRandom(100) < world.units[uid].chanceFar)) {
                world.units[uid].chanceFar -= 10;

                if (world.units[uid].chanceFar < 10) {
                    world.units[uid].chanceFar = 10;
                }

                res = true;
                setActorState(uid, (byte) 9);
            }
        } else {
            if ((world.units[world.heroIndex].posY > world.units[uid].posY - 15)
                && (world.units[world.heroIndex].posY < world.units[uid].posY + 15)) {
                if ((world.units[world.heroIndex].posX < world.units[uid].posX - 0)
                    && (world.units[world.heroIndex].posX > world.units[uid].posX - 80)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }
            }

            if ((world.units[world.heroIndex].posY > world.units[uid].posY - 50)
                && (world.units[world.heroIndex].posY < world.units[uid].posY + 50)) {
                if ((world.units[world.heroIndex].posX < world.units[uid].posX - 64)
                    && (world.units[world.heroIndex].posX > world.units[uid].posX - 250)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }
            }

            if ((world.units[uid].hp < world.units[uid].maxHp / 2) && ((world.units[world.heroIndex].posX > world.units[uid].posX - 80)
                || (Math.abs(world.units[world.heroIndex].posY - world.units[uid].posY) > 50))
                && (TextRenderer.nextRandom(100) < world.units[uid].chanceFar)) {
                world.units[uid].chanceFar -= 10;

                if (world.units[uid].chanceFar < 10) {
                    world.units[uid].chanceFar = 10;
                }

                res = true;
                setActorState(uid, (byte) 9);
            }
        }

        return res;
    }

    /**
     * Kind 29: state 7 for |dy| < 60 and dx 0 to 200; state 8 for |dy| < 15 and dx 40 to 250.
     */
    public boolean tryMeleeAttack(int uid) {
        boolean res = false;

        if (world.units[uid].facingSign() == 0) {
            if ((world.units[world.heroIndex].posY > world.units[uid].posY - 60)
                && (world.units[world.heroIndex].posY < world.units[uid].posY + 60)) {
                if ((world.units[world.heroIndex].posX > world.units[uid].posX + 0)
                    && (world.units[world.heroIndex].posX < world.units[uid].posX + 200)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }
            }

            if ((world.units[world.heroIndex].posY > world.units[uid].posY - 15)
                && (world.units[world.heroIndex].posY < world.units[uid].posY + 15)) {
                if ((world.units[world.heroIndex].posX > world.units[uid].posX + 40)
                    && (world.units[world.heroIndex].posX < world.units[uid].posX + 250)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }
            }
        } else {
            if ((world.units[world.heroIndex].posY > world.units[uid].posY - 60)
                && (world.units[world.heroIndex].posY < world.units[uid].posY + 60)) {
                if ((world.units[world.heroIndex].posX < world.units[uid].posX - 0)
                    && (world.units[world.heroIndex].posX > world.units[uid].posX - 200)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }
            }

            if ((world.units[world.heroIndex].posY > world.units[uid].posY - 15)
                && (world.units[world.heroIndex].posY < world.units[uid].posY + 15)) {
                if ((world.units[world.heroIndex].posX < world.units[uid].posX - 40)
                    && (world.units[world.heroIndex].posX > world.units[uid].posX - 250)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }
            }
        }

        return res;
    }

    /**
     * Kind 30: state 7 for |dy| < 30 and dx 20 to 120; state 8 for |dy| < 15 and dx 40 to 200.
     */
    public boolean tryLungeAttack(int uid) {
        boolean res = false;

        if (world.units[uid].facingSign() == 0) {
            if ((world.units[world.heroIndex].posY > world.units[uid].posY - 30)
                && (world.units[world.heroIndex].posY < world.units[uid].posY + 30)) {
                if ((world.units[world.heroIndex].posX > world.units[uid].posX + 20)
                    && (world.units[world.heroIndex].posX < world.units[uid].posX + 120)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }
            }

            if ((world.units[world.heroIndex].posY > world.units[uid].posY - 15)
                && (world.units[world.heroIndex].posY < world.units[uid].posY + 15)) {
                if ((world.units[world.heroIndex].posX > world.units[uid].posX + 40)
                    && (world.units[world.heroIndex].posX < world.units[uid].posX + 200)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }
            }
        } else {
            if ((world.units[world.heroIndex].posY > world.units[uid].posY - 30)
                && (world.units[world.heroIndex].posY < world.units[uid].posY + 30)) {
                if ((world.units[world.heroIndex].posX < world.units[uid].posX - 20)
                    && (world.units[world.heroIndex].posX > world.units[uid].posX - 120)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }
            }

            if ((world.units[world.heroIndex].posY > world.units[uid].posY - 15)
                && (world.units[world.heroIndex].posY < world.units[uid].posY + 15)) {
                if ((world.units[world.heroIndex].posX < world.units[uid].posX - 40)
                    && (world.units[world.heroIndex].posX > world.units[uid].posX - 200)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }
            }
        }

        return res;
    }

    /**
     * Kind 32: inside |dy| < 20, state 7 for dx 0 to 56, state 8 for dx 0 to 62 and state 9 for dx
     * 12 to 121. The windows overlap, so the last passing roll decides the state.
     */
    public boolean trySweepAttack(int uid) {
        boolean res = false;

        if ((world.units[world.heroIndex].posY > world.units[uid].posY - 20)
            && (world.units[world.heroIndex].posY < world.units[uid].posY + 20)) {
            if (world.units[uid].facingSign() == 0) {
                if ((world.units[world.heroIndex].posX > world.units[uid].posX + 0)
                    && (world.units[world.heroIndex].posX < world.units[uid].posX + 56)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }

                if ((world.units[world.heroIndex].posX > world.units[uid].posX + 0)
                    && (world.units[world.heroIndex].posX < world.units[uid].posX + 62)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }

                if ((world.units[world.heroIndex].posX > world.units[uid].posX + 12)
                    && (world.units[world.heroIndex].posX < world.units[uid].posX + 121)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceFar)) {
                    res = true;
                    setActorState(uid, (byte) 9);
                }
            } else {
                if ((world.units[world.heroIndex].posX < world.units[uid].posX - 0)
                    && (world.units[world.heroIndex].posX > world.units[uid].posX - 56)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }

                if ((world.units[world.heroIndex].posX < world.units[uid].posX - 0)
                    && (world.units[world.heroIndex].posX > world.units[uid].posX - 62)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }

                if ((world.units[world.heroIndex].posX < world.units[uid].posX - 12)
                    && (world.units[world.heroIndex].posX > world.units[uid].posX - 121)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceFar)) {
                    res = true;
                    setActorState(uid, (byte) 9);
                }
            }
        }

        return res;
    }

    /**
     * Kind 31: inside |dy| < 20, state 7 for dx 0 to 60 and state 8 for dx 0 to 200; state 9 for
     * |dy| < 50 and dx 60 to 120.
     */
    public boolean tryBurstAttack(int uid) {
        boolean res = false;

        if (world.units[uid].facingSign() == 0) {
            if ((world.units[world.heroIndex].posY > world.units[uid].posY - 20)
                && (world.units[world.heroIndex].posY < world.units[uid].posY + 20)) {
                if ((world.units[world.heroIndex].posX > world.units[uid].posX + 0)
                    && (world.units[world.heroIndex].posX < world.units[uid].posX + 60)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }

                if ((world.units[world.heroIndex].posX > world.units[uid].posX + 0)
                    && (world.units[world.heroIndex].posX < world.units[uid].posX + 200)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }
            }

            if ((world.units[world.heroIndex].posY > world.units[uid].posY - 50)
                && (world.units[world.heroIndex].posY < world.units[uid].posY + 50)) {
                if ((world.units[world.heroIndex].posX > world.units[uid].posX + 60)
                    && (world.units[world.heroIndex].posX < world.units[uid].posX + 120)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceFar)) {
                    res = true;
                    setActorState(uid, (byte) 9);
                }
            }
        } else {
            if ((world.units[world.heroIndex].posY > world.units[uid].posY - 20)
                && (world.units[world.heroIndex].posY < world.units[uid].posY + 20)) {
                if ((world.units[world.heroIndex].posX < world.units[uid].posX - 0)
                    && (world.units[world.heroIndex].posX > world.units[uid].posX - 60)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceNear)) {
                    res = true;
                    setActorState(uid, (byte) 7);
                }

                if ((world.units[world.heroIndex].posX < world.units[uid].posX - 0)
                    && (world.units[world.heroIndex].posX > world.units[uid].posX - 200)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceMid)) {
                    res = true;
                    setActorState(uid, (byte) 8);
                }
            }

            if ((world.units[world.heroIndex].posY > world.units[uid].posY - 50)
                && (world.units[world.heroIndex].posY < world.units[uid].posY + 50)) {
                if ((world.units[world.heroIndex].posX < world.units[uid].posX - 60)
                    && (world.units[world.heroIndex].posX > world.units[uid].posX - 120)
                    && (TextRenderer.nextRandom(100) < world.units[uid].chanceFar)) {
                    res = true;
                    setActorState(uid, (byte) 9);
                }
            }
        }

        return res;
    }

    /**
     * Kind 39: parks in state 1, crosses the screen in state 3, then parks again.
     */
    public void patrol(int uid) {

        if (world.units[uid].state == 1) {
            // While parked the unit follows 50 px right of the hero.
            world.units[uid].posX = world.units[world.heroIndex].posX + 50;

            // When subState is 0 the unit enters 30 px past the camera edge on the side it walks
            // from and starts walking.
            if (world.units[uid].subState == 0) {
                if (world.units[uid].facing == 1) {
                    world.units[uid].posX = world.camera.x - 30;
                } else {
                    world.units[uid].posX = world.camera.x + 240 + 30;
                }

                setActorState(uid, (byte) 3);
            }
        } else {
            boolean res = false;

            // Walk off-screen, then reset next to the hero.
            if (world.units[uid].facing == 1) {
                if (world.units[uid].posX > world.camera.x + 240 + 30) {
                    res = true;
                } else {
                    world.units[uid].posX += world.units[uid].speed;
                }
            } else if (world.units[uid].posX < world.camera.x - 30) {
                res = true;
            } else {
                world.units[uid].posX -= world.units[uid].speed;
            }

            // Once past the far edge it parks again and reloads subState from restSubState.
            if (res) {
                setActorState(uid, (byte) 1);
                world.units[uid].posX = world.units[world.heroIndex].posX + 50;
                world.units[uid].subState = world.units[uid].restSubState;
            }
        }
    }

    /**
     * Kind 40 cycles: parked (1), appear (8), drop (7), act (4), then parked again.
     */
    public void updateSummonSequence(int uid) {
        if (world.units[uid].state == 1) {
            if (world.units[uid].subState == 0) {
                // Appears at a random spot within 25 px horizontally and 20 px vertically of the
                // hero.
                world.units[uid].posX = world.units[world.heroIndex].posX + TextRenderer.nextRandom(50) - 25;
                world.units[uid].posY = world.units[world.heroIndex].posY + TextRenderer.nextRandom(40) - 20;
                world.units[uid].setAction(2);
                world.units[uid].state = 8;
                world.units[uid].subState = world.units[uid].restSubState;
            } else if (world.units[uid].linkTarget == -1) {
                world.units[uid].state = 0;
            }
        } else if (world.units[uid].state == 8) {
            if (world.units[uid].frame >= world.units[uid].frameCount - 1) {
                world.units[uid].setAction(1);
                // offsetY starts at posY + 60 and shrinks by speed each update to 0; then the unit
                // plays action 5 in state 4.
                world.units[uid].offsetY = world.units[uid].posY + 60;
                world.units[uid].state = 7;
            }
        } else if (world.units[uid].state == 7) {
            if (world.units[uid].offsetY > 0) {
                world.units[uid].offsetY -= world.units[uid].speed;

                if (world.units[uid].offsetY < 0) {
                    world.units[uid].offsetY = 0;
                }
            } else {
                world.units[uid].setAction(5);
                world.units[uid].state = 4;
            }
        } else if (world.units[uid].frame >= world.units[uid].frameCount - 1) {

            // When that action ends, the unit parks 30 px right of and below the hero.
            setActorState(uid, (byte) 1);
            world.units[uid].posX = world.units[world.heroIndex].posX + 30;
            world.units[uid].posY = world.units[world.heroIndex].posY + 30;
        }
    }

    /**
     * For kind 51, outside state 4: when subState reaches 0 it enters state 4 and reloads
     * subState.
     */
    public void emitBurstEffects(int uid) {
        if (world.units[uid].state == 4) {
            if (world.units[uid].unitType == 8) {
                // One shot in each of the four directions.
                fireBullet(uid, (short) 71, world.units[uid].posX, world.units[uid].posY, (byte) world.units[uid].element, 1);
                fireBullet(uid, (short) 71, world.units[uid].posX, world.units[uid].posY, (byte) world.units[uid].element, 3);
                fireBullet(uid, (short) 71, world.units[uid].posX, world.units[uid].posY, (byte) world.units[uid].element, 2);
                fireBullet(uid, (short) 71, world.units[uid].posX, world.units[uid].posY, (byte) world.units[uid].element, 0);
            }
        } else if (world.units[uid].subState == 0) {
            setActorState(uid, (byte) 4);
            world.units[uid].subState = world.units[uid].restSubState;
        }
    }

    /**
     * For kinds 52 and 53: the same timed entry into state 4.
     */
    public void playIdleAnimation(int uid) {

        if (world.units[uid].subState == 0) {
            setActorState(uid, (byte) 4);
            world.units[uid].subState = world.units[uid].restSubState;
        }
    }

    public void updatePhase() {

        // Counts a phase pause down toward 0.
        if (cooldown > 0) {
            cooldown -= 1;

            if (cooldown == 0) {
                if (bgMode == 2) {
                } else {
                    if (bgMode != 1) {
                        return;
                    }
                }
            }
        } else {
            // Once no living team-2 unit is left, move on to the next phase.
            if (((flags & 2) == 2) && (bgMode == 0)) {
                boolean res = true;
                int i;

                for (i = world.unitCount - 1; i >= 0; i--) {
                    if ((world.units[i].team == 2) && (world.units[i].state != 0)) {
                        res = false;
                        break;
                    }
                }

                if (res) {
                    if (!StageScript.isLocked()) {
                        cooldown = 14;
                        menuIndex = 0;
                    }

                    // bgMode is set even when StageScript.isLocked() is true, leaving cooldown and
                    // menuIndex unchanged. The check still does not repeat, since it needs bgMode
                    // 0.
                    bgMode = 1;
                }
            }
        }
    }

    /**
     * Respawns and body collisions pause while a flash (fadeFrame ≥ 0) runs; unit actions always
     * run.
     */
    public void update() {
        if (fadeFrame < 0) {
            tickRespawns();
        }

        updateActions();

        if (fadeFrame < 0) {
            resolveCollisions();
        }
    }
    /**
     * spawnWave keeps the remaining type-A and type-B spawn counts in slots 0 and 1.
     */
    public static int prevKeyState = -1;
    public static int keyState = -1;

    /**
     * At level 11: total = 6 + 44/3 = 20, spawnsLeft[1] = min(1 + 22/3, 20) = 8 and
     * spawnsLeft[0] = 12. groupCount is 4 + 2 = 6, typeBCount is 6*8/20 = 2 and typeACount is 4.
     * The extra C unit applies, and spawnsLeft ends at 8 and 6.
     */
    public void spawnWave() {
        int total = 6 + 4 * waveLevel / 3;
        int extraCount = 0;
        boolean newWave = spawnsLeft[0] <= 0 && spawnsLeft[1] <= 0;
        if (newWave) {
            spawnsLeft[1] = (byte) Math.min(1 + 2 * waveLevel / 3, total);
            spawnsLeft[0] = (byte) (total - spawnsLeft[1]);
        }
        // Group size is 4 plus one per 5 rounds, capped at 10.
        int groupCount = 4 + waveLevel / 5;
        if (groupCount > 10) {
            groupCount = 10;
        }
        // The type-B share follows the round's B share; integer division can give 0, so each type
        // still left gets at least one, and neither may exceed what is left.
        int typeBCount = groupCount * spawnsLeft[1] / total;
        int typeACount = groupCount - typeBCount;
        if (typeBCount == 0 && spawnsLeft[1] > 0) {
            typeBCount = 1;
        }
        if (typeACount == 0 && spawnsLeft[0] > 0) {
            typeACount = 1;
        }
        typeBCount = Math.min(typeBCount, spawnsLeft[1]);
        typeACount = Math.min(typeACount, spawnsLeft[0]);
        if (newWave && waveLevel > 1) {
            // Levels 11, 21, 31 and so on add one type-C unit.
            extraCount = (waveLevel - 1) % 10 == 0 ? 1 : 0;
        }
        // What stays in spawnsLeft[0] and spawnsLeft[1] is the count still left to spawn after
        // this wave.
        spawnsLeft[1] -= typeBCount;
        spawnsLeft[0] -= typeACount;
        // Wave units come from the bullet pool through fireBullet with shooter -1.
        for (int index = 0; index < typeACount; ++index) {
            int roll = TextRenderer.nextRandom(100);
            // waveTypeCountA, waveTypeCountB and waveTypeCountC are the random bounds used to index
            // waveTypesA, waveTypesB and waveTypesC. Units start 40 px left of camera.x facing 1, or
            // at camera.x + 280 facing 3.
            fireBullet(-1, waveTypesA[TextRenderer.nextRandom(waveTypeCountA)], roll < 50 ? world.camera.x - 40 : world.camera.x + 240 + 40, elapsedTime + TextRenderer.nextRandom(100), (byte) 0, roll < 50 ? 1 : 3);
        }
        for (int index = 0; index < typeBCount; ++index) {
            int roll = TextRenderer.nextRandom(100);
            fireBullet(-1, waveTypesB[TextRenderer.nextRandom(waveTypeCountB)], roll < 50 ? world.camera.x - 40 : world.camera.x + 240 + 40, elapsedTime + TextRenderer.nextRandom(100), (byte) 0, roll < 50 ? 1 : 3);
        }
        for (int index = 0; index < extraCount; ++index) {
            int roll = TextRenderer.nextRandom(100);
            fireBullet(-1, waveTypesC[TextRenderer.nextRandom(waveTypeCountC)], roll < 50 ? world.camera.x - 40 : world.camera.x + 240 + 40, elapsedTime + TextRenderer.nextRandom(100), (byte) 0, roll < 50 ? 1 : 3);
        }
    }

    public void tickRespawns() {
        // No respawns while pauseTimer is above 0.
        if (pauseTimer > 0) {
            return;
        }
        for (int order = actorCount - 1; order >= 0; --order) {
            // Skipped in phase mode (flag bit 2), for camps 6 and 7, and for units without a
            // running timer.
            if ((flags & 2) == 2 || world.units[actorOrder[order]].camp == 6 || world.units[actorOrder[order]].camp == 7 || world.units[actorOrder[order]].respawnTimer <= 0) {
                continue;
            }
            Monster unit = world.units[actorOrder[order]];
            // Only the decrement that reaches exactly 0 respawns the unit.
            if (--unit.respawnTimer != 0) {
                continue;
            }
            world.units[actorOrder[order]].posY = elapsedTime + TextRenderer.nextRandom(100);
            // Respawn at full health, then in the unit's spawnState.
            world.units[actorOrder[order]].hp = world.units[actorOrder[order]].maxHp;
            // respawn just outside the left or right edge of the camera
            if (TextRenderer.nextRandom(100) < 50) {
                world.units[actorOrder[order]].posX = world.camera.x - 40;
                world.units[actorOrder[order]].facing = 1;
            } else {
                world.units[actorOrder[order]].posX = world.camera.x + 240 + 40;
                world.units[actorOrder[order]].facing = 3;
            }
            setActorState(actorOrder[order], world.units[actorOrder[order]].spawnState);
        }
    }

    public void updateActions() {
        // Runs each listed unit's behaviour by kind; the hero only gets updateShooters. Units in
        // state 0, and all non-hero units during a flash, are skipped.
        for (int order = actorCount - 1; order >= 0; --order) {
            int unit = actorOrder[order];
            if (unit != world.heroIndex) {
                if (world.units[unit].state != 0 && fadeFrame < 0) {
                    // A downed enemy of kinds 6 to 35 whose stage is 1 drops pickup kind 47 when
                    // hits is 2 or more, else 46, and hits becomes 1.
                    if (world.units[unit].state == 6) {
                        if (world.units[unit].unitType >= 6 && world.units[unit].unitType <= 35 && world.units[unit].stage == 1) {
                            if (world.units[unit].hits >= 2) {
                                fireBullet(unit, (short) 47, world.units[unit].posX, world.units[unit].posY, (byte) 0, 0);
                                world.units[unit].hits = 1;
                            } else {
                                fireBullet(unit, (short) 46, world.units[unit].posX, world.units[unit].posY, (byte) 0, 0);
                                world.units[unit].hits = 1;
                            }
                        }
                    } else {
                        // Projectiles 71 to 83 except 81 move on; one that stops is removed.
                        if (world.units[unit].unitType >= 71 && world.units[unit].unitType <= 83 && world.units[unit].unitType != 81) {
                            if (!advanceUnit(unit)) {
                                world.units[unit].state = 0;
                            }
                        } else if (world.units[unit].unitType >= 6 && world.units[unit].unitType <= 15) {
                            // Kinds 6 to 15 only melee, 16 to 25 also use their pattern, and 26 to
                            // 35 use a tighter band with lowAggro.
                            updateEntity(unit, false, 6, 4, false);
                        } else if (world.units[unit].unitType >= 16 && world.units[unit].unitType <= 25) {
                            updateEntity(unit, true, 6, 4, false);
                        } else if (world.units[unit].unitType >= 26 && world.units[unit].unitType <= 35) {
                            updateEntity(unit, true, 4, 4, true);
                        } else if (world.units[unit].unitType == 39) {
                            patrol(unit);
                        } else if (world.units[unit].unitType == 40) {
                            updateSummonSequence(unit);
                        } else if (world.units[unit].unitType == 51) {
                            emitBurstEffects(unit);
                        } else if (world.units[unit].unitType == 52 || world.units[unit].unitType == 53) {
                            playIdleAnimation(unit);
                        } else if (world.units[unit].unitType == 46 || world.units[unit].unitType == 47) {
                            // Kinds 46 and 47 fly toward the hero at speed 8.
                            moveUnit(unit, world.units[world.heroIndex].posX, world.units[world.heroIndex].posY, 8, false);
                        }
                        updateShooters(unit);
                    }
                }
            } else {
                updateShooters(unit);
            }
        }
    }

    public void updateAttacks() {
        // Battle-mode counterpart of updateActions: downed units with hits of 2 or more, or kind
        // 26 and up, drop kind 47 at stage 1, and pickups that reach the hero vanish with effect
        // 7.
        for (int order = actorCount - 1; order >= 0; --order) {
            int unit = actorOrder[order];
            if (world.units[unit].state != 0) {
                if (world.units[unit].state == 6) {
                    if ((world.units[unit].hits >= 2 || world.units[unit].unitType >= 26) && world.units[unit].stage == 1) {
                        fireBullet(unit, (short) 47, world.units[unit].posX, world.units[unit].posY, (byte) 0, 0);
                        world.units[unit].hits = 1;
                    }
                } else {
                    if ((world.units[unit].unitType == 46 || world.units[unit].unitType == 47) && !moveUnit(unit, world.units[world.heroIndex].posX, world.units[world.heroIndex].posY, 8, false)) {
                        world.units[unit].state = 0;
                        spawnPickupEffect(unit, 7);
                    }
                    updateShooters(unit);
                }
            }
        }
    }

    public void updateShooters(int unitIndex) {
        // codes from 7000 to 8400 fire a projectile of type code / 100
        if (world.units[unitIndex].state == 7) {
            if (world.units[unitIndex].attack >= 7000 && world.units[unitIndex].attack <= 8400) {
                // Example: attack 7300, armor 2, range 8 and attackVariant 3 fire kind 73 on
                // frames 2, 5 and 8, with damage from attackPower.
                if (world.units[unitIndex].frame >= world.units[unitIndex].armor && world.units[unitIndex].frame <= world.units[unitIndex].range && (world.units[unitIndex].frame - world.units[unitIndex].armor) % world.units[unitIndex].attackVariant == 0) {
                    fireBullet(unitIndex, (short) (world.units[unitIndex].attack / 100), world.units[unitIndex].posX, world.units[unitIndex].posY, world.units[unitIndex].attackPower, world.units[unitIndex].facingSign() * 2 + 1);
                    spawnPickupEffect(unitIndex, 5 + world.units[unitIndex].facingSign());
                }
            } else if (world.units[unitIndex].attackPower > 0) {
                // A positive attackPower without a shot code pushes the unit forward that many
                // pixels per frame in the window: facingSign 0 gives posX + power.
                if (world.units[unitIndex].frame >= world.units[unitIndex].armor && world.units[unitIndex].frame <= world.units[unitIndex].range) {
                    moveUnit(unitIndex, world.units[unitIndex].posX - ((world.units[unitIndex].facingSign() << 1) - 1) * world.units[unitIndex].attackPower, world.units[unitIndex].posY, world.units[unitIndex].attackPower, false);
                    if (world.units[unitIndex].attackPower > 1 && world.units[unitIndex].frame == world.units[unitIndex].armor) {
                        spawnPickupEffect(unitIndex, 5 + world.units[unitIndex].facingSign());
                    }
                }
            } else if (world.units[unitIndex].attackPower < 0 && world.units[unitIndex].frame >= world.units[unitIndex].armor && world.units[unitIndex].frame <= world.units[unitIndex].range) {
                // A negative one moves the unit at speed 500 to 20 px past the hero on its facing
                // side, then turns it around to face the hero.
                moveUnit(unitIndex, world.units[world.heroIndex].posX - ((world.units[unitIndex].facingSign() << 1) - 1) * 20, world.units[world.heroIndex].posY, 500, false);
                if (world.units[unitIndex].facingSign() == 0) {
                    world.units[unitIndex].facing = 3;
                } else {
                    world.units[unitIndex].facing = 1;
                }
            }
        } else if (world.units[unitIndex].state == 8) {
            // State 8 repeats these rules with attackRange, accuracy, evasion, dodgeVariant and
            // dodge.
            if (world.units[unitIndex].attackRange >= 7000 && world.units[unitIndex].attackRange <= 8400) {
                if (world.units[unitIndex].frame >= world.units[unitIndex].accuracy && world.units[unitIndex].frame <= world.units[unitIndex].evasion && (world.units[unitIndex].frame - world.units[unitIndex].accuracy) % world.units[unitIndex].dodgeVariant == 0) {
                    fireBullet(unitIndex, (short) (world.units[unitIndex].attackRange / 100), world.units[unitIndex].posX, world.units[unitIndex].posY, world.units[unitIndex].dodge, world.units[unitIndex].facingSign() * 2 + 1);
                    spawnPickupEffect(unitIndex, 5 + world.units[unitIndex].facingSign());
                }
            } else if (world.units[unitIndex].dodge > 0) {
                if (world.units[unitIndex].frame >= world.units[unitIndex].accuracy && world.units[unitIndex].frame <= world.units[unitIndex].evasion) {
                    moveUnit(unitIndex, world.units[unitIndex].posX - ((world.units[unitIndex].facingSign() << 1) - 1) * world.units[unitIndex].dodge, world.units[unitIndex].posY, world.units[unitIndex].dodge, false);
                    if (world.units[unitIndex].dodge > 1 && world.units[unitIndex].frame == world.units[unitIndex].accuracy) {
                        spawnPickupEffect(unitIndex, 5 + world.units[unitIndex].facingSign());
                    }
                }
            } else if (world.units[unitIndex].dodge < 0 && world.units[unitIndex].frame >= world.units[unitIndex].accuracy && world.units[unitIndex].frame <= world.units[unitIndex].evasion) {
                moveUnit(unitIndex, world.units[world.heroIndex].posX - ((world.units[unitIndex].facingSign() << 1) - 1) * 20, world.units[world.heroIndex].posY, 500, false);
                if (world.units[unitIndex].facingSign() == 0) {
                    world.units[unitIndex].facing = 3;
                } else {
                    world.units[unitIndex].facing = 1;
                }
            }
        } else if (world.units[unitIndex].state == 9) {
            // State 9 repeats them with price, ammo, maxAmmo, ammoVariant and regen.
            if (world.units[unitIndex].price >= 7000 && world.units[unitIndex].price <= 8400) {
                if (world.units[unitIndex].frame >= world.units[unitIndex].ammo && world.units[unitIndex].frame <= world.units[unitIndex].maxAmmo && (world.units[unitIndex].frame - world.units[unitIndex].ammo) % world.units[unitIndex].ammoVariant == 0) {
                    fireBullet(unitIndex, (short) (world.units[unitIndex].price / 100), world.units[unitIndex].posX, world.units[unitIndex].posY, world.units[unitIndex].regen, world.units[unitIndex].facingSign() * 2 + 1);
                    spawnPickupEffect(unitIndex, 5 + world.units[unitIndex].facingSign());
                }
            } else if (world.units[unitIndex].price < 0) {
                // a negative code heals the unit
                if (world.units[unitIndex].frame >= world.units[unitIndex].ammo && world.units[unitIndex].frame <= world.units[unitIndex].maxAmmo) {
                    // Subtracting price × 3 adds health: price -5 heals 15 per frame in the
                    // window, up to maxHp, and shows on the HUD.
                    world.units[unitIndex].hp -= world.units[unitIndex].price * 3;
                    hudTarget = (short) unitIndex;
                    targetResidual = 0;
                    hudTargetTimer = 30;
                    if (world.units[unitIndex].hp > world.units[unitIndex].maxHp) {
                        world.units[unitIndex].hp = world.units[unitIndex].maxHp;
                    }
                }
            } else if (world.units[unitIndex].regen > 0) {
                if (world.units[unitIndex].frame >= world.units[unitIndex].ammo && world.units[unitIndex].frame <= world.units[unitIndex].maxAmmo) {
                    moveUnit(unitIndex, world.units[unitIndex].posX - ((world.units[unitIndex].facingSign() << 1) - 1) * world.units[unitIndex].regen, world.units[unitIndex].posY, world.units[unitIndex].regen, false);
                    if (world.units[unitIndex].regen > 1 && world.units[unitIndex].frame == world.units[unitIndex].ammo) {
                        spawnPickupEffect(unitIndex, 5 + world.units[unitIndex].facingSign());
                    }
                }
            } else if (world.units[unitIndex].regen < 0 && world.units[unitIndex].frame >= world.units[unitIndex].ammo && world.units[unitIndex].frame <= world.units[unitIndex].maxAmmo) {
                moveUnit(unitIndex, world.units[world.heroIndex].posX - ((world.units[unitIndex].facingSign() << 1) - 1) * 20, world.units[world.heroIndex].posY, 500, false);
                if (world.units[unitIndex].facingSign() == 0) {
                    world.units[unitIndex].facing = 3;
                } else {
                    world.units[unitIndex].facing = 1;
                }
            }
        }
    }

    public void resolveCollisions() {
        for (int order = actorCount - 1; order >= 0; --order) {
            int unit = actorOrder[order];
            // Units in state 0 or 6 take no part.
            if (world.units[unit].state == 0 || world.units[unit].state == 6) {
                continue;
            }
            // Only places below order are visited, so each unordered pair is resolved once per
            // call. Pairs with higher places were handled when those units were the outer one.
            for (int otherOrder = order - 1; otherOrder >= 0; --otherOrder) {
                int other = actorOrder[otherOrder];
                if (world.units[other].state == 0 || world.units[other].state == 6) {
                    continue;
                }
                // relationBetween decides who leads: positive passes (unit, other), negative swaps
                // them, 0 skips the pair.
                byte relation = relationBetween(world.units[unit].camp, world.units[other].camp);
                if (relation > 0) {
                    resolvePair(unit, other);
                }
                if (relation < 0) {
                    resolvePair(other, unit);
                }
            }
            // Settle this unit's trigger only after the inner loop. Because the loops run from
            // high index to low, every pair that includes this unit has already gone through
            // resolvePair by now. A state of 4 (overlapped this frame) goes back to 2 (held). A
            // state of 5 (just separated) goes back to 1 (armed). For kind 7, separating is what
            // raises the event.
            if (world.units[unit].trigger.triggerState == 4) {
                world.units[unit].trigger.triggerState = 2;
                continue;
            }
            if (world.units[unit].trigger.triggerState == 5) {
                world.units[unit].trigger.triggerState = 1;
                if (world.units[unit].trigger.triggerMask == 7) {
                    handleEvent(world.units[unit].trigger, findTargetIndex(world.units[unit].trigger, -1, unit), unit);
                }
            }
        }
    }

    public void resolvePair(int first, int second) {
        // The first branch handles bodies; the second, where second has camp 6 or 7, handles
        // projectiles.
        if (world.units[second].camp != 6 && world.units[second].camp != 7) {
            if (TextRenderer.overlap(world.units[first].collisionBox(50), world.units[second].collisionBox(50)) > 0) {
                // Overlap runs contact handling and marks second's trigger as overlapping this
                // frame.
                handleInteraction(first, second);
                if (world.units[second].trigger.triggerState == 2 || world.units[second].trigger.triggerState == 5) {
                    world.units[second].trigger.triggerState = 4;
                }
            } else {
                if (world.units[first].camp == 0 && world.units[second].camp == 3) {
                    // checks whether the first unit is facing the second one within reach
                    int hit = 0;
                    switch (world.units[first].facing) {
                    case 0:
                        // Facing 0: x spans overlap, first is below second and first's top is
                        // within 8 px under second's bottom. The other facings test the matching
                        // side.
                        if (world.units[first].bounds[0] + world.units[first].bounds[2] > world.units[second].bounds[0] && world.units[first].bounds[0] < world.units[second].bounds[0] + world.units[second].bounds[2] && world.units[first].posY > world.units[second].posY && world.units[first].bounds[1] < world.units[second].bounds[1] + world.units[second].bounds[3] + 8) {
                            hit = 1;
                        }
                        break;
                    case 1:
                        if (world.units[first].bounds[1] + world.units[first].bounds[3] > world.units[second].bounds[1] && world.units[first].bounds[1] < world.units[second].bounds[1] + world.units[second].bounds[3] && world.units[first].posX < world.units[second].posX && world.units[first].bounds[0] + world.units[first].bounds[2] > world.units[second].bounds[0] - 8) {
                            hit = 1;
                        }
                        break;
                    case 2:
                        if (world.units[first].bounds[0] + world.units[first].bounds[2] > world.units[second].bounds[0] && world.units[first].bounds[0] < world.units[second].bounds[0] + world.units[second].bounds[2] && world.units[first].posY < world.units[second].posY && world.units[first].bounds[1] + world.units[first].bounds[3] > world.units[second].bounds[1] - 8) {
                            hit = 1;
                        }
                        break;
                    case 3:
                        if (world.units[first].bounds[1] + world.units[first].bounds[3] > world.units[second].bounds[1] && world.units[first].bounds[1] < world.units[second].bounds[1] + world.units[second].bounds[3] && world.units[first].posX > world.units[second].posX && world.units[first].bounds[0] < world.units[second].bounds[0] + world.units[second].bounds[2] + 8) {
                            hit = 1;
                        }
                    }
                    if (hit != 0 && world.units[second].trigger.code != -1 && world.units[second].trigger.triggerState == 1) {
                        applyTrigger(first, second);
                        // On a press the hero stands still and the other turns to (facing + 2) &
                        // 3, so 1 becomes 3; a walking talker stops.
                        if (actionPressed) {
                            setActorState(first, (byte) 2);
                            world.units[second].facing = (byte) (world.units[first].facing + 2 & 3);
                            if (world.units[second].state == 2 || world.units[second].state == 3) {
                                setActorState(second, (byte) 2);
                            }
                        }
                    }
                }
                // A trigger held from an earlier overlap that no longer overlaps becomes 5, just
                // separated.
                if (world.units[second].trigger.triggerState == 2) {
                    world.units[second].trigger.triggerState = 5;
                }
            }
            // Units of different teams check each other's attack when either is attacking (state
            // 4, 7, 8 or 9); camp-3 units are not hit this way.
            if (world.units[first].team != world.units[second].team) {
                if (world.units[second].camp != 3) {
                    if (world.units[first].state == 4 || world.units[first].state == 7 || world.units[first].state == 8 || world.units[first].state == 9) {
                        checkAttackHit(first, second);
                    }
                    if (world.units[second].state == 4 || world.units[second].state == 7 || world.units[second].state == 8 || world.units[second].state == 9) {
                        checkAttackHit(second, first);
                    }
                }
            }
            return;
        }
        // Projectiles in state 0 or 1 do nothing, and a stunned first unit is not hit.
        if (world.units[second].state <= 1) {
            return;
        }
        if (world.units[first].stun > 0) {
            return;
        }
        // The first unit is hit unless it is in state 6, 10, 11 or 12, or in the hit window of its
        // own state 7, 8 or 9; kinds 76, 77, 78 and 80 hit through that window.
        if (world.units[first].state != 6 && world.units[first].state != 10 && world.units[first].state != 12 && world.units[first].state != 11
                && (world.units[first].state != 7 || world.units[first].frame < world.units[first].critChance || world.units[first].frame > world.units[first].attackChance
                || world.units[second].unitType >= 76 && world.units[second].unitType <= 80 && world.units[second].unitType != 79)
                && (world.units[first].state != 8 || world.units[first].frame < world.units[first].blockChance || world.units[first].frame > world.units[first].counterChance
                || world.units[second].unitType >= 76 && world.units[second].unitType <= 80 && world.units[second].unitType != 79)
                && (world.units[first].state != 9 || world.units[first].frame < world.units[first].dropBonus || world.units[first].frame > world.units[first].dropRate
                || world.units[second].unitType >= 76 && world.units[second].unitType <= 80 && world.units[second].unitType != 79)) {
            // Box-52 overlap gives an animated hit; box-51 overlap a plain hit followed by a
            // 20-tick hitCooldown.
            if (TextRenderer.overlap(world.units[first].collisionBox(50), world.units[second].collisionBox(52)) > 0) {
                if (canAttack(second, first)) {
                    attack(second, first, true);
                }
            } else if (TextRenderer.overlap(world.units[first].collisionBox(50), world.units[second].collisionBox(51)) > 0) {
                if (world.units[second].hitCooldown == 0 && canAttack(second, first)) {
                    attack(second, first, false);
                    world.units[second].hitCooldown = 20;
                }
            }
            return;
        }
        // A protected hero in its attack window clashes instead: effect 3 and 3 ticks of stun.
        if (first == world.heroIndex && world.units[first].stun < 1 && (world.units[first].state == 7 || world.units[first].state == 8 || world.units[first].state == 9)) {
            if (TextRenderer.overlap(world.units[first].collisionBox(50), world.units[second].collisionBox(52)) > 0) {
                spawnPickupEffect(first, 3);
                world.units[first].stun = 3;
            } else if (TextRenderer.overlap(world.units[first].collisionBox(50), world.units[second].collisionBox(51)) > 0) {
                spawnPickupEffect(first, 3);
                world.units[first].stun = 3;
            }
        }
    }

    public void checkAttackHit(int attackerId, int targetId) {
        // The target must be hittable: not in state 6, 10, 11 or 12, nor in the hit window of its
        // own attack state, though the hero's state 9 breaks through those windows.
        if (world.units[targetId].state != 6 && world.units[targetId].state != 10 && world.units[targetId].state != 12 && world.units[targetId].state != 11
                && (world.units[targetId].state != 7 || world.units[targetId].frame < world.units[targetId].critChance || world.units[targetId].frame > world.units[targetId].attackChance
                || attackerId == world.heroIndex && world.units[attackerId].state == 9)
                && (world.units[targetId].state != 8 || world.units[targetId].frame < world.units[targetId].blockChance || world.units[targetId].frame > world.units[targetId].counterChance
                || attackerId == world.heroIndex && world.units[attackerId].state == 9)
                && (world.units[targetId].state != 9 || world.units[targetId].frame < world.units[targetId].dropBonus || world.units[targetId].frame > world.units[targetId].dropRate
                || attackerId == world.heroIndex && world.units[attackerId].state == 9)) {
            // Stunned targets are hit only by the hero; targets with negative hp or maxHp are
            // skipped.
            if (world.units[targetId].stun > 0 && attackerId != world.heroIndex) {
                return;
            }
            if (world.units[targetId].maxHp < 0 || world.units[targetId].hp < 0) {
                return;
            }
            // Camp-1 attackers strike only the unit in their lastTargetId, which is set when that
            // unit strikes them first.
            if (world.units[attackerId].camp == 1 && world.units[attackerId].lastTargetId != targetId) {
                return;
            }
            // Box 52 gives an animated hit, box 51 a plain one; each hit stores the target, and
            // the target stores the attacker if it had none.
            if (TextRenderer.overlap(world.units[attackerId].collisionBox(52), world.units[targetId].collisionBox(50)) > 0) {
                if (canAttack(attackerId, targetId)) {
                    attack(attackerId, targetId, true);
                    world.units[attackerId].lastTargetId = targetId;
                    if (world.units[targetId].lastTargetId == -1) {
                        world.units[targetId].lastTargetId = attackerId;
                    }
                }
            } else if (TextRenderer.overlap(world.units[attackerId].collisionBox(51), world.units[targetId].collisionBox(50)) > 0 && canAttack(attackerId, targetId)) {
                if (attackerId == world.heroIndex && defaultMode == activeMode) {
                    attack(attackerId, targetId, true);
                } else {
                    // a landed blow lets the next press of 5 chain the combo
                    if (attackerId == world.heroIndex) {
                        specialReady = 1;
                    }
                    attack(attackerId, targetId, false);
                }
                world.units[attackerId].lastTargetId = targetId;
                if (world.units[targetId].lastTargetId == -1) {
                    world.units[targetId].lastTargetId = attackerId;
                }
            }
            return;
        }
        if (targetId == world.heroIndex && world.units[targetId].stun < 1 && (world.units[targetId].state == 7 || world.units[targetId].state == 8 || world.units[targetId].state == 9)) {
            if (TextRenderer.overlap(world.units[attackerId].collisionBox(52), world.units[targetId].collisionBox(50)) > 0) {
                spawnPickupEffect(targetId, 3);
                world.units[targetId].stun = 3;
            } else if (TextRenderer.overlap(world.units[attackerId].collisionBox(51), world.units[targetId].collisionBox(50)) > 0) {
                spawnPickupEffect(targetId, 3);
                world.units[targetId].stun = 3;
            }
        }
    }

    public boolean canAttack(int attacker, int target) {
        // Kinds 76, 77, 78 and 80, and attackers in state 9, cannot be dodged.
        if (world.units[attacker].unitType != 76 && world.units[attacker].unitType != 77 && world.units[attacker].unitType != 78 && world.units[attacker].unitType != 80 && world.units[attacker].state != 9) {
            // a target with code 1000 may dodge the attack
            if (world.units[target].price == 1000) {
                if (world.units[target].state == 2 || world.units[target].state == 3) {
                    // An idle or walking target dodges on a roll under chanceFar: it enters state
                    // 9, steps 3 px back (facingSign 0 gives posX - 3) and shows effect 3.
                    if (TextRenderer.nextRandom(100) < world.units[target].chanceFar) {
                        setActorState(target, (byte) 9);
                        moveUnit(target, world.units[target].posX + ((world.units[target].facingSign() << 1) - 1) * 3, world.units[target].posY, 3, false);
                        spawnPickupEffect(target, 3);
                        return false;
                    }
                } else if (world.units[target].state == 9) {
                    // Already in state 9, it restarts that action and dodges every time.
                    world.units[target].frame = -1;
                    moveUnit(target, world.units[target].posX + ((world.units[target].facingSign() << 1) - 1) * 3, world.units[target].posY, 3, false);
                    spawnPickupEffect(target, 3);
                    return false;
                }
            }
            return true;
        }
        return true;
    }

private short damage;
private int[] enemyHp;



/**
 * Elements 1 to 5 form a cycle: 1 beats 2, 2 beats 5, 5 beats 3, 3 beats 4 and 4 beats 1. The
 * winner deals 150% and the reverse pairing 50%; equal elements or 0 are neutral. 20 becomes 30 or
 * 10.
 */
public short scaleDamageByType(int damage, byte fromType, byte toType, boolean targetIsHero) {
        int advantage = 0;
        if (fromType == toType || fromType == 0 || toType == 0) {
            advantage = 0;
        } else {
            switch(fromType) {
                case 1:
                    if (toType == 2) {
                        damage = damage * 3 / 2;
                        advantage = 1;
                    } else if (toType == 4) {
                        damage /= 2;
                    }
                    break;
                case 2:
                    if (toType == 5) {
                        damage = damage * 3 / 2;
                        advantage = 1;
                    } else if (toType == 1) {
                        damage /= 2;
                    }
                    break;
                case 3:
                    if (toType == 4) {
                        damage = damage * 3 / 2;
                        advantage = 1;
                    } else if (toType == 5) {
                        damage /= 2;
                    }
                    break;
                case 4:
                    if (toType == 1) {
                        damage = damage * 3 / 2;
                        advantage = 1;
                    } else if (toType == 3) {
                        damage /= 2;
                    }
                    break;
                case 5:
                    if (toType == 3) {
                        damage = damage * 3 / 2;
                        advantage = 1;
                    } else if (toType == 2) {
                        damage /= 2;
                    }
                    break;
                default:
                    advantage = 0;
            }
        }

        // A hero hit at a disadvantage loses a fifth more: 30 - 6 = 24.
        if (advantage != 0 && targetIsHero) {
            damage -= damage / 5;
        }

        return (short)damage;
    }
public void attack(int attacker, int target, boolean animate) {
        int isCrit = 0;
        int power;
        // Power by the attacker's state: 7, 8 and 9 use their attack code, or the shot damage
        // field when the code is a shot (7000 to 8400), and price 1001 uses baseDmg. Other states
        // use baseDmg, with bonusAttack, combo scaling and a crit roll for the hero.
        switch(this.world.units[attacker].state) {
            case 7:
                power = this.world.units[attacker].attack >= 7000 && this.world.units[attacker].attack <= 8400 ? (short) this.world.units[attacker].attackPower : this.world.units[attacker].attack;
                break;
            case 8:
                power = this.world.units[attacker].attackRange >= 7000 && this.world.units[attacker].attackRange <= 8400 ? (short) this.world.units[attacker].dodge : this.world.units[attacker].attackRange;
                break;
            case 9:
                power = this.world.units[attacker].price >= 7000 && this.world.units[attacker].price <= 8400 ? (short) this.world.units[attacker].regen : this.world.units[attacker].price;
                if (this.world.units[attacker].price == 1001) {
                    power = this.world.units[attacker].baseDmg;
                }
                break;
            default:
                power = this.world.units[attacker].baseDmg + (attacker == this.world.heroIndex ? bonusAttack : 0);
                if (attacker == this.world.heroIndex) {
                    // Power 20 at combo step 2 gives 20 × 105 / 100 = 21.
                    power = power * (95 + activeMode * 5) / 100;
                    if(TextRenderer.nextRandom(100)<critChance+bonusCrit){
                    	isCrit=1;
                    }
                }
                break;
        }

        if (this.world.units[attacker].state == 7 || this.world.units[attacker].state == 8 || this.world.units[attacker].state == 9 || this.world.units[attacker].unitType >= 70 && this.world.units[attacker].unitType <= 84) {
            // Special attacks (types 7-9) and attackers with ids 70..84 count only a seventh of
            // the target's defense and ignore bonusDefense. Example: power 20 against defense 35 gives
            // 60 - 5 = 55 here, but 60 - 35 = 25 on the normal path.
            this.damage = (short)(power * 3 - this.world.units[target].weaponWard / 7);
        } else {
            // Normal hits subtract the full defense, plus bonusDefense when the hero is hit.
            this.damage = (short)(power * 3 - (this.world.units[target].weaponWard + (target == this.world.heroIndex ? bonusDefense : 0)));
        }
     
        
        if(isCrit!=0){
        	// A crit multiplies by (130 + nextRandom(70)) percent; 40 with a draw of 0 gives 52.
        	this.damage = (short)(this.damage*(130+TextRenderer.nextRandom(70))/100);
        }
        this.damage = this.scaleDamageByType(this.damage, this.world.units[attacker].element, this.world.units[target].element, target == this.world.heroIndex);
        // Level-2 enemies of kinds 6 to 35 survive a killing blow with 1 hp unless it is a state-9
        // attack or comes from kinds 76 to 80.
        if (this.world.units[target].level == 2 && this.world.units[target].unitType <= 35 && this.world.units[target].unitType >= 6 && this.damage >= this.world.units[target].hp && this.world.units[attacker].state != 9 && (this.world.units[attacker].unitType < 76 || this.world.units[attacker].unitType > 80)) {
            this.damage = (short)(this.world.units[target].hp - 1);
        }
        if (this.damage < 0) {
            this.damage = 0;
        }

        // The hero loses at least 1 per hit.
        if (this.damage == 0 && target == this.world.heroIndex) {
            this.damage = 1;
        }

       
        // Effects and tallies only for targets still alive.
        if (this.world.units[target].hp > 0) {
            if (target == this.world.heroIndex) {
                spawnPickupEffect(target, 4);
            } else if(isCrit!=0) {
            	spawnPickupEffect(target, 2);
            }else{
            	spawnPickupEffect(target, 1);
            }

            if (target != this.world.heroIndex) {
                int xOff = 0;
                short dealt;
                // dealt is capped at remaining health, so the trailing bar shows the real loss.
                if (this.damage < this.world.units[target].hp) {
                    dealt = this.damage;
                } else {
                    dealt = (short)this.world.units[target].hp;
                }

                // targetResidual accumulates damage on one target. Hitting a different target
                // restarts the tally from this hit.
                if (hudTarget == target) {
                    targetResidual += dealt;
                } else {
                    hudTarget = (short)target;
                    targetResidual = (short)dealt;
                }

                hudTargetTimer = 30;
                // Hero basic hits (state 4) give 3 energy.
                if (attacker == this.world.heroIndex && this.world.units[attacker].state == 4) {
                    energy += 3;
                    if (energy > maxEnergy) {
                        energy = maxEnergy;
                    }
                }
            } else {
                int counter = 0;
                short dealt;
                if (this.damage < this.world.units[target].hp) {
                    dealt = this.damage;
                } else {
                    dealt = (short)this.world.units[target].hp;
                }

                heroResidual += dealt;
                energy += 9;
                // A hit on the hero caps energy at 100, not at maxEnergy.
                if (energy > 100) {
                    energy = 100;
                }
            }
         

            if(isCrit!=0){
            	spawnNumberEffect(target, this.damage, FloatingText.TYPE_NUMBER_ALT);
            }else{
            	spawnNumberEffect(target, this.damage, FloatingText.TYPE_NUMBER);
            }
        }

        // Applies the health change as a negative delta.
        damageUnit(target, -this.damage, attacker, animate);
        if (this.world.units[target].hp <= 0) {
            // Only kills by the hero or by a unitClass-6 attacker call onUnitRemoved, which does
            // nothing in this class.
            if (attacker == this.world.heroIndex || this.world.units[attacker].unitClass == 6) {
                this.onUnitRemoved(target);
            }

            // Both units drop their scripted actions once the target is at 0.
            this.world.units[attacker].actionIndex = -1;
            this.world.units[attacker].actionId = -1;
            this.world.units[target].actionIndex = -1;
            this.world.units[target].actionId = -1;
        }
    }

public void handleInteraction(int actor, int other) {
        // Pushes apart when the teams differ and are not team 0 meeting team 1, the other is not
        // alive and both have nonzero flags; or when the hero touches kinds 51 to 63, 87, 88, 102,
        // 103, 107 or 116 to 118.
        if ((this.world.units[actor].team != 0 || this.world.units[other].team != 1) && this.world.units[actor].team != this.world.units[other].team && !this.world.units[other].alive && this.world.units[actor].flags != 0 && this.world.units[other].flags != 0
                || actor == this.world.heroIndex && (this.world.units[other].unitType >= 51 && this.world.units[other].unitType <= 63 || this.world.units[other].unitType == 87 || this.world.units[other].unitType == 88 || this.world.units[other].unitType == 102 || this.world.units[other].unitType == 103 || this.world.units[other].unitType == 107 || this.world.units[other].unitType == 116 || this.world.units[other].unitType == 117 || this.world.units[other].unitType == 118 || this.world.units[other].unitType == 118)) {
            this.resolveCollision(actor, other);
        }

        // The hero collects pickups 41 to 47 while alive.
        if (actor == this.world.heroIndex && this.world.units[actor].hp > 0 && this.world.units[other].unitType >= 41 && this.world.units[other].unitType <= 47) {
            if (this.world.units[other].unitType <= 43) {
                bonusIcon.init(this.world.units[other].unitType);
                bonusIcon.mode = 1;
                bonusIcon.setAction(1);
            }

            this.world.units[other].state = 0;
            if (this.world.units[other].unitType <= 45) {
                spawnTextEffect(other, TextConstants.upgradeLabels[this.world.units[other].unitType - 41], FloatingText.TYPE_TEXT);
            }

            // 41 to 43 set a boost to half the hero's stat for 3000 ticks; 44 fills energy; 45
            // fills health; 46 heals 3 + waveLevel / 5, and 47 falls through to heal that twice,
            // so waveLevel 10 gives 5 or 10.
            switch(this.world.units[other].unitType) {
                case 41:
                    bonusAttack = (byte)(this.world.units[this.world.heroIndex].baseDmg / 2);
                    bonusTimer = 3000;
                    break;
                case 42:
                    bonusDefense = (byte)(this.world.units[this.world.heroIndex].weaponWard / 2);
                    bonusTimer = 3000;
                    break;
                case 43:
                    bonusSpeed = (byte)(this.world.units[this.world.heroIndex].speed / 2);
                    bonusTimer = 3000;
                    break;
                case 44:
                    energy = maxEnergy;
                    break;
                case 45:
                    this.world.units[this.world.heroIndex].hp = this.world.units[this.world.heroIndex].maxHp;
                    break;
                case 47:
                    this.world.units[this.world.heroIndex].hp += 3 + waveLevel / 5;
                case 46:
                    this.world.units[this.world.heroIndex].hp += 3 + waveLevel / 5;
                    if (this.world.units[this.world.heroIndex].hp > this.world.units[this.world.heroIndex].maxHp) {
                        this.world.units[this.world.heroIndex].hp = this.world.units[this.world.heroIndex].maxHp;
                    }
                    break;
            }

            spawnPickupEffect(this.world.heroIndex, 7);
        }

        // A live other unit of another team deals contact damage when its cooldownTimer is 0, then
        // waits cooldownMax.
        if (this.world.units[other].alive && this.world.units[other].cooldownTimer == 0 && this.world.units[other].team != this.world.units[actor].team && this.world.units[actor].stun == 0 && this.canAttack(other, actor)) {
            this.attack(other, actor, false);
            this.world.units[other].cooldownTimer = this.world.units[other].cooldownMax;
        }

        // Triggers fire on contact when armed (1), or when held (2) with mask bit 4. Mask 7 only
        // marks the trigger held; its event fires on separation in resolveCollisions.
        if (this.world.units[other].trigger.code != -1 && (this.world.units[other].trigger.triggerState == 1 || this.world.units[other].trigger.triggerState == 2 && (this.world.units[other].trigger.triggerMask & 4) == 4)) {
            if (this.world.units[other].trigger.triggerMask == 7) {
                this.world.units[other].trigger.triggerState = 2;
            } else {
                this.applyTrigger(actor, other);
            }
        }

    }

public void applyTrigger(int source, int target) {
        // Contact passes progress 1; an absent target falls back to the source unit.
        if (this.checkCondition(this.world.units[target].trigger.triggerMask, 1)) {
            int targetIndex = this.findTargetIndex(this.world.units[target].trigger, source, target);
            this.handleEvent(this.world.units[target].trigger, targetIndex, target);
        }
    }
public void resolveCollision(int first, int second) {
        // Pushes two overlapping units apart using how far each moved from home this frame
        // (delta); flag bits decide which unit may be shoved.
        int delta1 = this.world.units[first].posX - this.world.units[first].homeX;
        int delta2 = this.world.units[second].posX - this.world.units[second].homeX;
        int gap;
        if (delta1 > 0) {
            if (delta2 > 0) {
                if (this.world.units[first].homeX > this.world.units[second].homeX) {
                    if ((this.world.units[first].flags & 3) == 3) {
                        gap = this.world.units[second].bounds[0] + this.world.units[second].bounds[2] - this.world.units[second].posX + this.world.units[first].posX - this.world.units[first].bounds[0];
                        this.world.units[second].posX = this.world.units[first].posX - gap;
                    }
                } else if (this.world.units[first].homeX < this.world.units[second].homeX && (this.world.units[second].flags & 3) == 3) {
                    gap = this.world.units[first].bounds[0] + this.world.units[first].bounds[2] - this.world.units[first].posX + this.world.units[second].posX - this.world.units[second].bounds[0];
                    this.world.units[first].posX = this.world.units[second].posX - gap;
                }
            } else if (delta2 < 0) {
                // Moving toward each other, they meet in proportion to their moves: first home 0
                // moving +10, second home 30 moving -10, gap 20 give first = 0 + 10 × (30 - 0 -
                // 20) / 20 = 5 and second = 25. gap is the position distance at which the boxes
                // just touch.
                gap = this.world.units[first].bounds[0] + this.world.units[first].bounds[2] - this.world.units[first].posX + this.world.units[second].posX - this.world.units[second].bounds[0];
                this.world.units[first].posX = this.world.units[first].homeX + delta1 * (this.world.units[second].homeX - this.world.units[first].homeX - gap) / (delta1 - delta2);
                this.world.units[second].posX = this.world.units[first].posX + gap;
            } else if ((this.world.units[second].flags & 3) == 3) {
                gap = this.world.units[first].bounds[0] + this.world.units[first].bounds[2] - this.world.units[first].posX + this.world.units[second].posX - this.world.units[second].bounds[0];
                if (this.world.units[first].homeX + gap <= this.world.units[second].homeX) {
                    this.world.units[first].posX = this.world.units[second].posX - gap;
                }
            }
        } else if (delta1 < 0) {
            if (delta2 > 0) {
                gap = this.world.units[second].bounds[0] + this.world.units[second].bounds[2] - this.world.units[second].posX + this.world.units[first].posX - this.world.units[first].bounds[0];
                this.world.units[first].posX = this.world.units[first].homeX + delta1 * (this.world.units[first].homeX - this.world.units[second].homeX - gap) / (delta2 - delta1);
                this.world.units[second].posX = this.world.units[first].posX - gap;
            } else if (delta2 < 0) {
                if (this.world.units[first].homeX > this.world.units[second].homeX) {
                    if ((this.world.units[second].flags & 1) == 1) {
                        gap = this.world.units[second].bounds[0] + this.world.units[second].bounds[2] - this.world.units[second].posX + this.world.units[first].posX - this.world.units[first].bounds[0];
                        this.world.units[first].posX = this.world.units[second].posX + gap;
                    }
                } else if (this.world.units[first].homeX < this.world.units[second].homeX && (this.world.units[first].flags & 1) == 1) {
                    gap = this.world.units[first].bounds[0] + this.world.units[first].bounds[2] - this.world.units[first].posX + this.world.units[second].posX - this.world.units[second].bounds[0];
                    this.world.units[second].posX = this.world.units[first].posX + gap;
                }
            } else if ((this.world.units[second].flags & 1) == 1) {
                gap = this.world.units[second].bounds[0] + this.world.units[second].bounds[2] - this.world.units[second].posX + this.world.units[first].posX - this.world.units[first].bounds[0];
                if (this.world.units[first].homeX - gap >= this.world.units[second].homeX) {
                    this.world.units[first].posX = this.world.units[second].posX + gap;
                }
            }
        } else if (delta2 > 0) {
            if ((this.world.units[first].flags & 3) == 3) {
                gap = this.world.units[second].bounds[0] + this.world.units[second].bounds[2] - this.world.units[second].posX + this.world.units[first].posX - this.world.units[first].bounds[0];
                if (this.world.units[second].homeX + gap <= this.world.units[first].homeX) {
                    this.world.units[second].posX = this.world.units[first].posX - gap;
                }
            }
        } else if (delta2 < 0) {
            if ((this.world.units[first].flags & 1) == 1) {
                gap = this.world.units[first].bounds[0] + this.world.units[first].bounds[2] - this.world.units[first].posX + this.world.units[second].posX - this.world.units[second].bounds[0];
                if (this.world.units[second].homeX - gap >= this.world.units[first].homeX) {
                    this.world.units[second].posX = this.world.units[first].posX + gap;
                }
            }
        }

        // The same resolution on the y axis, using box heights.
        delta1 = this.world.units[first].posY - this.world.units[first].homeY;
        delta2 = this.world.units[second].posY - this.world.units[second].homeY;
        if (delta1 > 0) {
            if (delta2 > 0) {
                if (this.world.units[first].homeY > this.world.units[second].homeY) {
                    if ((this.world.units[first].flags & 0) == 0) {
                        gap = this.world.units[first].posY - this.world.units[first].bounds[1] + (this.world.units[second].bounds[3] - (this.world.units[second].posY - this.world.units[second].bounds[1]));
                        this.world.units[second].posY = this.world.units[first].posY - gap;
                    }
                } else if (this.world.units[first].homeY < this.world.units[second].homeY && (this.world.units[second].flags & 0) == 0) {
                    gap = this.world.units[second].posY - this.world.units[second].bounds[1] + (this.world.units[first].bounds[3] - (this.world.units[first].posY - this.world.units[first].bounds[1]));
                    this.world.units[first].posY = this.world.units[second].posY - gap;
                }
            } else if (delta2 < 0) {
                gap = this.world.units[second].posY - this.world.units[second].bounds[1] + (this.world.units[first].bounds[3] - (this.world.units[first].posY - this.world.units[first].bounds[1]));
                this.world.units[first].posY = this.world.units[first].homeY + delta1 * (this.world.units[second].homeY - this.world.units[first].homeY - gap) / (delta1 - delta2);
                this.world.units[second].posY = this.world.units[first].posY + gap;
            } else if ((this.world.units[second].flags & 0) == 0) {
                gap = this.world.units[second].posY - this.world.units[second].bounds[1] + (this.world.units[first].bounds[3] - (this.world.units[first].posY - this.world.units[first].bounds[1]));
                if (this.world.units[first].homeY + gap <= this.world.units[second].homeY) {
                    this.world.units[first].posY = this.world.units[second].posY - gap;
                }
            }
        } else if (delta1 < 0) {
            if (delta2 > 0) {
                gap = this.world.units[first].posY - this.world.units[first].bounds[1] + (this.world.units[second].bounds[3] - (this.world.units[second].posY - this.world.units[second].bounds[1]));
                this.world.units[first].posY = this.world.units[first].homeY + delta1 * (this.world.units[first].homeY - this.world.units[second].homeY - gap) / (delta2 - delta1);
                this.world.units[second].posY = this.world.units[first].posY - gap;
            } else if (delta2 < 0) {
                if (this.world.units[first].homeY > this.world.units[second].homeY) {
                    if ((this.world.units[second].flags & 2) == 2) {
                        gap = this.world.units[first].posY - this.world.units[first].bounds[1] + (this.world.units[second].bounds[3] - (this.world.units[second].posY - this.world.units[second].bounds[1]));
                        this.world.units[first].posY = this.world.units[second].posY + gap;
                    }
                } else if (this.world.units[first].homeY < this.world.units[second].homeY && (this.world.units[first].flags & 2) == 2) {
                    gap = this.world.units[second].posY - this.world.units[second].bounds[1] + (this.world.units[first].bounds[3] - (this.world.units[first].posY - this.world.units[first].bounds[1]));
                    this.world.units[second].posY = this.world.units[first].posY + gap;
                }
            } else if ((this.world.units[second].flags & 2) == 2) {
                gap = this.world.units[first].posY - this.world.units[first].bounds[1] + (this.world.units[second].bounds[3] - (this.world.units[second].posY - this.world.units[second].bounds[1]));
                if (this.world.units[first].homeY - gap >= this.world.units[second].homeY) {
                    this.world.units[first].posY = this.world.units[second].posY + gap;
                }
            }
        } else if (delta2 > 0) {
            if ((this.world.units[first].flags & 0) == 0) {
                gap = this.world.units[first].posY - this.world.units[first].bounds[1] + (this.world.units[second].bounds[3] - (this.world.units[second].posY - this.world.units[second].bounds[1]));
                if (this.world.units[second].homeY + gap <= this.world.units[first].homeY) {
                    this.world.units[second].posY = this.world.units[first].posY - gap;
                }
            }
        } else if (delta2 < 0 && (this.world.units[first].flags & 2) == 2) {
            gap = this.world.units[second].posY - this.world.units[second].bounds[1] + (this.world.units[first].bounds[3] - (this.world.units[first].posY - this.world.units[first].bounds[1]));
            if (this.world.units[second].homeY - gap >= this.world.units[first].homeY) {
                this.world.units[second].posY = this.world.units[first].posY + gap;
            }
        }

    }

public void onUnitRemoved(int unit){}

        


   public boolean moveUnit(int unit, int targetX, int targetY, int speed, boolean setFacing) {
        // Moves a unit toward (targetX, targetY) by at most speed, limited by world.stepAmount,
        // and returns false when it arrived or ended at its home position. A negative speed treats
        // the targets as offsets.
        if (speed >= 0 && this.world.units[unit].posX == targetX && this.world.units[unit].posY == targetY) {
            return false;
        } else {
            // setFacing also sets the unit walking and turns it per axis, refreshing its action
            // through setActorState.
            if (setFacing && this.world.units[unit].state != 3) {
                this.setActorState(unit, (byte)3);
            }

            this.enemyHp = this.world.units[unit].collisionBox(50);
            if (speed >= 0) {
                // split the step between both axes in proportion to the remaining distance
                if (this.world.units[unit].posX == targetX) {
                    this.remainderX = 0;
                    this.remainderY = speed;
                } else if (this.world.units[unit].posY == targetY) {
                    this.remainderX = speed;
                    this.remainderY = 0;
                } else {
                    // Speed is shared by remaining distance: speed 6 with dx 30 and dy 10 gives y
                    // 6 × 10 / 40 = 1 and x 5.
                    this.remainderY = speed * Math.abs(targetY - this.world.units[unit].posY) / (Math.abs(targetX - this.world.units[unit].posX) + Math.abs(targetY - this.world.units[unit].posY));
                    this.remainderX = speed - this.remainderY;
                }

                if (this.remainderY != 0) {
                    if (this.world.units[unit].posY > targetY) {
                        // Each step is clamped so the unit does not pass the target.
                        this.world.units[unit].posY = Math.max(targetY, this.world.units[unit].posY - this.world.stepAmount(unit, this.enemyHp, 0, this.remainderY, this.world.units[unit].curve));
                        if (setFacing && this.world.units[unit].facing != 0) {
                            this.world.units[unit].facing = 0;
                            this.setActorState(unit, this.world.units[unit].state);
                        }
                    } else if (this.world.units[unit].posY < targetY) {
                        this.world.units[unit].posY = Math.min(targetY, this.world.units[unit].posY + this.world.stepAmount(unit, this.enemyHp, 2, this.remainderY, this.world.units[unit].curve));
                        if (setFacing && this.world.units[unit].facing != 2) {
                            this.world.units[unit].facing = 2;
                            this.setActorState(unit, this.world.units[unit].state);
                        }
                    }
                }

                // Units of class below 3 whose y stayed at homeY spend the full speed on x.
                if (this.world.units[unit].unitClass < 3 && this.world.units[unit].posX != targetX && this.world.units[unit].posY == this.world.units[unit].homeY) {
                    this.remainderX = speed;
                    this.remainderY = 0;
                }

                if (this.remainderX != 0) {
                    if (this.world.units[unit].posX > targetX) {
                        this.world.units[unit].posX = Math.max(targetX, this.world.units[unit].posX - this.world.stepAmount(unit, this.enemyHp, 3, this.remainderX, this.world.units[unit].curve));
                        if (setFacing && this.world.units[unit].facing != 3) {
                            this.world.units[unit].facing = 3;
                            this.setActorState(unit, this.world.units[unit].state);
                        }
                    } else if (this.world.units[unit].posX < targetX) {
                        this.world.units[unit].posX = Math.min(targetX, this.world.units[unit].posX + this.world.stepAmount(unit, this.enemyHp, 1, this.remainderX, this.world.units[unit].curve));
                        if (setFacing && this.world.units[unit].facing != 1) {
                            this.world.units[unit].facing = 1;
                            this.setActorState(unit, this.world.units[unit].state);
                        }
                    }
                }
            } else {
                // With negative speed the targets are signed offsets passed to stepAmount.
                this.remainderX = targetX;
                this.remainderY = targetY;
                if (this.remainderX > 0) {
                    this.world.units[unit].posX += this.world.stepAmount(unit, this.enemyHp, 1, this.remainderX, this.world.units[unit].curve);
                } else if (this.remainderX < 0) {
                    this.world.units[unit].posX -= this.world.stepAmount(unit, this.enemyHp, 3, -this.remainderX, this.world.units[unit].curve);
                }

                if (this.remainderY > 0) {
                    this.world.units[unit].posY += this.world.stepAmount(unit, this.enemyHp, 2, this.remainderY, this.world.units[unit].curve);
                } else if (this.remainderY < 0) {
                    this.world.units[unit].posY -= this.world.stepAmount(unit, this.enemyHp, 0, -this.remainderY, this.world.units[unit].curve);
                }
            }

            // Returns true while the unit is still on its way.
            if (speed >= 0 && this.world.units[unit].posX == targetX && this.world.units[unit].posY == targetY) {
                return false;
            } else if (this.world.units[unit].posX == this.world.units[unit].homeX && this.world.units[unit].posY == this.world.units[unit].homeY) {
                return false;
            } else {
                return true;
            }
        }
    } 
    
    public boolean advanceUnit(int unit) {
        // Without an action the unit aims speed + 1 beyond itself in its facing, so it keeps going
        // until it is blocked.
        if (this.world.units[unit].actionIndex == -1) {
            switch(this.world.units[unit].facing) {
                case 0:
                    return this.moveUnit(unit, this.world.units[unit].posX, this.world.units[unit].posY - this.world.units[unit].speed - 1, this.world.units[unit].speed, true);
                case 1:
                    return this.moveUnit(unit, this.world.units[unit].posX + this.world.units[unit].speed + 1, this.world.units[unit].posY, this.world.units[unit].speed, true);
                case 2:
                    return this.moveUnit(unit, this.world.units[unit].posX, this.world.units[unit].posY + this.world.units[unit].speed + 1, this.world.units[unit].speed, true);
                case 3:
                    return this.moveUnit(unit, this.world.units[unit].posX - this.world.units[unit].speed - 1, this.world.units[unit].posY, this.world.units[unit].speed, true);
                default:
                    return false;
            }
        } else {
            // With an action it heads for that action's target.
            return this.moveUnit(unit, this.world.actions[this.world.units[unit].actionIndex].targetX, this.world.actions[this.world.units[unit].actionIndex].targetY, this.world.units[unit].speed, true);
        }
    }

   



	public static byte difficulty = 1;


	/** 按绘制顺序排列的单位槽位 */
	public byte[] prodUnitCodes;
	public int cursorIndex;
	/** 当前事件的触发源单位槽位 */
	public int pageIndex;
	public int pageCount;
	public static byte stageMode;
	public byte speedBonus;
	private int[] savedSlots;
	private int[] savedValues;










	/** 检查触发条件是否满足 */
	public boolean checkCondition(int cond, int progress){
		if (cond < 0) {
			switch (cond) {
			case -1:
				if (bgMode == 1)
					return true;
				return false;
			default:
				break;
			}
		}
		// Masks 30 to 90 are health thresholds: progress is health percent, so 50 passes at 40%
		// but not at 8%, since 10 and below fail. Other masks need their low two bits to equal
		// progress (1 contact or arrival, 2 death or area change), bit 4 also needs actionPressed,
		// and mask >>> 3 names a node that must be finished: 101 gives 1, bit 4 and node 12.
		if (cond >= 30 && cond <= 90) {
			if (progress <= cond && progress > 10) {
				return true;
			}
			return false;
		} else if (cond == 7) {
			if (progress == 7) {
				return true;
			}
			return false;
		} else if ((cond & 3) != progress) {
			return false;
		} else if ((cond & 4) == 4) {
			if (actionPressed) {
				if (GameTable.nodes[(cond >>> 3)].status == GameTable.STATE_FINISHED) {
					return true;
				}
				return false;
			}
			return false;
		} else if (GameTable.nodes[(cond >>> 3)].status == GameTable.STATE_FINISHED) {
			return true;
		}
		return false;
	}

	/** 查找事件目标单位索引
	 *  @param e trigger事件
	 *  @param unitIdx 找不到目标单位时的返回值
	 *  @param srcIdx 事件未指定目标时的返回值
	 *  @return 单位索引 */
	public int findTargetIndex(TriggerEvent e, int unitIdx, int srcIdx) {
		if (e.targetId == -1) {
			return srcIdx;
		}
		if (e.targetId >= 0) {
			// The highest index whose unitId matches wins.
			int i = world.unitCount - 1;
			while (i >= 0) {
				if (world.units[i].unitId == e.targetId)
					return i;
				i--;
			}
			return unitIdx;
		}
		return unitIdx;
	}

	/** 执行trigger事件动作
	 *  @param e trigger事件
	 *  @param unitIdx 目标单位索引
	 *  @param ctx 触发源单位索引 */
	public void handleEvent(TriggerEvent e, int unitIdx, int ctx) {
		switch (e.code) {
		// arg splits into a threshold and an event: 305 fires event 3 once bonusKills reaches 5.
		case -26:
			if (bonusKills >= e.arg % 100)
				StageScript.triggerEvent(e.arg / 100);
			break;

		// Starts a long red and white flash (barMax 100 also halves battle updates) and knocks
		// down every live unit of kinds 6 to 35.
		case -25: {
			fadeFrame = 0;
			barMax = 100;
			barColors[0] = 0xff0000;
			barColors[1] = 0xffffff;
			int i = 0;
			while (true) {
				if (i < world.units.length) {
					if ((world.units[i] != null) && (world.units[i].state != 0) && (world.units[i].unitType >= 6) && (world.units[i].unitType <= 35)) {
						world.units[i].hp = 0;
						setActorState(i, (byte) 11);
					}
					i++;
					continue;
				}
				break;
			}
			break;
		}

		case -24:
			nextState = 50;
			break;

		// Moves the units whose unitId is targetId to the spawn point whose id is arg.
		case -21: {
			int i = world.unitCount - 1;
			while (i >= 0) {
				if (world.units[i].unitId == e.targetId) {
					int j = world.spawnCount - 1;
					while (j >= 0) {
						if (e.arg == world.spawnPoints[j].id) {
							world.units[i].posX = world.spawnPoints[j].x;
							world.units[i].posY = world.spawnPoints[j].y;
							break;
						}
						j--;
					}
				}
				i--;
			}
			break;
		}

		// Toggles flowState with a 7-step fade toward the colour arg.
		case -19:
			if (flowState == 1) {
				flowState = 2;
				delayTicks = 7;
				counter = e.arg;
				StageScript.changeState(8);
			} else if (flowState == 2) {
				flowState = 1;
				delayTicks = -7;
				counter = e.arg;
				StageScript.changeState(8);
			}
			break;

		// Opens the talk menu for the unit; a single entry goes straight to its dialog, and the
		// menu opens only while the hero is in its form's kind.
		case -18:
			if (e.targetId == -1) {
				lastKeyCode = world.units[ctx].unitId;
			} else {
				lastKeyCode = e.targetId;
			}
			contextSlot = ctx;
			menuItems = UnitTables.buildIdList(mapId, lastKeyCode);
			if (menuItems[0] == 1) {
				scriptIndex = UnitTables.resolveState(mapId, lastKeyCode);
				if (scriptIndex > -1) {
					actionResult = -1;
					nextState = 45;
					setActorState(world.heroIndex, (byte) 2);
				}
			} else {
				setActorState(world.heroIndex, (byte) 2);
				if (world.units[contextSlot].state == 3) {
					setActorState(contextSlot, (byte) 2);
				}
				if (world.units[world.heroIndex].unitType == GameData.stageUnitTypes[stageIndex]) {
					nextState = 48;
				}
			}
			break;

		// Sets GameTable flag arg.
		case -17:
			GameTable.flags[e.arg] = 1;
			break;

		// Changes a unit's skin and refreshes its action.
		case -16: {
			int i = world.unitCount - 1;
			while (i >= 0) {
				if (world.units[i].unitId == e.targetId) {
					world.units[i].skin = (byte) e.arg;
					setActorState(i, world.units[i].state);
					break;
				}
				i--;
			}
			break;
		}

		// Puts the target unit into state arg.
		case -15:
			setActorState(unitIdx, (byte) e.arg);
			break;

		// Sends the unit to spawn point arg; roles up to 3 start walking.
		case -14: {
			int i = world.spawnCount - 1;
			while (i >= 0) {
				if (e.arg == world.spawnPoints[i].id) {
					world.units[unitIdx].spawnPoint = (short) i;
					if (world.units[unitIdx].role <= 3) {
						setActorState(unitIdx, (byte) 3);
					}
					break;
				}
				i--;
			}
			break;
		}

		// Points the camera at the unit whose unitId is targetId.
		case -13: {
			int i = world.unitCount - 1;
			while (i >= 0) {
				if (world.units[i].unitId == e.targetId) {
					world.camera.focusOn(i);
					break;
				}
				i--;
			}
			break;
		}

		// Shakes the view for 5 frames.
		case -12:
			shakeFrames = 5;
			break;

		// Switches music to track arg with a new player.
		case -11:
			if (GameCanvas.musicPlayer != null) {
				GameCanvas.musicPlayer.close();
				GameCanvas.musicPlayer = null;
			}
			System.gc();
			GameCanvas.musicPlayer = new MusicPlayer();
			if (GameCanvas.musicPlayer.load(1, e.arg)) {
				GameCanvas.musicState = 2;
			}
			break;

		// Disables this trigger and shows help text arg as a message.
		case -10:
			e.triggerState = 0;
			currentText = TextConstants.controlHelpTexts[e.arg];
			nextState = 47;
			break;

		// Adds a line to the message slots.
		case -9:
			showMessage(TextConstants.emptyLabelList[e.arg]);
			break;

		// Plays dialog arg and grants StageScript's next item when it closes.
		case -8:
			scriptIndex = e.arg;
			actionResult = StageScript.nextIndex();
			nextState = 45;
			break;

		case -7:
			StageScript.changeState(e.arg);
			break;

		case -6:
			StageScript.triggerEvent(e.arg);
			break;

		case -5:
			nextState = 41;
			break;

		case -4:
			nextState = 46;
			break;

		// Leaves a cleared area: marks it cleared, loads scene arg and restarts loading through
		// state 40.
		case -3:
			if (allClear) {
				if (areaProgress[currentArea] < 10)
					areaProgress[currentArea] += 10;
				alertCode = (short) (byte) e.arg;
				spawnCount = e.targetId;
				nextState = 40;
			}
			break;

		case -2:
			nextState = 43;
			break;

		case -1:
			return;

		default:
			// Codes 1 to 101 mark that node finished, which checkCondition then tests
			// for.
			if (e.code > 0 && e.code < 102) {
				GameTable.nodes[e.code].status = GameTable.STATE_FINISHED;
			}
			break;
		}
		// A fired trigger goes from armed (1) to held (2); state-3 triggers fire once and become
		// 0.
		if (e.triggerState == 1) {
			e.triggerState = 2;
		} else if (e.triggerState == 3) {
			e.triggerState = 0;
		}
	}

	/** 提升英雄等级并重新计算属性 */
	public void upgradeUnit() {
		// Level 5 gives 180 max health; damage and defense come from sumCost of the previous
		// level.
		if (world.units[world.heroIndex].level < 15) {
			world.units[world.heroIndex].level++;
			world.units[world.heroIndex].maxHp = 80 + world.units[world.heroIndex].level * 20;
			world.units[world.heroIndex].baseDmg = (short) (4 + UnitTables.sumCost(world.units[world.heroIndex].level - 1));
			world.units[world.heroIndex].weaponWard = (short) (3 + UnitTables.sumCost(world.units[world.heroIndex].level - 1));
			bonusCrit = (byte) (10 + (world.units[world.heroIndex].level - 1) * 15 / 10);
			UnitTables.applyStats(world.units[world.heroIndex]);
		}
	}

	/** 检查是否已清场（exclude槽位不计），满足条件时进入下一波 */
	public void checkAllClear(int exclude) {
		// The field is cleared when no unit of type 6 to 35 other than exclude is alive or busy.
		allClear = true;
		int i = 0;
		while (i < world.units.length) {
			if (world.units[i] != null && exclude != i && world.units[i].state != 0 && world.units[i].unitType >= 6 && world.units[i].unitType <= 35) {
				if (world.units[i].hp > 0 || world.units[i].busy > 0) {
					allClear = false;
					break;
				}
			}
			i++;
		}
		// allClear is reset after advancing, so one clear advances the level only once. While a
		// round still has spawns pending, the next group of the same round walks in.
		if (summonerMode && allClear) {
			if (spawnsLeft[0] <= 0 && spawnsLeft[1] <= 0) {
				waveLevel++;
			}
			spawnWave();
			allClear = false;
		}
	}

	/** 改变单位HP（正值=治疗, 负值=伤害）
	 *  @param srcId 目标单位索引
	 *  @param hpDelta HP变化量
	 *  @param unitIdx 未使用的单位索引
	 *  @param silent 为true时受伤直接进入倒地状态 */
	public void damageUnit(int srcId, int hpDelta, int unitIdx, boolean silent) {
		// Kinds above 35 ignore silent.
		if (world.units[srcId].unitType > 35) {
			silent = false;
		}
		if (world.units[srcId].hp > 0) {
			if (srcId == world.heroIndex) {
				// Health is clamped to 0..maxHp; the hero's is mirrored into GameState.hp[0].
				world.units[srcId].hp = Math.max(0, Math.min(world.units[srcId].maxHp, world.units[srcId].hp + hpDelta));
				GameState.hp[0] = world.units[srcId].hp;
			} else {
				world.units[srcId].hp = Math.max(0, Math.min(world.units[srcId].maxHp, world.units[srcId].hp + hpDelta));
			}
			if (hpDelta <= 0) {
				// A killing blow or a silent hit knocks the unit down (state 11).
				if (silent || world.units[srcId].hp < 1) {
					world.units[srcId].animFrame = world.units[srcId].hitAnim;
					setActorState(srcId, (byte) 11);
					if (world.units[srcId].unitType <= 35) {
						if (srcId != world.heroIndex) {
							// Enemies within 20 px of the hero's y drift by dir: -2 when more than
							// 8 px above, 2 when more than 8 px below, else 0; updateUnits adds
							// dir to y during state 11.
							if (world.units[srcId].posY > world.units[world.heroIndex].posY - 20 && world.units[srcId].posY < world.units[world.heroIndex].posY + 20) {
								if (world.units[srcId].posY < world.units[world.heroIndex].posY - 8) {
									world.units[srcId].dir = -2;
								} else if (world.units[srcId].posY > world.units[world.heroIndex].posY + 8) {
									world.units[srcId].dir = 2;
								} else {
									world.units[srcId].dir = 0;
								}
							} else {
								world.units[srcId].dir = 0;
							}
						}
						// Kill tallies and the all-clear test; level-3 units advance area
						// progress.
						if (world.units[srcId].hp < 1) {
							if (world.units[srcId].unitType >= 6) {
								killCount++;
								if (world.units[srcId].unitType >= 26 || world.units[srcId].level > 1) {
									bonusKills++;
								}
								gainedExp += world.units[srcId].reward;
							}
							if (world.units[srcId].level == 3) {
								advanceAreaProgress();
							}
							checkAllClear(-1);
						}
					} else if (world.units[srcId].hp < 1) {
						// Kind 54 drops pickup kind level + 40, so levels 1 to 6 give 41 to 46.
						if (world.units[srcId].unitType == 54) {
							if (world.units[srcId].level >= 1 && world.units[srcId].level <= 6) {
								fireBullet(srcId, (short) (world.units[srcId].level + 40), world.units[srcId].posX, world.units[srcId].posY, (byte) 0, 0);
							}
						}
					}
					// A dead unit fires its death trigger (progress 2) and advances pauseTimer.
					if (world.units[srcId].hp < 1) {
						if (world.units[srcId].trigger.code != -1 && world.units[srcId].trigger.triggerState == 1 && checkCondition(world.units[srcId].trigger.triggerMask, 2)) {
							unitIdx = findTargetIndex(world.units[srcId].trigger, -1, srcId);
							handleEvent(world.units[srcId].trigger, unitIdx, srcId);
						}
						tickTimer(srcId);
					}
				} else {
					world.units[srcId].animFrame = world.units[srcId].hitAnim;
					if (world.units[srcId].wasHit == false) {
						world.units[srcId].wasHit = true;
					}
					// A non-lethal hit plays the hurt state; enemies up to kind 35 are pushed 3 px
					// back.
					setActorState(srcId, (byte) 5);
					if (world.units[srcId].unitType <= 35 && srcId != world.heroIndex) {
						moveUnit(srcId, world.units[srcId].posX + ((world.units[srcId].facingSign() << 1) - 1) * 3, world.units[srcId].posY, 3, false);
					}
				}
				// Health-threshold triggers fire with the current percent: 45 of 100 passes mask
				// 50.
				if (world.units[srcId].trigger.triggerMask >= 30 && world.units[srcId].trigger.triggerMask <= 90 && world.units[srcId].trigger.code != -1 && world.units[srcId].trigger.triggerState == 1 && checkCondition(world.units[srcId].trigger.triggerMask, world.units[srcId].hp * 100 / world.units[srcId].maxHp)) {
					unitIdx = findTargetIndex(world.units[srcId].trigger, -1, srcId);
					handleEvent(world.units[srcId].trigger, unitIdx, srcId);
					checkAllClear(srcId);
				}
			}
		}
	}

	/** 将节点加入激活列表，列表满时扩容10格 */
	public void pushAction(int nodeIdx) {
		// When full, the list grows by 10 slots filled with -1; the node is appended and marked
		// taken.
		int[] tmp;
		if (GameState.activeTaskCount == GameState.activeTasks.length) {
			tmp = GameState.activeTasks;
			GameState.activeTasks = new int[GameState.activeTaskCount + 10];
			int i = GameState.activeTasks.length - 10;
			while (i < GameState.activeTasks.length) {
				GameState.activeTasks[i] = -1;
				i++;
			}
			System.arraycopy(tmp, 0, GameState.activeTasks, 0, tmp.length);
		}
		GameState.activeTasks[GameState.activeTaskCount++] = nodeIdx;
		GameTable.nodes[nodeIdx].status = GameTable.STATE_TAKEN;
		if (GameTable.nodes[nodeIdx].children != null) {
			int i = GameTable.nodes[nodeIdx].children.length - 1;
			while (i >= 0) {

				i--;
			}
		}
		onActionStart(nodeIdx);
		updateUnitStates();
	}

	public void popAction(int nodeIdx, int unitIdx) {
		int i;
		// Task nodes 40 to 101 are removed from the active list by shifting later entries left.
		if (nodeIdx >= 40 && nodeIdx < 102) {
			i = 0;
			while (i < GameState.activeTaskCount) {
				if (GameState.activeTasks[i] == nodeIdx) {
					break;
				}
				i++;
			}
			i++;
			while (i < GameState.activeTaskCount) {
				GameState.activeTasks[i - 1] = GameState.activeTasks[i];
				if (GameState.activeTasks[i] == -1) {
					break;
				}
				i++;
			}
			GameState.activeTaskCount--;
			GameState.activeTasks[GameState.activeTaskCount] = -1;
			// tier counts remaining repeats: above 0 it drops by one and the node is finished at
			// 0, else offered again; -1 is offered again each time; 0 returns with no reward.
			if (GameTable.nodes[nodeIdx].tier > 0) {
				GameTable.nodes[nodeIdx].tier--;
				if (GameTable.nodes[nodeIdx].tier == 0) {
					GameTable.nodes[nodeIdx].status = GameTable.STATE_FINISHED;
				} else {
					GameTable.nodes[nodeIdx].status = GameTable.STATE_OFFERED;
				}
			} else if (GameTable.nodes[nodeIdx].tier != -1) {
				return;
			} else {
				GameTable.nodes[nodeIdx].status = GameTable.STATE_OFFERED;
			}
			if (GameTable.nodes[nodeIdx].children != null) {
				int j = GameTable.nodes[nodeIdx].children.length - 1;
				while (j >= 0) {

					j--;
				}
			}
			if (GameTable.nodes[nodeIdx].prerequisites != null) {
				int j = GameTable.nodes[nodeIdx].prerequisites.length - 1;
				while (j >= 0) {

					j--;
				}
			}
			// Adds xp to coins and takes cost from counts[0]; when cost is at least counts[0],
			// tickCooldown(0) runs and counts[0] is zeroed if cooldowns[0] is then 40.
			GameState.coins += GameTable.nodes[nodeIdx].xp;
			if (GameTable.nodes[nodeIdx].cost > 0) {
				if (GameTable.nodes[nodeIdx].cost >= GameState.counts[0]) {
					GameState.counts[0] = GameState.counts[0] - GameTable.nodes[nodeIdx].cost;
					GameState.tickCooldown((byte) 0);
					if (GameState.cooldowns[0] == 40) {
						GameState.counts[0] = 0;
					}
				} else {
					GameState.counts[0] = GameState.counts[0] - GameTable.nodes[nodeIdx].cost;
				}
			}
			if (GameTable.nodes[nodeIdx].kind != 0) {
				if (GameTable.nodes[nodeIdx].kind == 3) {
					i = GameTable.nodes[nodeIdx].requirements.length - 1;
					while (i >= 0) {

						i--;
					}
				} else if (GameTable.nodes[nodeIdx].kind == 2) {}
			}
			onActionEnd(nodeIdx);
			updateUnitStates();
		} else {
			onActionEnd(nodeIdx);
		}
	}

	public void cancelAction(int nodeIdx) {
		// Returns the node to offered and removes it from the active list.
		int i = 0;
		while (i < GameState.activeTaskCount) {
			if (GameState.activeTasks[i] == nodeIdx) {
				GameTable.nodes[nodeIdx].status = GameTable.STATE_OFFERED;

				if (GameTable.nodes[nodeIdx].prerequisites != null) {
					int j = GameTable.nodes[nodeIdx].prerequisites.length - 1;
					while (j >= 0) {

						j--;
					}
				}
				break;
			}
			i++;
		}
		i++;
		while (i < GameState.activeTaskCount) {
			GameState.activeTasks[i - 1] = GameState.activeTasks[i];
			if (GameState.activeTasks[i] == -1) {
				break;
			}
			i++;
		}
		GameState.activeTaskCount--;
		GameState.activeTasks[GameState.activeTaskCount] = -1;
		onActionCancel(nodeIdx);
		updateUnitStates();
	}


	public void onActionStart(int nodeIdx) {}

	public void onActionEnd(int nodeIdx) {}

	public void onActionCancel(int nodeIdx) {}


	public void tickTimer(int unitIdx) {
		// Called on deaths and area changes; each call brings pauseTimer one step nearer 0.
		if (pauseTimer > 0) {
			pauseTimer--;
			if (pauseTimer == 0) {
				StageScript.triggerEvent(frameIndex);
			}
		}
	}

	/** 根据alertCode更新角色单位的rangeState */
	public void updateUnitStates() {
		int i = world.unitCount - 1;
		while (true) {
			if (i >= 0) {
				// Role-3 units get rangeState 0 when listed as type 3 for alertCode, 1 when listed
				// as type 1, else -1.
				if (world.units[i].role == 3) {
					if (UnitTables.hasType3Member(alertCode, world.units[i].unitId)) {
						world.units[i].rangeState = 0;
					} else if (UnitTables.hasType1Member(alertCode, world.units[i].unitId)) {
						world.units[i].rangeState = 1;
					} else {
						world.units[i].rangeState = -1;
					}
				}
				i--;
				continue;
			}
			break;
		}
	}

	public void onEnter() {}

	public void onLeave(int unitIndex) {}


	public void drawBanner(Graphics panelGraphics) {
		int imgW = ImageCache.images[backImage].getWidth();

		// Phases 0 to 4 slide two 14-px halves in from the left and right; with imgW 200, phase 4
		// puts both at x 20, the centred spot. Phases 5 to 21 draw the whole 28-px row centred,
		// and phase 22 ends it.
		if (bannerPhase > -1) {
			if (bannerPhase > 26) {
				bannerPhase = -2;
			} else if (bannerPhase <= 4) {
				panelGraphics.setClip(-imgW + (imgW / 2 + 120) * bannerPhase / 4, 74, imgW, 14);
				// bannerFrame selects the row: y = 74 - 28 × bannerFrame.
				panelGraphics.drawImage(ImageCache.images[backImage], -imgW + (imgW / 2 + 120) * bannerPhase / 4, 74 - bannerFrame * 28, 0);
				panelGraphics.setClip(240 - (imgW / 2 + 120) * bannerPhase / 4, 88, imgW, 14);
				panelGraphics.drawImage(ImageCache.images[backImage], 240 - (imgW / 2 + 120) * bannerPhase / 4, 74 - bannerFrame * 28, 0);
			} else if (bannerPhase >= 22) {
				bannerPhase = -2;
			} else {
				panelGraphics.setClip(120 - imgW / 2, 74, imgW, 28);
				panelGraphics.drawImage(ImageCache.images[backImage], 120 - imgW / 2, 74 - bannerFrame * 28, 0);
			}
			bannerPhase++;
		}
	}

	/**
	 * 从layerStart向前为layer不大于1的存活小单位绘制标记图像
	 * @param panelGraphics Graphics上下文
	 * @param layerStart actorOrder中的起始位置
	 */
	public void drawUnits(Graphics panelGraphics, int layerStart) {
		int quakeX = 0;
		panelGraphics.setClip(0, 0, 240, 320);
		int i = layerStart;
		while (i >= 0) {
			int ui = actorOrder[i];
			// Stops at the first unit above layer 1.
			if (world.units[ui].layer > 1) break;
			// Only kinds up to 35 not in state 0 or 1 get logoImage, offset by the shake.
			if (world.units[ui].unitType <= 35) {
				if (world.units[ui].state != 0 && world.units[ui].state != 1) {
					panelGraphics.drawImage(ImageCache.images[logoImage], world.units[ui].posX - (world.camera.x + shakeOffset), world.units[ui].posY - (world.camera.y + (shakeOffset >> 1)), Graphics.HCENTER | Graphics.VCENTER);
				}
			}
			i--;
		}
	}

	public void paint(Graphics panelGraphics) {
		int quakeX = 0, quakeY = 0;
		panelGraphics.setClip(0, 0, 240, 320);

		// Map first, then the flash, units, effects, edge fills, bars, banners and HUD on top.
		world.drawMap(panelGraphics, 0, quakeX = world.camera.x + shakeOffset, quakeY = world.camera.y);

		drawFade(panelGraphics);
		boolean firstNormal = true;
		for (int layerIdx = actorCount - 1; layerIdx >= 0; layerIdx--) {
			int ui = actorOrder[layerIdx];
			// The logoImage marks for layer-1 units are drawn once, before the first of them, so
			// those units cover the marks.
			if (firstNormal && world.units[ui].layer == 1) {
				firstNormal = false;
				drawUnits(panelGraphics, layerIdx);
			}
			// Kinds above 84 are hidden during a flash.
			if (world.units[ui].unitType > 84 && fadeFrame > -1) continue;
			// Downed units up to kind 35 blink, hidden on 2 ticks of every 4; a hero whose
			// animFrame is above 5 blinks on alternate ticks.
			if (world.units[ui].state == 6 && GameCanvas.animTick % 4 > 1) {
				if (world.units[ui].unitType > 35) {
					world.units[ui].draw(panelGraphics, quakeX, quakeY + (shakeOffset >> 1));
				}
			} else if (ui != world.heroIndex || world.units[ui].animFrame <= 5 || GameCanvas.animTick % 2 <= 0) {
				// Kind 161 appears only once the area is clear.
				if (world.units[ui].unitType == 161) {
					if (allClear) {
						world.units[ui].draw(panelGraphics, quakeX, quakeY + (shakeOffset >> 1));
					}
				} else {
					world.units[ui].draw(panelGraphics, quakeX, quakeY + (shakeOffset >> 1));
				}
			}
			if (mode == 41 && world.units[ui].role == 3 && world.units[ui].state != 0 && world.units[ui].rangeState != 0 && world.units[ui].rangeState == 1) {
			}
		}

		int i = 0;
		while (i < 10) {
			if (world.effects[i].mode != 0) {
				world.effects[i].draw(panelGraphics, world.camera.x, world.camera.y);
			}
			i++;
		}
		// A shake at a map edge would expose space past it, so that strip is filled black.
		if (shakeOffset != 0) {
			if (world.camera.x == 0 && shakeOffset < 0) {
				panelGraphics.setColor(0);
				panelGraphics.setClip(0, 0, -shakeOffset, 320);
				panelGraphics.fillRect(0, 0, -shakeOffset, 320);
			} else if (world.camera.x == (world.columns << world.tileShiftX) - 240 && shakeOffset > 0) {
				panelGraphics.setColor(0);
				panelGraphics.setClip(240 - shakeOffset, 0, shakeOffset, 320);
				panelGraphics.fillRect(240 - shakeOffset, 0, shakeOffset, 320);
			}
		}
		panelGraphics.setColor(0);
		panelGraphics.setClip(0, 0, 240, 320);
		if (shakeLeft > 0) {
			panelGraphics.fillRect(0, 0, shakeLeft, 320);
			panelGraphics.fillRect(240 - shakeLeft, 0, shakeLeft, 320);
		}
		if (textY > 0) {
			panelGraphics.fillRect(0, 0, 240, textY);
			panelGraphics.fillRect(0, 320 - textY, 240, textY);
		}

		if (alertCode != 0) {
			// The banner blinks, showing on ticks 4 to 7 of each 8.
			if (allClear && GameCanvas.animTick % 8 / 2 >= 2) {
				panelGraphics.drawImage(ImageCache.images[banner], 120, 50, Graphics.HCENTER | Graphics.TOP);
			}
			// A hint string shows for alertCode 5 while the current area is below 9.
			if (allClear && alertCode == 5 && areaProgress[currentArea] < 9) {
				TextRenderer.draw(panelGraphics, "按9键查看地图", 120, 100, Graphics.HCENTER | Graphics.TOP, 16777215, 16711680);
			}
		}

		drawBanner(panelGraphics);
		panelGraphics.setClip(0, 0, 240, 320);

		drawHud(panelGraphics);
	}

	/** 绘制数值条，并在其后绘制逐帧缩短的残留段
	 *  @param panelX 左上角X |panelY 左上角Y |panelW 满值宽度
	 *  @param value 当前值 |maxValue 最大值
	 *  @param topColor 上两行颜色 |bottomColor 底行颜色
	 *  @param residualColor 残留段颜色(-1不绘制)
	 *  @param heroGauge true=使用英雄残留值heroResidual
	 */
	public void drawGauge(Graphics panelGraphics, int panelX, int panelY, int panelW, int value, int maxValue, int topColor, int bottomColor, int residualColor, boolean heroGauge) {
		// maxValue must be non-zero. For example, panelW 50, value 30 and maxValue 120 give 12
		// pixels.
		int fillWidth = panelW * value / maxValue;
		int xOffset = 0;
		int residualWidth;
		if (heroGauge) {
			residualWidth = panelW * heroResidual / maxValue;
		} else {
			residualWidth = panelW * targetResidual / maxValue;
		}
		// A live value too small for a pixel still shows 1 px when a residual colour is given.
		if (residualColor > 0 && value > 0 && fillWidth == 0) {
			fillWidth = 1;
		}
		panelGraphics.setColor(topColor);
		panelGraphics.fillRect(panelX, panelY, fillWidth, 2);
		panelGraphics.setColor(bottomColor);
		panelGraphics.fillRect(panelX, panelY + 2, fillWidth, 1);

		if (residualColor > -1) {
			panelGraphics.setColor(residualColor);
			panelGraphics.fillRect(panelX + fillWidth, panelY, residualWidth, 3);
			if (heroGauge) {
				if (heroResidual > 0) {
					// The residual shrinks by a 25th of maxValue per paint: maxValue 200 takes 8,
					// so 40 becomes 32.
					heroResidual -= maxValue / 25;
					if (heroResidual < 0) {
						heroResidual = 0;
					}
				}
			} else if (targetResidual > 0) {
				targetResidual -= maxValue / 25;
				if (targetResidual < 0) {
					targetResidual = 0;
				}
			}
		}
	}






    // Remaining frames for each message line; 0 means the line is free.







    public void drawHud(final Graphics g) {
        // Image ids start at -1 and index ImageCache.images directly, so every id used here must
        // be set before the first draw.
        g.drawImage(ImageCache.images[backgroundImage], 0, 0, Graphics.TOP | Graphics.LEFT);
        int x = 17;
        int y = 2;
        // The countdown, or the round counted from 1 in endless mode, is drawn when not negative.
        short shown = GameSession.hintTimer;
        if (GameSession.summonerMode) {
            shown = (short) (GameSession.waveLevel + 1);
        }
        if (shown > -1) {
            g.drawImage(ImageCache.images[fontImage], x, y, Graphics.TOP | Graphics.LEFT);
            TextRenderer.drawNumber(g, bulletBarIcon, shown, 20, 9, ImageCache.images[bulletBarIcon].getWidth() / 10, 3, 3, Graphics.TOP | Graphics.LEFT);
        }
        // Target panel: gauge, kind icon (blinking at 0 hp), a team cell and two fixed cells from
        // the 11-px cursorY strip; level-2 enemies add cells 8 to 11.
        if (GameSession.hudTarget > -1) {
            x = 99;
            y = 19;
            g.setClip(0, 0, 240, 320);
            g.drawImage(ImageCache.images[cursorImage], x, y, Graphics.TOP | Graphics.LEFT);
            drawGauge(g, x + 5, y + 2, 86, world.units[GameSession.hudTarget].hp, world.units[GameSession.hudTarget].maxHp, 16581120, 15621392, 16433087, false);
            if (world.units[GameSession.hudTarget].hp > 0 || GameCanvas.animTick % 4 > 1) {
                x = 201;
                y = 3;
                if (world.units[GameSession.hudTarget].unitType < 35) {
                    g.drawImage(ImageCache.images[GameSession.iconIds[world.units[GameSession.hudTarget].unitType]], x, y, Graphics.TOP | Graphics.LEFT);
                }
                else if (world.units[GameSession.hudTarget].unitType >= 51 && world.units[GameSession.hudTarget].unitType <= 54) {
                    g.drawImage(ImageCache.images[GameSession.iconIds[world.units[GameSession.hudTarget].unitType - 16]], x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            x = 160;
            y = 3;
            g.setClip(x, y, 11, 11);
            g.drawImage(ImageCache.images[GameSession.cursorY], x - world.units[GameSession.hudTarget].team * 11, y, Graphics.TOP | Graphics.LEFT);
            x += 12;
            g.setClip(x, y, 11, 11);
            g.drawImage(ImageCache.images[GameSession.cursorY], x - 66, y, Graphics.TOP | Graphics.LEFT);
            x += 12;
            g.setClip(x, y, 11, 11);
            g.drawImage(ImageCache.images[GameSession.cursorY], x - 77, y, Graphics.TOP | Graphics.LEFT);
            if (world.units[GameSession.hudTarget].unitType <= 35 && world.units[GameSession.hudTarget].level == 2) {
                x = 106;
                y = 3;
                for (int i = 0; i < 4; ++i) {
                    g.setClip(x, y, 11, 11);
                    g.drawImage(ImageCache.images[GameSession.cursorY], x - (8 + i) * 11, y, Graphics.TOP | Graphics.LEFT);
                    x += 12;
                }
            }
        }
        x = 0;
        y = 288;
        g.setClip(0, 0, 240, 320);
        g.drawImage(ImageCache.images[GameSession.footerLeftImage], x, y, Graphics.TOP | Graphics.LEFT);
        x += ImageCache.images[GameSession.footerLeftImage].getWidth();
        // Repeats bannerImage between the left piece and barImage: x 40, bar 60 and tile 30 give
        // 140 / 30 + 1 = 5 tiles.
        for (int j = (240 - x - ImageCache.images[GameSession.barImage].getWidth()) / ImageCache.images[GameSession.bannerImage].getWidth() + 1; j > 0; --j) {
            g.drawImage(ImageCache.images[GameSession.bannerImage], x + (j - 1) * ImageCache.images[GameSession.bannerImage].getWidth(), y, Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(ImageCache.images[GameSession.barImage], 240, y, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(ImageCache.images[GameSession.iconIds[GameSession.stageIndex]], 13, y + 5, Graphics.TOP | Graphics.LEFT);
        x = 48;
        y = 299;
        g.drawImage(ImageCache.images[GameSession.cursorImage], x, y, Graphics.TOP | Graphics.LEFT);
        drawGauge(g, 53, y + 2, 86, world.units[world.heroIndex].hp, world.units[world.heroIndex].maxHp, 16581120, 15621392, 16433087, true);
        // Health as a number, then the last cell of the 11-cell meterIcon strip, then maxHp;
        // energy repeats this below.
        TextRenderer.drawNumber(g, GameSession.meterIcon, world.units[world.heroIndex].hp, 154, 300, ImageCache.images[GameSession.meterIcon].getWidth() / 11, 1, 0, Graphics.HCENTER | Graphics.TOP);
        g.setClip(164, 300, ImageCache.images[GameSession.meterIcon].getWidth() / 11, ImageCache.images[GameSession.meterIcon].getHeight());
        g.drawImage(ImageCache.images[GameSession.meterIcon], 164 - ImageCache.images[GameSession.meterIcon].getWidth() / 11 * 10, 300, Graphics.TOP | Graphics.LEFT);
        TextRenderer.drawNumber(g, GameSession.meterIcon, world.units[world.heroIndex].maxHp, 175, 300, ImageCache.images[GameSession.meterIcon].getWidth() / 11, 1, 0, Graphics.HCENTER | Graphics.TOP);
        g.setClip(0, 0, 240, 320);
        x = 48;
        y = 309;
        g.drawImage(ImageCache.images[GameSession.cursorImage], x, y, Graphics.TOP | Graphics.LEFT);
        drawGauge(g, 53, y + 2, 86, GameSession.energy, GameSession.maxEnergy, 80638, 65535, -1, true);
        TextRenderer.drawNumber(g, GameSession.meterIcon, GameSession.energy, 154, 310, ImageCache.images[GameSession.meterIcon].getWidth() / 11, 1, 0, Graphics.HCENTER | Graphics.TOP);
        g.setClip(164, 310, ImageCache.images[GameSession.meterIcon].getWidth() / 11, ImageCache.images[GameSession.meterIcon].getHeight());
        g.drawImage(ImageCache.images[GameSession.meterIcon], 164 - ImageCache.images[GameSession.meterIcon].getWidth() / 11 * 10, 310, Graphics.TOP | Graphics.LEFT);
        TextRenderer.drawNumber(g, GameSession.meterIcon, GameSession.maxEnergy, 175, 310, ImageCache.images[GameSession.meterIcon].getWidth() / 11, 1, 0, Graphics.HCENTER | Graphics.TOP);
        y = 292;
        x = 57;
        // bodyImage holds 12 cells; cells 10 and 11 come before the hero's level.
        int cellWidth = ImageCache.images[GameSession.bodyImage].getWidth() / 12;
        g.setClip(x, y, cellWidth, ImageCache.images[GameSession.bodyImage].getHeight());
        g.drawImage(ImageCache.images[GameSession.bodyImage], x - cellWidth * 10, y, Graphics.TOP | Graphics.LEFT);
        x += cellWidth + 1;
        g.setClip(x, y, cellWidth, ImageCache.images[GameSession.bodyImage].getHeight());
        g.drawImage(ImageCache.images[GameSession.bodyImage], x - cellWidth * 11, y, Graphics.TOP | Graphics.LEFT);
        x = x + cellWidth + 3;
        TextRenderer.drawNumber(g, GameSession.bodyImage, world.units[world.heroIndex].level, x, y, cellWidth, 1, 0, Graphics.TOP | Graphics.LEFT);
        if (GameSession.bonusTimer > 0) {
            GameSession.bonusIcon.draw(g, 0, 0);
        }
    }

    // Messages slide in and out during the first and last few frames of their countdown.
    public void drawMessages(final Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setFont(GameCanvas.font);
        for (int i = 4; i >= 0; --i) {
            if (heroRanks[i] > 0) {
                --heroRanks[i];
                if (heroRanks[i] != 0) {
                    // Counts of 28 and above are not drawn; 27 to 25 slide in from 3/4, 1/2 and
                    // 1/4 of the width to the left, 24 to 4 show fully, 3 to 1 slide out, and 0
                    // frees the slot.
                    if (heroRanks[i] < 28) {
                        if (heroRanks[i] >= 4 && heroRanks[i] <= 24) {
                            // Slot i sits i + 1 rows above y 296.
                            TextRenderer.draw(graphics, labels[i], 2, 296 - (i + 1) * GameCanvas.rowHeight, Graphics.TOP | Graphics.LEFT, 16776960, 0);
                        }
                        else if (heroRanks[i] == 3 || heroRanks[i] == 25) {
                            TextRenderer.draw(graphics, labels[i], 2 - (GameCanvas.font.stringWidth(labels[i]) >> 2), 296 - (i + 1) * GameCanvas.rowHeight, Graphics.TOP | Graphics.LEFT, 16776960, 0);
                        }
                        else if (heroRanks[i] == 2 || heroRanks[i] == 26) {
                            TextRenderer.draw(graphics, labels[i], 2 - (GameCanvas.font.stringWidth(labels[i]) >> 1), 296 - (i + 1) * GameCanvas.rowHeight, Graphics.TOP | Graphics.LEFT, 16776960, 0);
                        }
                        else if (heroRanks[i] == 1 || heroRanks[i] == 27) {
                            TextRenderer.draw(graphics, labels[i], 2 - (GameCanvas.font.stringWidth(labels[i]) * 3 >> 2), 296 - (i + 1) * GameCanvas.rowHeight, Graphics.TOP | Graphics.LEFT, 16776960, 0);
                        }
                    }
                }
                else {
                    this.labels[i] = null;
                }
            }
        }
    }

    public void drawOverlay(Graphics graphics) {
    }

    public void drawPlaceholder(final Graphics graphics) {
    }

    public void spawnNumberEffect(final int actorIndex, final int value, final int type) {
        // Uses the first free of ten effect slots; when all are busy the number is dropped.
        for (int i = 0; i < 10; ++i) {
            if (world.effects[i].mode == 0) {
                world.effects[i].setNumber(actorIndex, value, type);
                break;
            }
        }
    }

    public void spawnTextEffect(final int actorIndex, final String text, final int type) {
        for (int i = 0; i < 10; ++i) {
            if (world.effects[i].mode == 0) {
                world.effects[i].setText(actorIndex, text, type);
                break;
            }
        }
    }

    public void spawnPickupEffect(final int unit, final int sequence) {
        for (int i = 0; i < 10; ++i) {
            if (world.effects[i].mode == 0) {
                world.effects[i].setEffect((short) 160, sequence, world.units[unit].posX, world.units[unit].posY);
                break;
            }
        }
    }

    public void showMessage(final String text) {
        // A new message gets 4 frames more than the longest running one, at least 28, so one added
        // beside a message at 26 gets 30 and stays hidden for two paints. If all five slots are
        // busy the text is dropped.
        int longest = 24;
        for (int i = 4; i >= 0; --i) {
            if (heroRanks[i] > 0) {
                longest = Math.max(longest, heroRanks[i]);
            }
        }
        for (int j = 0; j < 5; ++j) {
            if (heroRanks[j] == 0) {
                labels[j] = text;
                System.out.println(new StringBuffer().append("\u63d0\u793a\uff1a").append(text).toString());
                heroRanks[j] = (byte)(longest + 4);
                break;
            }
        }
    }

    public void fireBullet(final int shooter, final short kind, final int x, final int y, byte damage, final int dir) {
        // Takes the first slot from bulletStart in state 0; with none free it prints and returns.
        int bullet = world.bulletStart;
        while (world.units[bullet].state > 0) {
            ++bullet;
            if (bullet == world.bulletStart + GameData.bulletCount) {
                System.out.println("Bullet overflow.");
                return;
            }
        }
        world.units[bullet].init(kind);
        UnitTables.applyStats(world.units[bullet]);
        // applyStats' cooldown of 300 would hold a spawned monster still for 300 frames
        world.units[bullet].cooldown = 0;
        // A negative damage spawns the bullet at the hero instead of at (x, y), with dir 1, and
        // its magnitude becomes the damage. Kind 84 is scattered around the hero by -40 +
        // randomInt(80) on each axis.
        if (damage < 0) {
            world.units[bullet].facing = 1;
            if (kind == 84) {
                world.units[bullet].posX = world.units[world.heroIndex].posX - 40 + TextRenderer.nextRandom(80);
                world.units[bullet].posY = world.units[world.heroIndex].posY - 40 + TextRenderer.nextRandom(80);
            }
            else {
                world.units[bullet].posX = world.units[world.heroIndex].posX;
                world.units[bullet].posY = world.units[world.heroIndex].posY;
            }
            damage = (byte) Math.abs(damage);
        }
        else {
            world.units[bullet].facing = (byte)dir;
            // For dir 0 and 2 the bullet starts exactly at x. For other dirs it is moved 10 px
            // against facing() * 2 - 1.
            if (dir == 0 || dir == 2) {
                world.units[bullet].posX = x;
            }
            else {
                world.units[bullet].posX = x - (world.units[bullet].facingSign() * 2 - 1) * 10;
            }
            world.units[bullet].posY = y;
        }
        // Kinds 41 to 47, 70, 81 and 84 use action 1; others the facing pair 3 + facingSign.
        if ((kind >= 41 && kind <= 47) || kind == 70 || kind == 81 || kind == 84) {
            world.units[bullet].setAction(1);
        }
        else {
            world.units[bullet].setAction(3 + world.units[bullet].facingSign());
        }
        // A zero damage keeps the damage set by UnitTables.applyStats.
        if (damage != 0) {
            world.units[bullet].baseDmg = (short) damage;
        }
        world.units[bullet].delay = 0;
        // A negative shooter index keeps the team that init gave the kind.
        if (shooter >= 0) {
            world.units[bullet].team = world.units[shooter].team;
        }
        // Kinds 78 and 80 take their camp from the shooter's kind, so they need shooter >= 0. A
        // shooter kind up to 5 gives camp 6; any other gives camp 7 with aimed set.
        if (world.units[bullet].unitType != 78 && world.units[bullet].unitType != 80) {
            // Camps by kind: 74 to 79 except 78 take 6; 71 takes 7 with delay 40; 70, 72, 73 and
            // 81 to 84 take 7; pickups 41 to 47 take 2; kinds up to 35 take 2 with aimed 1 and
            // their action refreshed.
            if (world.units[bullet].unitType >= 74 && world.units[bullet].unitType <= 80) {
                world.units[bullet].camp = 6;
            }
            else if (world.units[bullet].unitType == 71) {
                world.units[bullet].delay = 40;
                world.units[bullet].camp = 7;
            }
            else if (world.units[bullet].unitType == 70 || world.units[bullet].unitType == 72 || world.units[bullet].unitType == 73 || (world.units[bullet].unitType >= 81 && world.units[bullet].unitType <= 84)) {
                world.units[bullet].camp = 7;
            }
            else if (world.units[bullet].unitType >= 41 && world.units[bullet].unitType <= 47) {
                world.units[bullet].camp = 2;
            }
            else if (world.units[bullet].unitType <= 35) {
                world.units[bullet].camp = 2;
                world.units[bullet].aimed = 1;
                this.setActorState(bullet, world.units[bullet].state);
            }
        }
        else if (world.units[shooter].unitType <= 5) {
            world.units[bullet].camp = 6;
            world.units[bullet].aimed = 0;
        }
        else {
            world.units[bullet].camp = 7;
            world.units[bullet].aimed = 1;
        }
    }

    public void updateUnits() {
        int unit;
        for (int i = this.actorCount - 1; i >= 0; --i) {
            unit = this.actorOrder[i];
            // Normally every unit animates; during a flash only kinds up to 5 do, unless barMax is
            // above 20, when all do.
            if (fadeFrame <= -1 || world.units[unit].unitType <= 5) {
                world.units[unit].update();
            }
            else if (barMax > 20) {
                world.units[unit].update();
            }
            // hitFlash and stun count down only in play.
            if (mode == 41) {
                if (world.units[unit].hitFlash > 0) {
                    world.units[unit].hitFlash--;
                }
                if (world.units[unit].stun > 0) {
                    world.units[unit].stun--;
                }
            }
            if (world.units[unit].state == 11) {
                // Knocked-down units slide 10 px back per frame plus dir vertically: facingSign 0
                // gives posX - 10.
                this.moveUnit(unit, world.units[unit].posX + ((world.units[unit].facingSign() << 1) - 1) * 10, world.units[unit].posY + world.units[unit].dir, 10 + Math.abs(world.units[unit].dir), false);
            }
        }
        if (GameSession.bonusTimer > 0) {
            --GameSession.bonusTimer;
            // The bonuses are cleared only on the frame the bonus timer runs out.
            if (GameSession.bonusTimer == 0) {
                GameSession.bonusAttack = 0;
                GameSession.bonusDefense = 0;
                GameSession.bonusSpeed = 0;
                GameSession.bonusCrit = 0;
            }
        }
        for (int i = 9; i >= 0; --i) {
            if (world.effects[i].mode != 0) {
                world.effects[i].update();
            }
        }
    }

    public void collectVisible() {
        this.actorCount = 0;
        for (int i = world.bulletStart + GameData.bulletCount - 1; i >= 0; --i) {
            // Units more than 160 px outside the camera view are left out; such projectiles (camps
            // 6, 7) other than kinds 36 to 40 are removed, and kinds 40 and 53 stay listed
            // wherever they are.
            if (world.units[i].posX < world.camera.x - 160 || world.units[i].posX > world.camera.x + 240 + 160 || world.units[i].posY < world.camera.y - 160 || world.units[i].posY > world.camera.y + 320 + 160) {
                if (world.units[i].camp == 6 || world.units[i].camp == 7) {
                    if (world.units[i].unitType < 36 || world.units[i].unitType > 40) {
                        this.setActorState(i, (byte)0);
                    }
                }
                if (world.units[i].unitType == 53 || world.units[i].unitType == 40) {
                    this.actorOrder[this.actorCount++] = i;
                }
            }
            else {
                this.actorOrder[this.actorCount++] = i;
            }
        }
        // Sort by depth, then by y, so later entries are drawn on top.
        for (int j = this.actorCount - 1; j > 0; --j) {
            for (int k = j - 1; k >= 0; --k) {
                // Pairs swap so the higher layer, then the larger y, moves to the lower index.
                if (world.units[this.actorOrder[j]].layer > world.units[this.actorOrder[k]].layer || (world.units[this.actorOrder[j]].layer == world.units[this.actorOrder[k]].layer && world.units[this.actorOrder[j]].posY > world.units[this.actorOrder[k]].posY)) {
                    final int unit = this.actorOrder[j];
                    this.actorOrder[j] = this.actorOrder[k];
                    this.actorOrder[k] = unit;
                }
            }
        }
    }

    public void loadStage() {
        // The track is column 2 of the round's levelTable row.
        int track = GameData.levelTable[GameSession.waveLevel][2];
        // Values above 3 move down by one, so 3 and 4 both select track 3, and 5 selects 4.
        if (track > 3) {
            --track;
        }
        // A player loaded with another track is closed and dropped first. System.gc() runs before
        // each new MusicPlayer is allocated.
        if (GameCanvas.musicPlayer != null && GameCanvas.musicPlayer.loadedTrack != track) {
            GameCanvas.musicPlayer.close();
            GameCanvas.musicPlayer = null;
            System.gc();
            GameCanvas.musicPlayer = new MusicPlayer();
        }
        else if (GameCanvas.musicPlayer == null) {
            System.gc();
            GameCanvas.musicPlayer = new MusicPlayer();
        }
        // musicState becomes 2 only when load succeeds; otherwise it is left unchanged.
        if (GameCanvas.musicPlayer.load(1, track)) {
            GameCanvas.musicState = 2;
        }
    }

    public byte relationBetween(final short camp, final short other) {
        // Returns 1 when the first camp acts on the second in resolvePair, -1 when the pair must
        // be swapped, 0 to ignore it. Camp 2 against camp 0 gives -1, so the camp-0 unit goes
        // first.
        if (camp == 0) {
            if (other == 2 || other == 1 || other == 3 || other == 4 || other == 5 || other == 7 || other == 10 || other == 0) {
                return 1;
            }
        } else if (camp == 1) {
            if (other == 2 || other == 1 || other == 4 || other == 5 || other == 7) {
                return 1;
            }
        } else if (camp == 2) {
            if (other == 2 || other == 5 || other == 6) {
                return 1;
            }
            if (other == 0 || other == 1) {
                return -1;
            }
        } else if (camp == 3) {
            if (other == 5) {
                return 1;
            }
            if (other == 0) {
                return -1;
            }
        } else if (camp == 4) {
            if (other == 0 || other == 1) {
                return -1;
            }
        } else if (camp == 5) {
            if (other == 6 || other == 7) {
                return 1;
            }
            if (other == 0 || other == 1 || other == 2 || other == 3) {
                return -1;
            }
        } else if (camp == 6) {
            if (other == 2 || other == 5) {
                return -1;
            }
        } else if (camp == 7) {
            if (other == 0 || other == 1 || other == 5) {
                return -1;
            }
        } else if (camp == 10) {
            if (other == 0) {
                return -1;
            }
        }
        return 0;
    }

    public String describeState(final int code) {
        // Sets flags and moveSpeed for the scene: -1 gives flags 0, which blocks keys 1, 3, 5 and
        // 7 and clears the phase pause; -2 gives flags 2, the phase mode updatePhase and
        // tickRespawns test; others give 1 and set active.
        GameSession.active = false;
        switch (code) {
            default: {
                GameSession.flags = 1;
                GameSession.moveSpeed = GameData.stageValues[GameSession.stageIndex];
                GameSession.active = true;
                break;
            }
            case -1: {
                GameSession.flags = 0;
                GameSession.moveSpeed = GameData.stageValues[GameSession.stageIndex];
                this.menuIndex = 0;
                this.cooldown = 0;
                break;
            }
            case -2: {
                GameSession.flags = 2;
                GameSession.moveSpeed = GameData.stageValues[GameSession.stageIndex];
                break;
            }
        }
        // Returns code as decimal text, for example "-2".
        return new StringBuffer().append(code).append("").toString();
    }

    public static void initBuffer() {
    }

    public static void checkSlot(final int id) {
        if (GameCanvas.recordStore.read(id) == null) {
            return;
        }
    }

    public void handleEvent(final int n, final Effect effect) {
    }

    public void fireRadial(final int shooter, final short kind) {
        // Fills eight bullet slots with kind around the shooter: four diagonal points 32 px out
        // with stun 2, points 40 px right, left and below with stun 4, and the centre with stun 0.
        // Camp 6 for the hero's shots, 7 otherwise.
        int i = world.bulletStart;
        final int x = world.units[shooter].posX;
        final int y = world.units[shooter].posY;
        final int stun = 2;
        for (int j = 7; j >= 0; --j) {
            while (world.units[i].state > 0) {
                if (++i == world.bulletStart + GameData.bulletCount) {
                    System.out.println("resetSkill01 failed. Bullet overflow.");
                    return;
                }
            }
            world.units[i].init(kind);
            if (shooter == world.heroIndex) {
                world.units[i].camp = 6;
            }
            else {
                world.units[i].camp = 7;
            }
            this.setActorState(i, (byte)1);
            world.units[i].burst = 0;
            world.units[i].hits = 1;
            switch (j) {
                case 1: {
                    world.units[i].posX = x + 32;
                    world.units[i].posY = y + 32;
                    world.units[i].stun = (byte)stun;
                    break;
                }
                case 2: {
                    world.units[i].posX = x + 32;
                    world.units[i].posY = y - 32;
                    world.units[i].stun = (byte)stun;
                    break;
                }
                case 3: {
                    world.units[i].posX = x - 32;
                    world.units[i].posY = y + 32;
                    world.units[i].stun = (byte)stun;
                    break;
                }
                case 4: {
                    world.units[i].posX = x - 32;
                    world.units[i].posY = y - 32;
                    world.units[i].stun = (byte)stun;
                    break;
                }
                case 5: {
                    world.units[i].posX = x + 40;
                    world.units[i].posY = y;
                    world.units[i].stun = (byte)(stun << 1);
                    break;
                }
                case 6: {
                    world.units[i].posX = x - 40;
                    world.units[i].posY = y;
                    world.units[i].stun = (byte)(stun << 1);
                    break;
                }
                case 7: {
                    world.units[i].posX = x;
                    world.units[i].posY = y + 40;
                    world.units[i].stun = (byte)(stun << 1);
                    break;
                }
                case 8: {
                    world.units[i].posX = x;
                    world.units[i].posY = y - 40;
                    world.units[i].stun = (byte)(stun << 1);
                    break;
                }
                case 0: {
                    world.units[i].posX = x;
                    world.units[i].posY = y;
                    world.units[i].stun = 0;
                    break;
                }
            }
            // Offsets are turned by the shooter's facing; burst is 0, so the speeds start at 0.
            this.placeRelative(i, shooter, world.units[i].posX - x, world.units[i].posY - y, world.units[i].burst, world.units[i].burst);
        }
    }

    // Places a unit relative to another one, rotating the offsets and speeds by the other unit's direction.
    public void placeRelative(final int unit, final int anchor, final int offsetX, final int offsetY, final int speedX, final int speedY) {
        // Offsets (offsetX, offsetY) and speeds (speedX, speedY) are written for dir 1 and turned
        // a quarter turn per direction. For example, offset (10, 5) becomes x + 5, y - 10 for dir 0
        // and x - 10, y - 5 for dir 3. A dir outside 0 to 3 leaves the unit untouched, and speeds
        // are cut to a byte.
        if (world.units[anchor].facing == 0) {
            world.units[unit].posX = world.units[anchor].posX + offsetY;
            world.units[unit].posY = world.units[anchor].posY - offsetX;
            world.units[unit].vx = (byte)speedY;
            world.units[unit].vy = (byte)(-speedX);
        }
        else if (world.units[anchor].facing == 1) {
            world.units[unit].posX = world.units[anchor].posX + offsetX;
            world.units[unit].posY = world.units[anchor].posY + offsetY;
            world.units[unit].vx = (byte)speedX;
            world.units[unit].vy = (byte)speedY;
        }
        else if (world.units[anchor].facing == 2) {
            world.units[unit].posX = world.units[anchor].posX - offsetY;
            world.units[unit].posY = world.units[anchor].posY + offsetX;
            world.units[unit].vx = (byte)(-speedY);
            world.units[unit].vy = (byte)speedX;
        }
        else if (world.units[anchor].facing == 3) {
            world.units[unit].posX = world.units[anchor].posX - offsetX;
            world.units[unit].posY = world.units[anchor].posY - offsetY;
            world.units[unit].vx = (byte)(-speedX);
            world.units[unit].vy = (byte)(-speedY);
        }
    }

    public void drawFade(final Graphics graphics) {
        final byte[] pattern = { 0, 0, 1, 1, 0, 1, 1, 0, 1, 0, 0, 1, 1, 0, 1, 0, 0, 0, 1, 1, 0, 1, 1, 1, 1, 1 };
        if (fadeFrame < 0) {
            return;
        }
        // The frame advances before drawing, so pattern[0] is never shown. With barMax at its
        // default of 100, the pattern runs for 25 frames (indices 1 to 25), then fadeFrame goes
        // back to -1.
        ++fadeFrame;
        if (fadeFrame >= barMax || fadeFrame >= pattern.length) {
            fadeFrame = -1;
        }
        else {
            graphics.setClip(0, 0, 240, 320);
            // Each pattern value picks barColors[0] or barColors[1] for that frame.
            graphics.setColor(barColors[pattern[fadeFrame]]);
            graphics.fillRect(0, 0, 240, 320);
        }
    }
}
