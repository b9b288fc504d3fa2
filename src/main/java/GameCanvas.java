/*
 * Runs the whole application as a full-screen canvas driven by a state machine keyed by small
 * integer codes. run() loops while running and asks for a repaint about every 62 ms, and each
 * paint() does the frame's work in a fixed order. First it hands buffered input to the current
 * state, then it calls the leaving state's exit handler and the entering state's enter handler,
 * then the current state's per-frame tick, and last its draw routine. Handlers ask for a move by
 * writing nextState, and the switch happens on the next frame. Static fields hold ImageCache ids
 * (-1 meaning not loaded), the save records, the sound settings and the GameSession that the game
 * states hand their work to.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * The owning MIDlet; run() and the exit paths call its destroyApp(true) to end the
     * application.
     */
    private Main midlet;
    Display display;
    public static Random random;
    /**
     * Keeps the run() loop going; pause() clears it, after which the loop ends and
     * destroyApp(true) is called.
     */
    public boolean running;
    /**
     * Set by hideNotify and cleared by showNotify or resume(); while it is set, run() skips
     * repaint, so no input, state or drawing work happens.
     */
    public boolean paused;
    /**
     * Frame counter advanced by updateState from 0 up to 2520 and then back to 0; drawing code
     * reads it modulo 4, 6 or 8 for blinking and for arrows that bob by 0 to 2 pixels.
     */
    public static int animTick;
    /**
     * Per-state counter whose meaning depends on the state: frames shown in the logo state, reveal
     * step 0..8 on the title screen.
     */
    public static int stateTimer;
    /**
     * Requested state; exitState and changeState compare it with currentState on the next paint
     * and perform the switch when they differ.
     */
    public static int nextState;
    public static int currentState;
    /**
     * State that was current before the most recent switch, recorded by changeState.
     */
    public int previousState;
    public int spareCount;
    public static ImageCache resources;
    public static GameSession gameSession;
    public static TextPanel textPanel;
    public static MusicPlayer musicPlayer;
    public static SaveRecords recordStore;
    public static MenuList menuList;
    public static Font font;
    public static Font currentFont;
    /**
     * Vertical offset that centres the font inside a row of rowHeight; with a 16 px font,
     * rowHeight is 20 and the offset is (20 - 16) >> 1 = 2.
     */
    public static int fontOffset;
    public static int fontHeight;
    /**
     * Menu row height: at least 20 px, or font height + 2 when the font is taller.
     */
    public static byte rowHeight;
    /**
     * Read position in keyBuffer while handleInput drains released keys.
     */
    private int keyIndex;
    private int keyCount;
    /**
     * Up to eight mapped key codes from keyReleased, emptied on every handleInput call.
     */
    private int[] keyBuffer;
    /**
     * Mapped code of the latest key press, or -1 once handleInput has consumed it; a newer press
     * overwrites an older one that has not been handled yet.
     */
    private int pendingKey;
    public boolean spareFlag;
    public int yesWidth;
    public int noWidth;
    public int textRowHeight;
    public int spareValue;
    public int spareIndex;
    /**
     * Music state: 0 when nothing is loaded, 2 when a track is loaded but stopped, 1 while
     * playSound(1) has it playing.
     */
    public static byte musicState;
    /**
     * Volume level from 0 to 10, changed in steps of 2 on the settings screen and stored as byte 0
     * of record 1.
     */
    public static byte soundLevel;
    public static byte spareByte;
    public static byte musicBank;
    /**
     * Set to 1 by hideNotify when sound is on; paint then shows only a prompt, until keyPressed
     * sees mapped code 10 and clears it.
     */
    public static byte showContinue;
    public static long frameStart;
    /**
     * Start time of the previous frame; hideNotify and showNotify use it as the current time.
     */
    public static long lastFrameTime;
    /**
     * Time taken by showNotify or enterGame; at each hideNotify during a game, the span from here
     * to lastFrameTime is added to pausedTotal.
     */
    public static long pauseStart;
    public static long pausedTotal;
    /**
     * Contents of record 1, where byte 0 is soundLevel; loadSettings fills it and the settings
     * screen writes it back.
     */
    public static byte[] saveBytes;
    /**
     * Image ids handed out by ImageCache.load; -1 means that no image is currently held for that
     * slot.
     */
    public static int bgImageId = -1;
    public static int title1Id = -1;
    public static int titleId = -1;
    public static int title2Id = -1;
    public static int title3Id = -1;
    public static int legalId = -1;
    public static int menuBgId = -1;
    public Popup popup;
    public int spareTotal;
    public static int spareId = -1;
    /**
     * True from enterGame until the player quits through the exit confirmation; while it is set,
     * the menu state works as the pause menu over the running game.
     */
    public static boolean gameStarted;
    /**
     * Chooses how enterGame starts a session: without it, gameSession.applyPendingState() runs;
     * with it, GameSession.checkSlot(1) runs and pauseStart is reset.
     */
    public static boolean hasSave;
    public static boolean soundOn;
    /**
     * Selected main menu or pause menu entry; the main menu shows three entries at a time,
     * starting at menuTop.
     */
    public byte menuCursor;
    public byte menuTop;
    public int scroll;
    public int textTotal;
    public int textIndex;
    public Runtime runtime;
    /**
     * Sum of up to ten frame intervals; run() turns it into averageFrameTime and starts over.
     */
    public long frameTimeSum;
    public long averageFrameTime;
    public byte frameSampleCount;
    public static int ui11Id = -1;
    public static int ui12Id = -1;
    public static int ui13Id = -1;
    public static int ui14Id = -1;
    public static int ui15Id = -1;
    public static int ui16Id = -1;
    public static int ui17Id = -1;
    public static int ui18Id = -1;
    public static int ui19Id = -1;
    public static int ui20Id = -1;
    public static int ui21Id = -1;
    /**
     * Images for the six character cells shown while those characters are locked.
     */
    public static int[] txIds = {-1, -1, -1, -1, -1, -1};
    /**
     * One entry per stage for 5 chapters of 5 stages: -1 means not finished, otherwise an index
     * into pinfenIds for the grade image; stored as record 3.
     */
    public static byte[] stageResults = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * killCount, headKillCount and deathMode are stored in record 2 by buildSaveData and also feed
     * the summon unlock checks.
     */
    public static int killCount = 0;
    public static int headKillCount = 0;
    public static byte deathMode = 0;
    SpriteSet spriteSet;
    /**
     * Five menu sprites: entries 0 to 2 are the row plates and entries 3 and 4 are the two markers
     * that follow the selected row.
     */
    Monster[] sprites;
    public static final byte MAX_SLOTS = 8;
    /**
     * Ids 0 to 5 are the grade images indexed by stageResults; ids 6 and 7 are the two tab images
     * of the stats screen.
     */
    int[] pinfenIds = {-1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Stats screen tab: 0 shows the per-chapter grades, 1 shows the totals.
     */
    byte hallSide = 0;
    byte chapterIndex = 0;
    /**
     * Picks the confirmation text and the action in state -8: 0 resets progress for a new game, 1
     * goes to the final screen before exit, 2 ends the running game and returns to the main menu.
     */
    byte actionType = 0;
    int lastImageId = -1;
    boolean spareFlag2;
    byte storyIndex = 0;
    /**
     * Fifteen stage-screen images: the low indices are stage previews in pairs (open, locked), 12
     * is the panel fill tile, 13 the corner sheet and 14 the digit strip.
     */
    int[] guankaIds = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * Stage within the chapter: 0..4 on the story stage screen, 0..5 on the survival pick screen.
     */
    byte stageIndex = 0;
    /**
     * Index of the furthest stage the player may enter; code caps it at 24, with /5 giving the
     * chapter and %5 the stage, and 0 makes the menu offer a new game instead of continue.
     */
    byte progress = 0;
    /**
     * Selected row (0..2) on the stage and survival screens: 0 changes the stage, 1 opens the
     * summon list, 2 starts play.
     */
    byte menuRow = 0;
    int[] zhaohuanIds = {-1, -1, -1, -1, -1};
    /**
     * Summon list lock flags; entry 0 starts unlocked and loadZhaohuan sets entries 1 to 4 from
     * the save data.
     */
    boolean[] unlocked = {true, false, false, false, false};
    byte characterIndex = 0;
    /**
     * Number of leading characters in the six-cell grid that may be chosen; loadCharacterSelect
     * computes it from progress.
     */
    byte unlockedLevels = 5;
    /**
     * -1 when idle; 2 counts down in tickSelect before a chosen character is applied; -2 keeps a
     * refusal message on screen until a confirm or back key.
     */
    byte noticeTimer = -1;
    /**
     * progress needed to unlock characters 1 to 5 in order; character 0 needs nothing.
     */
    public static final byte[] UNLOCK_LEVELS = {1, 2, 5, 9, 10};
    String noticeText = "";
    byte bgScroll = 0;
    /**
     * Vertical draw offset of the intro background, moved toward 0 by scrollIntro.
     */
    int bgOffset = 0;
    /**
     * Intro step: -1 while the background scrolls, then an index into the step table in drawIntro.
     */
    int introStep = 0;
    int beijingId = -1;
    int bossId = -1;
    int lightningId = -1;
    String bestScoreLabel = "本次最高积分：";
    String helpText = " 你可以免费上传游戏积分参与排名，与本游戏的其他玩家和好友进行挑战！";
    String[] messages = {"积分上传成功", "积分上传失败", "积分上传超时", "请稍后..."};

    /**
     * Constructor: sets up fonts, the shared helpers, music and the frame images, then marks the
     * canvas runnable; the thread that runs this object is started elsewhere.
     */
    public GameCanvas(Main midlet, Display display) {
        this.display = display;
        this.midlet = midlet;
        // currentState -1 differs from nextState -2, so the first paint enters the logo state
        // through changeState.
        currentState = -1;
        nextState = -2;
        previousState = currentState;
        keyCount = 0;
        keyBuffer = new int[8];
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        currentFont = font;
        fontHeight = font.getHeight();
        rowHeight = (byte)Math.max(20, fontHeight + 2);
        // Shift binds more loosely than subtraction, so this is (rowHeight - height) / 2.
        fontOffset = (rowHeight - font.getHeight() >> 1) - 0;
        resources = new ImageCache();
        gameStarted = false;
        textPanel = new TextPanel();
        textPanel.setFont(font);
        menuList = new MenuList();
        musicState = 0;
        musicBank = 1;
        musicPlayer = new MusicPlayer();
        // Bank 1, track 0 is the menu music; musicState becomes 2 (loaded) when it loads, and
        // playSound(1) starts it later.
        if (musicPlayer.load(musicBank, 0)) {
           musicState = 2; 
        }
        menuCursor = 0;
        menuTop = 0;
        setFullScreenMode(true);
        yesWidth = font.stringWidth("是") + 2;
        noWidth = font.stringWidth("否") + 2;
        textRowHeight = font.getHeight() + 2;
        // Only ids are handed out here; the loading state later walks every id from 0 to
        // ImageCache.count through resources.loadStep.
        ui12Id = ImageCache.load("ui12");
        ui13Id = ImageCache.load("ui13");
        ui14Id = ImageCache.load("ui14");
        ui15Id = ImageCache.load("ui15");
        ui16Id = ImageCache.load("ui16");
        ui17Id = ImageCache.load("ui17");
        ui18Id = ImageCache.load("ui18");
        ui19Id = ImageCache.load("ui19");
        ui20Id = ImageCache.load("ui20");
        ui21Id = ImageCache.load("ui21");
        random = new Random();
        runtime = Runtime.getRuntime();
        resume();
    }

    /**
     * Releases the game session, if there is one, drops the reference and clears the image cache
     * through resources.clear().
     */
    public void releaseSession() {
        if (gameSession != null) {
            gameSession.release();
        }

        gameSession = null;
        resources.clear();
    }

    public void resume() {
        running = true;
        paused = false;
    }

    public void pause() {
        running = false;
    }

    /**
     * Called when the canvas is hidden: it stops further frames, arms the continue prompt and
     * stops music when sound is on, and during a game stops the session and adds the visible span
     * to pausedTotal.
     */
    protected void hideNotify() {
        paused = true;
        if (soundOn) {
            showContinue = 1;
            playSound((byte)2);
        }

        if (gameStarted) {
            GameSession.active = false;
            pausedTotal += lastFrameTime - pauseStart;
            // In session mode 41, inputHistory is filled with -1 and the pause menu is requested,
            // so play does not resume straight into the game.
            if (gameSession.mode == 41) {
               for (int idx = 0; idx < gameSession.inputHistory.length; ++idx) {
                    gameSession.inputHistory[idx] = -1;
               }

               nextState = -6;
            }
        }
    }

    /**
     * Restarts frames; during a game, pauseStart is reset so that the next hideNotify counts only
     * from this point.
     */
    protected void showNotify() {
        paused = false;
        if (gameStarted) {
            pauseStart = lastFrameTime;
        }
    }

    /**
     * Main loop: one repaint per pass unless a popup is active or the canvas is paused. Each pass
     * yields until 52 ms have passed since frameStart and then sleeps 10 ms, so a frame drawn in
     * 20 ms still takes about 62 ms.
     */
    public void run() {
        while(running) {
            frameStart = System.currentTimeMillis();
            // Every ten samples, averageFrameTime becomes their mean; for example, intervals
            // summing to 620 ms give 62.
            if (frameSampleCount == 10) {
                averageFrameTime = frameTimeSum / (long)frameSampleCount;
                frameTimeSum = 0L;
                frameSampleCount = 0;
            }

            // Intervals of zero or less are not sampled, so the count and the sum stay consistent.
            if (frameStart - lastFrameTime > 0L) {
                frameTimeSum += frameStart - lastFrameTime;
                ++frameSampleCount;
            }

            lastFrameTime = frameStart;
            if (!popup.isActive() && !paused) {
                repaint();
                // serviceRepaints blocks until paint has finished, so all of this frame's state
                // work is done before the pacing wait.
                serviceRepaints();
            }

            while(System.currentTimeMillis() - frameStart < 52L) {
                Thread.yield();
            }

            try {
                Thread.sleep(10L);
            } catch (Exception e) {
            }
        }

        // Reached once pause() has cleared running; ends the application.
        midlet.destroyApp(true);
    }

    /**
     * Applies nextState: calls the enter handler for it and records the old state; exitState has
     * already run the handler for the state being left during this paint.
     */
    public void changeState() {
        // this test comes before the equality check below, so gameSession.applyPendingState() runs on every
        // frame in which nextState is -7 and a game is running, not only on the frame the state
        // changes.
        if (nextState == -7 && gameStarted) {
            gameSession.applyPendingState();
        }

        if (nextState == currentState) {
            return;
        }

        // Leaving the game state marks GameSession inactive.
        if (currentState == -7) {
            GameSession.active = false;
        }

        // Each new state starts its animation counter at 0.
        animTick = 0;
        switch (nextState) {
            case -20:
                showNotice();
                break;
            case -18:
                loadBeijing();
                break;
            case -17:
                loadGuanka();
                break;
            case -16:
                loadZhaohuan();
                break;
            case -15:
                loadPinfen();
                break;
            case -14:
                loadSelect();
                break;
            case -13:
                loadStage();
                break;
            case -12:
                loadCharacterSelect();
                break;
            case -11:
                startTitleExit();
                break;
            case -10:
                enterIdle();
                break;
            case -9:
                loadLast();
                break;
            case -8:
                showFinish();
                break;
            case -7:
                enterGame();
                break;
            case -6:
                enterMenu();
                break;
            case -5:
                loadTitle();
                break;
            case -4:
                initText();
                break;
            case -3:
                startMovie();
                break;
            case -2:
                enterLogo();
                break;
            case 1:
                showIntro();
                break;
            case 2:
                enterSettings();
                break;
            case 3:
                enterBlank();
                break;
            case 4:
                showAbout();
        }

        // Updated only after the enter handler, so handlers that test currentState still see the
        // state being left; for example, enterLogo tests it for -10.
        previousState = currentState;
        currentState = nextState;
    }

    /**
     * Per-frame tick: advances animTick and runs the current state's update; states that play
     * music call playSound(1) here each frame.
     */
    public void updateState() {
        if (animTick < 2520) {
            ++animTick;
        } else {
            animTick = 0;
        }

        switch (currentState) {
            case -20:
                tickNotice();
                break;
            case -18:
                scrollIntro();
                break;
            case -17:
                tickPick();
                break;
            case -16:
                tickMenu();
                break;
            case -15:
                showStats();
                break;
            case -14:
                tickFade();
                break;
            case -13:
                tickStage();
                break;
            case -12:
                tickSelect();
                break;
            case -11:
                noopTimer();
                break;
            case -10:
                stopSoundTick();
                break;
            case -9:
                noop9Tick();
                break;
            case -8:
                tickIdle();
                break;
            case -7:
                updateGame();
                break;
            case -6:
                tickMainMenu();
                break;
            case -5:
                titleIntro();
                break;
            case -4:
                tickLoading();
                break;
            case -3:
                checkSound();
                break;
            case -2:
                loadLogo();
                break;
            case 1:
                tickHelp();
                break;
            case 2:
                tickSettings();
                break;
            case 3:
                tickBlank();
                break;
            case 4:
                tickAbout();
        }

    }

    /**
     * Drives one frame. While the continue prompt is armed, it draws only that prompt and does no
     * input or state work; otherwise it does input, exit, enter, tick and then draw, in that
     * order.
     */
    protected void paint(Graphics graphics) {
        if (showContinue == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.drawString("请按左软键继续", 120, 150, Graphics.HCENTER | Graphics.TOP);
        } else {
            handleInput();
            exitState();
            changeState();
            updateState();
            // The layout is fixed at 240 x 320; on a larger screen, the strips to the right and
            // below are painted black.
            graphics.setColor(0);
            graphics.fillRect(240, 0, getWidth() - 240, getHeight());
            graphics.fillRect(0, 320, getWidth(), getHeight() - 320);
            graphics.setFont(font);
            switch (currentState) {
                case -20:
                    drawNotice(graphics);
                    break;
                case -18:
                    drawIntro(graphics);
                    break;
                case -17:
                    drawPick(graphics);
                    break;
                case -16:
                    drawList(graphics);
                    break;
                case -15:
                    drawStats(graphics);
                    break;
                case -14:
                    drawSelect(graphics);
                    break;
                case -13:
                    drawGuanka(graphics);
                    break;
                case -12:
                    drawCharacterSelect(graphics);
                    break;
                case -11:
                    drawEmptyPanel(graphics);
                    break;
                case -10:
                    drawEmpty(graphics);
                    break;
                case -9:
                    drawFinal(graphics);
                    break;
                case -8:
                    drawIdle(graphics);
                    break;
                case -7:
                    drawGame(graphics);
                    break;
                case -6:
                    drawMenu(graphics);
                    break;
                case -5:
                    drawTitle(graphics);
                    break;
                case -4:
                    drawText(graphics);
                    break;
                case -3:
                    drawBlank(graphics);
                    break;
                case -2:
                    drawLogoImage(graphics);
                    break;
                case 1:
                    drawHelp(graphics);
                    break;
                case 2:
                    drawSettings(graphics);
                    break;
                case 3:
                    drawNone(graphics);
                    break;
                case 4:
                    drawAbout(graphics);
            }

        }
    }

    /**
     * Calls the release handler of the state being left before changeState enters the next one;
     * does nothing when no switch is pending. State -3's exit handler is loadSettings, so the save
     * records are read as the sound check ends.
     */
    public void exitState() {
        if (nextState == currentState) {
            return;
        }
        switch (currentState) {
            case -20:
               exitNotice();
               break;
            case -18:
               releaseBeijing();
               break;
            case -17:
               releaseStageIcons();
               break;
            case -16:
               releaseList();
               break;
            case -15:
               releasePinfen();
               break;
            case -14:
               exitSelect();
               break;
            case -13:
               releaseGuanka();
               break;
            case -12:
               releaseCharacterIcons();
               break;
            case -11:
               noopPanel();
               break;
            case -10:
               noop6();
               break;
            case -9:
               exitLast();
               break;
            case -7:
               noopCheck();
               break;
            case -6:
                exitMenu();
                break;
            case -5:
                releaseTitle();
                break;
            case -4:
                exitLoading();
                break;
            case -3:
                loadSettings();
                break;
            case -2:
                releaseLogo();
                break;
            case 3:
                exitBlank();
        }

    }

    /**
     * While the continue prompt is up, only mapped code 10 is acted on and it dismisses the
     * prompt; otherwise the press is stored for the next handleInput.
     */
    public void keyPressed(int key) {
        if (showContinue == 1) {
            if (KeyMapper.map(key) == 10) {
                showContinue = 0;
            }

        } else {
            pendingKey = KeyMapper.map(key);
        }
    }

    /**
     * Releases are queued for states that read them; once eight are waiting, further releases are
     * dropped until the next frame empties the queue.
     */
    public void keyReleased(int key) {
        if (keyCount < 8) {
            keyBuffer[keyCount++] = KeyMapper.map(key);
        }
    }

    /**
     * Gives the stored press to the current state's key handler, if there is one, and drains the
     * release queue in states -7 and 3. Both are cleared afterwards, so a key never reaches two
     * frames or two states.
     */
    public void handleInput() {
        keyIndex = 0;

        switch (currentState) {
            case -20:
                if (pendingKey > -1) {
                    noticeKey(pendingKey);
                }
                break;
            case -18:
                if (pendingKey > -1) {
                    noop5(pendingKey);
                }
                break;
            case -17:
                if (pendingKey > -1) {
                    selectOption(pendingKey);
                }
                break;
            case -16:
                if (pendingKey > -1) {
                    listKey(pendingKey);
                }
                break;
            case -15:
                if (pendingKey > -1) {
                    statsKey(pendingKey);
                }
                break;
            case -14:
                if (pendingKey > -1) {
                    moveMenuCursor(pendingKey);
                }
                break;
            case -13:
                if (pendingKey > -1) {
                    skillKey(pendingKey);
                }
                break;
            case -12:
                if (pendingKey > -1) {
                    characterKey(pendingKey);
                }
                break;
            case -11:
                if (pendingKey > -1) {
                    noopIntro(pendingKey);
                }
                break;
            case -10:
                if (pendingKey > -1) {
                    noop12Key(pendingKey);
                }
                break;
            case -9:
                if (pendingKey > -1) {
                    dialogKey(pendingKey);
                }
                break;
            
            case -7:
                if (pendingKey > -1) {
                   gameKey(pendingKey);
                }

                // During a game each queued release goes to gameSession.removeSlot, in arrival
                // order.
                while(keyIndex < keyCount) {
                    gameKeyUp(keyBuffer[keyIndex++]);
                }
                break;  
            case -8:
                if (pendingKey > -1) {
                    menuAction(pendingKey);
                }
                break;            
            case -6:
                if (pendingKey > -1) {
                    handleMenuKey(pendingKey);
                }
                break;
            case -5:
                if (pendingKey > -1) {
                    titleKey(pendingKey);
                }
                break;
            
            case -3:
                if (pendingKey > -1) {
                    noop4Key(pendingKey);
                }
                break;
            case -2:
                if (pendingKey > -1) {
                    skipLogo(pendingKey);
                }
                break;
            case 1:
                if (pendingKey > -1) {
                    helpKey(pendingKey);
                }
                break;
            case 2:
                if (pendingKey > -1) {
                    settingsKey(pendingKey);
                    break;
                }
                break;
            case 3:
                if (pendingKey > -1) {
                    noop13Key(pendingKey);
                }

                while(keyIndex < keyCount) {
                    noop13(keyBuffer[keyIndex++]);
                }
                break;
            case 4:
                if (pendingKey > -1) {
                    aboutKey(pendingKey);
                }
        }

        // Presses and releases in states with no handler here, such as the loading state, are
        // discarded.
        keyCount = 0;
        pendingKey = -1;
    }

    /**
     * Starts the logo sequence at 0 unless coming from state -10; drawLogoImage returns early
     * while images[bgImageId] is null.
     */
    private void enterLogo() {
        if (currentState != -10) {
            stateTimer = 0;
        }

        bgImageId = -1;
    }

    private void loadLogo() {
        // a new logo image every 30 frames until none is found
        if (stateTimer % 30 == 0) {
            if (bgImageId > -1) {
                ImageCache.release(bgImageId);
                ImageCache.releaseAll();
                bgImageId = -1;
            }

            // The image name follows the timer: frame 0 loads "Logo1", frame 30 "Logo2", and so
            // on; the first name that yields no image moves on to state -3.
            bgImageId = ImageCache.load("Logo" + (stateTimer / 30 + 1));
            resources.loadSingle(bgImageId);
            if (ImageCache.images[bgImageId] == null) {
               nextState = -3;
            }
        }

        stateTimer++;
    }

    /**
     * Centres the current logo image on white; with a 200 x 100 image it is drawn at (20, 110).
     */
    private void drawLogoImage(Graphics graphics) {
        if (ImageCache.images[bgImageId] == null) {
           return;
        }

        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 240, 320);
        // As in the constructor, subtraction binds before the shift, so each coordinate is (screen
        // size - image size) / 2.
        graphics.drawImage(ImageCache.images[bgImageId], 240 - ImageCache.images[bgImageId].getWidth() >> 1, 320 - ImageCache.images[bgImageId].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Exit handler: the current logo image and the cache's other releasable images are let go.
     */
    private void releaseLogo() {
        ImageCache.release(bgImageId);
        ImageCache.releaseAll();
        bgImageId = -1;
    }

    /**
     * A key on frame 0 is ignored, so a press carried over from before has no effect; later
     * presses skip straight to state -3.
     */
    private void skipLogo(int key) {
        if (stateTimer == 0) {
            return;
        }

        nextState = -3;
    }

    /**
     * Sets the progress bar total to ImageCache.count + 2 and restarts the step index; coming from
     * state -10 leaves both as they were.
     */
    private void initText() {
        if (currentState != -10) {
            textTotal = ImageCache.count + 2;
            textIndex = 0;
        }

    }

    private void exitLoading() {
       
    }

    /**
     * one loading step per frame for indices 0 through ImageCache.count inclusive, then the title
     * state -5.
     */
    private void tickLoading() {
        // With ImageCache.count = 40, ids 0 through 40 are loaded over 41 frames and the 42nd
        // frame requests the title state; the bar reaches 41 of 42 before that.
        if (textIndex <= ImageCache.count) {
            resources.loadStep(textIndex);
            textIndex++;
        } else {
            nextState = -5;
        }

    }

    /**
     * Black screen with a progress bar at (34, 153), 172 x 5, filled in proportion to textIndex of
     * textTotal.
     */
    private void drawText(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setFont(font);
        TextRenderer.drawProgressBar(graphics, 34, 153, 172, 5, 0, 16777215, 16777215, textIndex, textTotal);
    }

    /**
     * Turns sound on and resets the timer, unless coming from state -10.
     */
    private void startMovie() {
        if (currentState != -10) {
            stateTimer = 0;
            soundOn = true;
        }
    }

    /**
     * Settings.enabled decides soundOn; the loading state is requested, and on the way out
     * loadSettings reads the records with this soundOn value.
     */
    private void checkSound() {
        if (Settings.enabled) {
            soundOn = true;
        } else {
            soundOn = false;
        }

        nextState = -4;
    }
    
    private void drawBlank(Graphics graphics) {
        
    }

    /**
     * Packs progress into 20 bytes: 0-3 killCount, 4-7 headKillCount, 8 progress, 9 attack level,
     * 10-13 attack exp, 14 defense level, 15-18 defense exp, 19 deathMode. The int byte order is
     * that of TextRenderer.intToBytes, and loadSaveData reads the same offsets.
     */
    public byte[] buildSaveData() {
        byte[] data = new byte[20];
        byte[] part = new byte[4];
        byte[] killBytes = TextRenderer.intToBytes(killCount);

        for (int idx = 0; idx < 4; ++idx) {
            data[idx] = killBytes[idx];
        }

        byte[] headBytes = TextRenderer.intToBytes(headKillCount);
        for (int idx = 0; idx < 4; ++idx) {
            data[idx + 4] = headBytes[idx];
        }

        data[8] = progress;
        data[9] = GameSession.attackLevel;
        byte[] goldBytes = TextRenderer.intToBytes(GameSession.attackExp);
        for (int idx = 0; idx < 4; ++idx) {
            data[idx + 10] = goldBytes[idx];
        }

        data[14] = GameSession.defenseLevel;
        byte[] statBytes = TextRenderer.intToBytes(GameSession.defenseExp);
        for (int idx = 0; idx < 4; ++idx) {
            data[idx + 15] = statBytes[idx];
        }

        data[19] = deathMode;
        return data;
    }

    /**
     * Reverse of buildSaveData: each 4-byte group is copied into one reused buffer and decoded;
     * data must hold at least 20 bytes.
     */
    public void loadSaveData(byte[] data) {
        byte[] part = new byte[4];
        for (int idx = 0; idx < 4; ++idx) {
            part[idx] = data[idx];
        }
        killCount = TextRenderer.bytesToInt(part);

        for (int idx = 0; idx < 4; ++idx) {
            part[idx] = data[idx + 4];
        }
        headKillCount = TextRenderer.bytesToInt(part);

        progress = data[8];
        GameSession.attackLevel = data[9];
        for (int idx = 0; idx < 4; ++idx) {
            part[idx] = data[idx + 10];
        }
        GameSession.attackExp = TextRenderer.bytesToInt(part);

        GameSession.defenseLevel = data[14];
        for (int idx = 0; idx < 4; ++idx) {
            part[idx] = data[idx + 15];
        }
        GameSession.defenseExp = TextRenderer.bytesToInt(part);

        deathMode = data[19];
    }

    /**
     * Reads the three save records, creating any that are missing: record 1 holds the sound level,
     * record 2 the progress block, record 3 stageResults. Finally the music player is set to the
     * resulting level.
     */
    private void loadSettings() {
        recordStore = new SaveRecords("GameName");
        saveBytes = recordStore.read(1);
        // A missing record 1 is created with level 6 when sound is on, or 0 when it is off.
        if (saveBytes == null) {
            saveBytes = new byte[2];
            if (soundOn) {
               soundLevel = 6;
            } else {
                soundLevel = 0;
            }

            saveBytes[0] = soundLevel;
            recordStore.write(1, saveBytes);
        } else if (soundOn) {
            soundLevel = saveBytes[0];
            if (soundLevel == 0) {
               soundLevel = 6;
            }
        } else {
            soundLevel = 0;
            saveBytes[0] = soundLevel;
            recordStore.write(1, saveBytes);
        }

        byte[] data = recordStore.read(2);
        // A missing record 2 is written from the current field values; otherwise the stored values
        // replace them.
        if (data == null) {
            recordStore.write(2, buildSaveData());
        } else {
            loadSaveData(data);
        }
        
        byte[] stageData = recordStore.read(3);
        if (stageData == null) {
            recordStore.write(3, stageResults);
        } else {
            // The stored array replaces the initial all -1 array, taking whatever length was
            // stored.
            stageResults = stageData;
        }

        musicPlayer.setLevel(soundLevel);
    }
     
    private void noop4Key(int key) {
        
    }

    /**
     * Title screen setup: registers the title images (the legal image only once), reloads the menu
     * music, and builds five sprites: three row plates at x 120, y 210/244/278, and two markers at
     * x 166 and x 74 on the first row. resources.preload then loads the registered images.
     */
    private void loadTitle() {
        bgImageId = ImageCache.load("title_bg");
        title1Id = ImageCache.load("title1");
        titleId = ImageCache.load("title");
        title2Id = ImageCache.load("title2");
        title3Id = ImageCache.load("title3");
        if (legalId == -1) {
            legalId = ImageCache.load("smallLegal");
        }

        musicBank = 1;
        if (musicPlayer.load(musicBank, 0)) {
           musicState = 2;
        }

        stateTimer = 0;
        if (this.spriteSet == null) {
            spriteSet = new SpriteSet();
        }

        // Sprite set entries 162 and 163 are the row plate and the marker; marker 4 uses action 2,
        // unlike marker 3.
        short[] spriteIds = {162, 163};
        sprites = new Monster[5];
        spriteSet.loadSprites(spriteIds.length, spriteIds);
        for (int idx = 0; idx < 3; ++idx) {
            sprites[idx] = new Monster((short)162);
            sprites[idx].setSprite(spriteSet);
            sprites[idx].facing = 1;
            sprites[idx].posX = 120;
            sprites[idx].posY = 210 + 34 * idx;
            sprites[idx].setAction(1);
        }

        sprites[3] = new Monster((short)163);
        sprites[3].setSprite(spriteSet);
        sprites[3].facing = 1;
        sprites[3].posX = 166;
        sprites[3].posY = 210;
        sprites[3].setAction(1);
        sprites[4] = new Monster((short)163);
        sprites[4].setSprite(spriteSet);
        sprites[4].facing = 1;
        sprites[4].posX = 74;
        sprites[4].posY = 210;
        sprites[4].setAction(2);
        resources.preload();
    }

    /**
     * The timer stays at 0 until titleKey sets it to 1; it then counts one step per frame up to 8,
     * so the reveal takes seven frames before the main menu is requested.
     */
    private void titleIntro() {
        playSound((byte)1);
        if (stateTimer > 0) {
            if (stateTimer == 8) {
                nextState = -6;
            } else {
                stateTimer++;
            }
        }

    }
    
    /**
     * Draws the title reveal driven by stateTimer. title1 is clipped from its full height at 0 to
     * nothing at 8, and the title image rises from y 270 at step 0 to y 110 at step 6.
     */
    private void drawTitle(Graphics graphics) {
        int offsetY = -50;
        int legalWidth = ImageCache.images[legalId].getWidth();
        int legalHeight = ImageCache.images[legalId].getHeight();

        graphics.drawImage(ImageCache.images[bgImageId], 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 10, 240, ImageCache.images[title1Id].getHeight() - ImageCache.images[title1Id].getHeight() * stateTimer / 8);
        graphics.drawImage(ImageCache.images[title1Id], 120, 10, Graphics.HCENTER | Graphics.TOP);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(ImageCache.images[titleId], 120, 320 - 160 * (stateTimer > 6 ? 6 : stateTimer) / 6 + offsetY, Graphics.BOTTOM | Graphics.HCENTER);
        if (stateTimer > 0) {
            // The frame and side panels slide in over steps 5 to 8; for example, at timer 8 step
            // is 3, so the frame starts at x 0 and each half-panel sits fully on screen.
            int step = stateTimer < 5 ? 0 : stateTimer - 5;
            int total = 3;
            drawFrame(graphics, -ImageCache.images[ui17Id].getWidth() + ImageCache.images[ui17Id].getWidth() * step / total, -20 + 20 * step / total, 240 + ImageCache.images[ui17Id].getWidth() * 2 - ImageCache.images[ui17Id].getWidth() * 2 * step / total, 360 - 40 * step / total, -1);
            int halfWidth = ImageCache.images[ui14Id].getWidth() / 2;
            graphics.setClip(-halfWidth + halfWidth * step / total, 0, halfWidth, 320);
            graphics.drawImage(ImageCache.images[ui14Id], -halfWidth + halfWidth * step / total, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(240 - halfWidth * step / total, 0, halfWidth, 320);
            graphics.drawImage(ImageCache.images[ui14Id], 240 - halfWidth * step / total - halfWidth, 0, Graphics.TOP | Graphics.LEFT);
            int halfWidthBottom = ImageCache.images[ui15Id].getWidth() / 2;
            graphics.setClip(-halfWidthBottom + halfWidthBottom * step / total, 0, halfWidthBottom, 320);
            graphics.drawImage(ImageCache.images[ui15Id], -halfWidthBottom + halfWidthBottom * step / total, 320, Graphics.BOTTOM | Graphics.LEFT);
            graphics.setClip(240 - halfWidthBottom * step / total, 0, halfWidthBottom, 320);
            graphics.drawImage(ImageCache.images[ui15Id], 240 - halfWidthBottom * step / total - halfWidthBottom, 320, Graphics.BOTTOM | Graphics.LEFT);
        }

        if (stateTimer > 2) {
            for (int idx = 0; idx < 3; ++idx) {
                sprites[idx].update();
                sprites[idx].draw(graphics, 0, 0);
                graphics.setClip(0, 0, 240, 320);
                // With progress 0 the rows show options 0, 2 and 3; otherwise they show options 0,
                // 1 and 2.
                if (progress == 0 && idx == 0) {
                    TextRenderer.draw(graphics, TextConstants.mainMenuOptions[0], sprites[idx].posX, sprites[idx].posY - currentFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP, 14211288, 4671303);    
                } else {
                    TextRenderer.draw(graphics, TextConstants.mainMenuOptions[idx + (progress == 0 ? 1 : 0)], sprites[idx].posX, sprites[idx].posY - currentFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP, 14211288, 4671303);    
                }
                
            }
        }

        // Before a key is pressed, title2 blinks: it is drawn on 4 frames of every 8.
        if (stateTimer == 0 && animTick % 8 / 4 == 0) {
            graphics.drawImage(ImageCache.images[title2Id], 120, 312, Graphics.BOTTOM | Graphics.HCENTER);
        }

        graphics.setClip(0, 0, 240, 320);
        // The legal image sits in the bottom-right corner.
        graphics.drawImage(ImageCache.images[legalId], 240 - legalWidth, 320 - legalHeight, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Exit handler: only title1 and title2 are released; the background, title, arrow and legal
     * images stay in use by the main menu.
     */
    private void releaseTitle() {
        ImageCache.release(title1Id);
        title1Id = -1;
        ImageCache.release(title2Id);
        title2Id = -1;
        ImageCache.releaseAll();
    }

    /**
     * The first key starts the reveal; the cursor then starts on entry 1 when progress is 0, since
     * entry 0 is not offered.
     */
    private void titleKey(int key) {
        if (stateTimer == 0) {
            stateTimer = 1;
            if (progress == 0) {
               menuCursor = 1;
               menuTop = 1;
            } else {
                menuCursor = 0;
                menuTop = 0;
            }
        }

    }

    /**
     * During a game this prepares the pause menu, with sprite 0 as the highlighted plate and
     * sprite 1 as the plain one. Otherwise it restores the three row plates and reloads any menu
     * images that enterGame released.
     */
    private void enterMenu() {
        if (gameStarted) {
            menuCursor = 0;
            sprites[0].setAction(3);
            sprites[1].setAction(1);
        } else {
            if (musicPlayer.load(1, 0)) {
                musicState = 2;
            }

            for (int idx = 0; idx < 3; ++idx) {
                sprites[idx].facing = 1;
                sprites[idx].posX = 120;
                sprites[idx].posY = 210 + 34 * idx;
                sprites[idx].setAction(1);
            }

            if (bgImageId == -1) {
                bgImageId = ImageCache.load("title_bg");
                titleId = ImageCache.load("title");
                title3Id = ImageCache.load("title3");
                resources.preload();
            }

            if (menuBgId == -1) {
                menuBgId = ImageCache.load("menu_bg");
                resources.preload();
            }

            if (legalId == -1) {
                legalId = ImageCache.load("smallLegal");
                resources.preload();
            }

            layoutMenu();
        }
    }

    private void tickMainMenu() {
        playSound((byte)1);
    }

    /**
     * Pause menu: the game frame is drawn first and sprites 0 and 1 are reused on every row at y
     * 100 + 34 * row. Main menu: the background, the five sprites and labels for the three visible
     * entries starting at menuTop.
     */
    private void drawMenu(Graphics graphics) {
        int offsetY = -50;
        if (gameStarted) {
            gameSession.paint(graphics);
            int top = 100;

            sprites[1].update();
            sprites[0].update();
            for (int idx = 0; idx < TextConstants.pauseMenuOptions.length; ++idx) {
                sprites[0].posY = top + idx * 34;
                sprites[1].posY = top + idx * 34;
                if (idx == menuCursor) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(6215679);
                    graphics.drawLine(sprites[0].posX - 48, sprites[0].posY - 14, sprites[0].posX + 48, sprites[0].posY - 14);
                    graphics.drawLine(sprites[0].posX - 48, sprites[0].posY + 11, sprites[0].posX + 48, sprites[0].posY + 11);
                    sprites[0].draw(graphics, 0, 0);
                } else {
                    sprites[1].draw(graphics, 0, 0);
                }

                graphics.setClip(0, 0, 240, 320);
                if (idx == menuCursor) {
                    TextRenderer.draw(graphics, TextConstants.pauseMenuOptions[idx], sprites[0].posX, sprites[0].posY - currentFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP, 16777215, 9857305);
                } else {
                    TextRenderer.draw(graphics, TextConstants.pauseMenuOptions[idx], sprites[0].posX, sprites[0].posY - currentFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP, 14211288, 4671303);
                }
            }
        } else {
            graphics.drawImage(ImageCache.images[bgImageId], 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(ImageCache.images[titleId], 120, 160 + offsetY, Graphics.BOTTOM | Graphics.HCENTER);
            drawFrame(graphics, 0, 0, 240, 320, -1);
            drawFrameBorder(graphics);
            // Goes from 4 down to 0, so the two markers are drawn before the row plates and
            // labels.
            for (int idx = 4; idx >= 0; --idx) {
                if (menuTop + idx == menuCursor) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(6215679);
                    graphics.drawLine(sprites[idx].posX - 48, sprites[idx].posY - 14, sprites[idx].posX + 48, sprites[idx].posY - 14);
                    graphics.drawLine(sprites[idx].posX - 48, sprites[idx].posY + 11, sprites[idx].posX + 48, sprites[idx].posY + 11);
                }

                graphics.setClip(0, 0, 240, 320);
                sprites[idx].update();
                sprites[idx].draw(graphics, 0, 0);
                if (idx < 3) {
                    graphics.setClip(0, 0, 240, 320);
                    if (menuTop + idx == menuCursor) {
                        // Labels are matched by their text: "更多游戏" uses colour 16711680, and
                        // "继续游戏" is shown as "新游戏" while progress is 0.
                        if (TextConstants.mainMenuOptions[menuTop + idx].equals("更多游戏")) {
                            TextRenderer.draw(graphics, TextConstants.mainMenuOptions[menuTop + idx], sprites[idx].posX, sprites[idx].posY - currentFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP, 16711680, 9857305);
                        } else if (TextConstants.mainMenuOptions[menuTop + idx].equals("继续游戏") && progress == 0) {
                            TextRenderer.draw(graphics, "新游戏", sprites[idx].posX, sprites[idx].posY - currentFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP, 16777215, 9857305);
                        } else {
                            TextRenderer.draw(graphics, TextConstants.mainMenuOptions[menuTop + idx], sprites[idx].posX, sprites[idx].posY - currentFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP, 16777215, 9857305);
                        }
                    } else {
                        if (TextConstants.mainMenuOptions[menuTop + idx].equals("更多游戏")) {
                            TextRenderer.draw(graphics, TextConstants.mainMenuOptions[menuTop + idx], sprites[idx].posX, sprites[idx].posY - currentFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP, 16711680, 9857305);
                        } else if (TextConstants.mainMenuOptions[menuTop + idx].equals("继续游戏") && progress == 0) {
                            TextRenderer.draw(graphics, "新游戏", sprites[idx].posX, sprites[idx].posY - currentFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP, 16777215, 9857305);
                        } else {
                            TextRenderer.draw(graphics, TextConstants.mainMenuOptions[menuTop + idx], sprites[idx].posX, sprites[idx].posY - currentFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP, 16777215, 9857305);
                        }
                    }
                }
            }

            // Up and down arrows from title3, each clipped to 14 x 8 and moved by animTick % 6 /
            // 2, which gives 0, 0, 1, 1, 2, 2.
            graphics.setClip(113, 180 - animTick % 6 / 2, 14, 8);
            graphics.drawImage(ImageCache.images[title3Id], 113, 172 - animTick % 6 / 2, 0);
            graphics.setClip(113, 298 + animTick % 6 / 2, 14, 8);
            graphics.drawImage(ImageCache.images[title3Id], 113, 298 + animTick % 6 / 2, 0);
        }

    }

    private void exitMenu() {
        
    }

    /**
     * Gives the selected visible row action 2 and moves both markers to it: y = 210 + 34 *
     * (menuCursor - menuTop).
     */
    private void layoutMenu() {
        for (int idx = 0; idx < 3; ++idx) {
            if (menuTop + idx == menuCursor) {
                sprites[idx].setAction(2);
                sprites[3].posY = 210 + 34 * idx;
                sprites[4].posY = 210 + 34 * idx;
            } else {
               sprites[idx].setAction(1);
            }
        }
    }

    /**
     * Menu keys: codes 2 and 8 move the cursor, 5 and 10 confirm. The pause menu wraps through
     * pauseMenuOptions. The main menu keeps a three-row window in menuTop and, with progress 0,
     * skips entry 0.
     */
    private void handleMenuKey(int key) {
        switch(key) {
            case 2:
                if (gameStarted) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = (byte)(TextConstants.pauseMenuOptions.length - 1);
                    } 
                } else {
                    boolean wrapped = false;
                    menuCursor--;
                    // Wraps at 0 when progress is 0, otherwise at -1; for example, with 10
                    // options, progress 0 and the cursor on 1, going up gives cursor 9 and menuTop
                    // 7.
                    if (progress == 0) {
                        if (menuCursor == 0) {
                            menuCursor = (byte)(TextConstants.mainMenuOptions.length - 1);
                            wrapped = true;
                        }
                    } else {
                        if (menuCursor == -1) {
                            menuCursor = (byte)(TextConstants.mainMenuOptions.length - 1);
                            wrapped = true;
                        }
                    }
                    
                    if (wrapped) {
                        menuTop = (byte)(TextConstants.mainMenuOptions.length - 3);
                        layoutMenu();
                    } else if (menuTop > menuCursor) {
                        menuTop = menuCursor;
                    } else {
                        layoutMenu();
                    }
                }
                break;
            case 5:
            case 10:
                if (gameStarted) {
                    // Pause menu entries: 0 resumes the game, 1 character select, 2 settings, 3
                    // help, 4 quit confirmation.
                    switch(menuCursor) {
                        case 0:
                            nextState = -7;
                            break;
                        case 1:
                            nextState = -12;
                            break;
                        case 2:
                            nextState = 2;
                            break;
                        case 3:
                            nextState = 1;
                            break;
                        case 4:
                            actionType = 2;
                            nextState = -8;
                    }
                } else {
                    switch (menuCursor) {
                        case 0:
                            // With progress 0, entry 0 starts the intro. Otherwise it asks for
                            // confirmation with actionType 0, which resets progress before the
                            // intro.
                            if (progress == 0) {
                                //新游戏
                                nextState = -18;
                            } else {
                                actionType = 0;
                                nextState = -8;
                            }
                            break;
                        case 1:
                            // Entry 1 goes to the intro when nothing is saved, otherwise to the
                            // chapter select screen.
                            if (progress == 0) {
                                nextState = -18;
                            } else {
                                nextState = -14;
                            }
                            break;
                        case 2:
                            // The survival pick screen opens on the first row and the first stage.
                            menuRow = 0;
                            stageIndex = 0;
                            nextState = -17;
                            break;
                        case 3:
                            nextState = -15;
                            break;
                        case 4:
                            // Entry 4 opens the popup's link, then releases everything and ends
                            // the application; an exception from the link is caught and ignored.
                            try {
                                popup.moreGames.openLink();
                            } catch (Exception ex) {
                                 ex.toString();
                            }

                            releaseSession();
                            pause();
                            midlet.destroyApp(true);
                            break;
                        case 5:
                            nextState = 2;
                            break;
                        case 6:
                            nextState = 1;
                            break;
                        case 7:
                            popup.showRanking();
                            break;
                        case 8:
                            nextState = 4;
                            break;
                        case 9:
                            actionType = 1;
                            nextState = -8;
                    }
                }
                break;
            case 8:
                if (gameStarted) {
                    menuCursor++;
                    if (menuCursor > TextConstants.pauseMenuOptions.length - 1) {
                        menuCursor = 0;
                    }
                } else {
                    boolean wrapped = false;
                    menuCursor++;
                    if (menuCursor > TextConstants.mainMenuOptions.length - 1) {
                        if (progress == 0) {
                            menuCursor = 1;
                            wrapped = true;
                        } else {
                            menuCursor = 0;
                            wrapped = true;
                        }
                    }
                    
                    if (wrapped) {
                        menuTop = menuCursor;
                        layoutMenu();
                    } else if (menuCursor > menuTop + 2) {
                        menuTop++;
                    } else {
                        layoutMenu();
                    }
                }
        }
    }

    /**
     * Sets the timer to -8 unless coming from state -10.
     */
    private void startTitleExit() {
        if (currentState == -10) {
            return;
        }
        stateTimer = -8;
    }

    private void noopTimer() {
        
    }
    
    private void drawEmptyPanel(Graphics graphics) {
        
    }
    
    private void noopPanel() {
        
    }

    private void noopIntro(int key) {
       
    }
    
    private void enterSettings() {
        layoutSingle();
    }

    private void tickSettings() {
        playSound((byte)1);
    }

    /**
     * Settings screen: five volume bars at x 80 + 16 * i, growing 12 px taller each; bar i is
     * filled when i < soundLevel / 2, so level 6 fills three.
     */
    private void drawSettings(Graphics graphics) {
        drawFrame(graphics, 0, 0, 240, 320, -2);
        drawButton(graphics, TextConstants.mainMenuOptions[5]);
        graphics.setColor(16768895);
        int barX = 80;
        int barY = 170;

        for (int idx = 0; idx < 5; ++idx) {
            if (idx < soundLevel >> 1) {
                graphics.fillRect(barX + (idx << 4) + 1, barY - 1 - (idx + 1) * 12, 13, (idx + 1) * 12);
            }

            graphics.drawLine(barX + (idx << 4) + 1, barY, barX + (idx << 4) + 15, barY);
            graphics.drawLine(barX + (idx << 4) + 15, barY, barX + (idx << 4) + 15, barY - (idx + 1) * 12 + 2);
        }

        drawFrameBorder(graphics);
        drawSoftKeyIcon(graphics, 24, 216, 312, (byte)1);
    }

    /**
     * Codes 4 and 6 lower or raise the level by 2 within 0..10 and apply it to the player at once;
     * code 10 confirms.
     */
    private void settingsKey(int key) {
        switch(key) {
            case 4:
                soundLevel -= 2;
                if(soundLevel <= 0) {
                   soundLevel = 0;
                }

                musicPlayer.setLevel(soundLevel);
                break;
            case 6:
                soundLevel += 2;
                if (soundLevel >= 10) {
                    soundLevel = 10;
                }

                musicPlayer.setLevel(soundLevel);
                break;
            case 10:
                // confirm persists the level to record 1 and derives soundOn from it. Muting while
                // musicState is 1 also stops musicPlayer, as playSound(2) does.
                if (soundLevel > 0) {
                    soundOn = true;
                } else {
                    soundOn = false;
                    if (musicState == 1) {
                        musicState = 2;
                        musicPlayer.stop();
                    }
                }

                saveBytes[0] = soundLevel;
                recordStore.write(1, saveBytes);
                nextState = -6;
        }

    }

    /**
     * Sets the help text in a panel 210 wide, with the height left after the top and bottom frame
     * images, and starts on page 0.
     */
    private void showIntro() {
        textPanel.setSize(210, 304 - ImageCache.images[ui14Id].getHeight() - ImageCache.images[ui15Id].getHeight());
        textPanel.setText("游戏介绍%n%" +
                          "经过十二年的轮回地球又将再次面临最黑暗的时期，邪恶的影界怪物们伺机统治善良的人类，用大量污染物研制出一个个污染兽，制造环境污染与社会混乱。%n%" +
                          "作为光影村后人的5个男孩，不得不穿上远古流传下来的铠甲，成为铠甲勇士，接受宿命的安排，承担起拯救地球，拯救人类的重任。%n%%n%操作：%n%2/4/6/8——人物移动%n%5——攻击%n%7——封印技能%n%9——地图%n%左软键——系统菜单");
        textPanel.setColor(16777215);
        scroll = 0;
        layoutSingle();
    }

    private void tickHelp() {
        playSound((byte)1);
    }

    private void drawHelp(Graphics graphics) {
        drawFrame(graphics, 0, 0, 240, 320, -2);
        drawButton(graphics, TextConstants.mainMenuOptions[6]);
        textPanel.drawPage(graphics, 13, ImageCache.images[ui14Id].getHeight() + 8, 17, scroll, true);
        if (textPanel.getPageCount() > 1) {
            int textY = 294;
            graphics.drawString(scroll + 1 + " / " + textPanel.getPageCount(), 120, textY + (14 - currentFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            graphics.setClip(82 - animTick % 6 / 2, textY, 8, 14);
            graphics.drawImage(ImageCache.images[ui20Id], 74 - animTick % 6 / 2, textY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(150 + animTick % 6 / 2, textY, 8, 14);
            graphics.drawImage(ImageCache.images[ui20Id], 150 + animTick % 6 / 2, textY, Graphics.TOP | Graphics.LEFT);
        }

        drawFrameBorder(graphics);
        drawSoftKeyIcon(graphics, 24, 216, 312, (byte)2);
    }

    /**
     * Codes 4 and 6 turn pages with wrap-around when there is more than one page; code 11 returns
     * to the menu.
     */
    private void helpKey(int key) {
        switch(key) {
            case 4:
                if (textPanel.getPageCount() > 1) {
                    --scroll;
                    if (scroll < 0) {
                        scroll = textPanel.getPageCount() - 1;
                    }
                }
                break;
            case 6:
                if (textPanel.getPageCount() > 1) {
                    ++scroll;
                    if (scroll > textPanel.getPageCount() - 1) {
                        scroll = 0;
                    }
                }
                break;
            case 11:
                nextState = -6;
        }

    }

    /**
     * Puts a single highlighted plate at the top, (120, 30), with both markers beside it; used by
     * the settings, help, about, stats and character screens.
     */
    void layoutSingle() {
        sprites[0].facing = 1;
        sprites[0].posX = 120;
        sprites[0].posY = 30;
        sprites[0].setAction(3);
        sprites[3].posY = sprites[0].posY;
        sprites[4].posY = sprites[0].posY;
    }

    /**
     * Draws the top plate from layoutSingle with its two rule lines, its markers and the label in
     * the highlighted colours.
     */
    void drawButton(Graphics graphics, String label) {
        sprites[0].update();
        sprites[3].update();
        sprites[4].update();
        graphics.setColor(6215679);
        graphics.drawLine(sprites[0].posX - 48, sprites[0].posY - 14, sprites[0].posX + 48, sprites[0].posY - 14);
        graphics.drawLine(sprites[0].posX - 48, sprites[0].posY + 11, sprites[0].posX + 48, sprites[0].posY + 11);
        sprites[3].draw(graphics, 0, 0);
        sprites[4].draw(graphics, 0, 0);
        sprites[0].draw(graphics, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        TextRenderer.draw(graphics, label, sprites[0].posX, sprites[0].posY - currentFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP, 16777215, 9857305);
    }

    /**
     * Loads the about text into the same panel layout as help.
     */
    private void showAbout() {
        textPanel.setSize(210, 304 - ImageCache.images[ui14Id].getHeight() - ImageCache.images[ui15Id].getHeight());
        textPanel.setText("此亚运应用授权归示例运营商所有%n%%n%版本号 1.0%n%内容提供:示例工作室%n%主页：%n%www.studio.example%n%邮箱：%n%contact@studio.example%n%客服电话：%n%000-00000000%n%");
        textPanel.setColor(16777215);
        scroll = 0;
        layoutSingle();
    }

    private void tickAbout() {
       playSound((byte)1);
    }

    private void drawAbout(Graphics graphics) {
        drawFrame(graphics, 0, 0, 240, 320, -2);
        drawButton(graphics, TextConstants.mainMenuOptions[8]);
        textPanel.drawPage(graphics, 13, ImageCache.images[ui14Id].getHeight() + 8, 17, scroll, true);
        if (textPanel.getPageCount() > 1) {
            int textY = 294;
            graphics.drawString(scroll + 1 + " / " + textPanel.getPageCount(), 120, textY + (14 - currentFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
            graphics.setClip(82 - animTick % 6 / 2, textY, 8, 14);
            graphics.drawImage(ImageCache.images[ui20Id], 74 - animTick % 6 / 2, textY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(150 + animTick % 6 / 2, textY, 8, 14);
            graphics.drawImage(ImageCache.images[ui20Id], 150 + animTick % 6 / 2, textY, Graphics.TOP | Graphics.LEFT);
        }

        drawFrameBorder(graphics);
        drawSoftKeyIcon(graphics, 24, 216, 312, (byte)2);
    }

    /**
     * Same paging and return keys as helpKey.
     */
    private void aboutKey(int key) {
        switch(key) {
            case 4:
                if (textPanel.getPageCount() > 1) {
                    --scroll;
                    if (scroll < 0) {
                        scroll = textPanel.getPageCount() - 1;
                    }
                }
                break;
            case 6:
                if (textPanel.getPageCount() > 1) {
                    ++scroll;
                    if (scroll > textPanel.getPageCount() - 1) {
                        scroll = 0;
                    }
                }
                break;
            case 11:
                nextState = -6;
        }

    }
    
    private void enterBlank() {
    }
    
    private void exitBlank() {
       
    }
   
    private void tickBlank() {
       
    }

    private void drawNone(Graphics graphics) {
    
    }
    
    private void noop13Key(int key) {
    
    }

    private void noop13(int key) {
    
    }

    /**
     * Does nothing when a game is already running, so returning from the pause menu keeps the
     * session. Otherwise it releases the menu images, builds a new GameSession, registers the HUD
     * images and resets the session.
     */
    private void enterGame() {
        if (gameStarted) {
            return;
        }

        // Survival mode runs with a frame limit of 65, story stages with 50.
        if (GameSession.summonerMode) {
            GameData.frameLimit = 65;
        } else {
            GameData.frameLimit = 50;
        }

        ImageCache.release(bgImageId);
        ImageCache.release(titleId);
        ImageCache.release(title3Id);
        ImageCache.release(menuBgId);
        ImageCache.release(legalId);
        legalId = -1;
        menuBgId = -1;
        bgImageId = -1;
        titleId = -1;
        title3Id = -1;
        ImageCache.releaseAll();
        if (gameSession != null) {
            gameSession.release();
            gameSession = null;
        }

        gameSession = new GameSession(this);
        GameSession.numberImageId = ImageCache.load("Number01");
        GameSession.bulletBarIcon = ImageCache.load("Number02");
        GameSession.bodyImage = ImageCache.load("Number03");
        GameSession.meterIcon = ImageCache.load("Number04");
        GameSession.altNumberImageId = ImageCache.load("Number05");
        GameSession.backgroundImage = ImageCache.load("ui1");
        GameSession.footerLeftImage = ImageCache.load("ui2");
        GameSession.bannerImage = ImageCache.load("ui3");
        GameSession.barImage = ImageCache.load("ui4");
        GameSession.cursorImage = ImageCache.load("ui5");
        GameSession.cursorY = ImageCache.load("ui6");
        GameSession.fontImage = ImageCache.load("ui7");
        GameSession.logoImage = ImageCache.load("yingzi");
        GameSession.banner = ImageCache.load("go");
        // The skill image is chosen by the session's character index, from "juezhao1" upward.
        GameSession.backImage = ImageCache.load("juezhao" + (GameSession.stageIndex + 1));
        gameSession.reset();
        // A fresh start applies the pending state at once; with a save, slot 1 is checked and
        // pause timing starts from now.
        if (!hasSave) {
            gameSession.applyPendingState();
        } else {
            GameSession.checkSlot(1);
            pauseStart = lastFrameTime;
        }

        gameStarted = true;
    }

    private void updateGame() {
        gameSession.updateState();
    }

    private void drawGame(Graphics graphics) {
        gameSession.paintState(graphics);
    }

    private void noopCheck() {
        if (gameStarted) {
            return;
        }
    }

    private void gameKey(int key) {
        gameSession.handleKey(key);
    }

    private void gameKeyUp(int key) {
        gameSession.removeSlot(key);
    }
    
    /**
     * Registers the six grade images and the two tab images, and starts on the grade tab at
     * chapter 0.
     */
    public void loadPinfen() {
        layoutSingle();
        hallSide = 0;
        chapterIndex = 0;
        pinfenIds = new int[8];

        for (int idx = 0; idx < 6; ++idx) {
            pinfenIds[idx] = ImageCache.load("pinfen" + idx);
        }

        pinfenIds[6] = ImageCache.load("bang1");
        pinfenIds[7] = ImageCache.load("bang2");
        resources.preload();
    }

    public void showStats() {
        playSound((byte)1);
    }

    /**
     * Stats screen. Each tab image holds two halves side by side, and the clip shows the left or
     * right half depending on the active tab. For a 100 px wide bang1, the clip spans x 35..85,
     * and the image is drawn at 35 for tab 0 or at -15 otherwise.
     */
    public void drawStats(Graphics graphics) {
        drawFrame(graphics, 0, 0, 240, 320, -2);
        drawButton(graphics, TextConstants.mainMenuOptions[3]);
        int topY = 56;
        int leftWidth = ImageCache.images[pinfenIds[6]].getWidth() / 2;
        graphics.setClip(60 - leftWidth / 2, topY, leftWidth, ImageCache.images[pinfenIds[6]].getHeight());
        graphics.drawImage(ImageCache.images[pinfenIds[6]], 60 - leftWidth / 2 - (hallSide == 0 ? 0 : leftWidth), topY, Graphics.TOP | Graphics.LEFT);
        int rightWidth = ImageCache.images[pinfenIds[7]].getWidth() / 2;
        graphics.setClip(180 - rightWidth / 2, topY, rightWidth, ImageCache.images[pinfenIds[7]].getHeight());
        graphics.drawImage(ImageCache.images[pinfenIds[7]], 180 - rightWidth / 2 - (hallSide != 0 ? 0 : rightWidth), topY, Graphics.TOP | Graphics.LEFT);
        if (hallSide == 0) {
            // Chapter arrows bob above and below the chapter name.
            int arrowY = 104 + currentFont.getHeight() / 2;
            graphics.setClip(113, arrowY - 23 - animTick % 6 / 2, 14, 8);
            graphics.drawImage(ImageCache.images[title3Id], 113, arrowY - 23 - 8 - animTick % 6 / 2, 0);
            graphics.setClip(113, arrowY + 15 + animTick % 6 / 2, 14, 8);
            graphics.drawImage(ImageCache.images[title3Id], 113, arrowY + 15 + animTick % 6 / 2, 0);
            int chapterY = 104;
            graphics.setClip(0, 0, 240, 320);
            graphics.drawString(TextConstants.chapterLabels[chapterIndex], 120, chapterY, Graphics.HCENTER | Graphics.TOP);
            int rowY = 146;
            graphics.setColor(8184575);
            // Five rows at y 146 + 26 * i: the stage name, then either its grade image or "未完成"
            // when its entry is -1.
            for (int val = 0; val < 5; ++val) {
                graphics.drawString(TextConstants.stageNameGrid[chapterIndex][val], 60, rowY + val * 26, Graphics.HCENTER | Graphics.TOP);
                if (stageResults[chapterIndex * 5 + val] > -1) {
                    graphics.drawImage(ImageCache.images[pinfenIds[stageResults[chapterIndex * 5 + val]]], 180, rowY + val * 26 + currentFont.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    graphics.drawString("未完成", 180, rowY + val * 26, Graphics.HCENTER | Graphics.TOP);
                }
            }
        } else {
            graphics.setClip(0, 0, 240, 320);
            int rowY = 120;
            graphics.setColor(8184575);
            graphics.drawString("击败异能兽数", 30, rowY, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(2031360);
            graphics.drawString("" + killCount, 150, rowY, Graphics.TOP | Graphics.LEFT);
            int headY = 150;
            graphics.setColor(8184575);
            graphics.drawString("击败头目数", 30, headY, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(2031360);
            graphics.drawString("" + headKillCount, 150, headY, Graphics.TOP | Graphics.LEFT);
            int deathY = 180;
            graphics.setColor(8184575);
            graphics.drawString("死亡模式", 30, deathY, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(2031360);
            graphics.drawString("" + deathMode, 150, deathY, Graphics.TOP | Graphics.LEFT);
        }

        drawFrameBorder(graphics);
        drawSoftKeyIcon(graphics, 24, 216, 312, (byte)2);
    }

    private void releasePinfen() {
        for (int idx = 0; idx < pinfenIds.length; ++idx) {
            ImageCache.release(pinfenIds[idx]);
            pinfenIds[idx] = -1;
        }

        ImageCache.releaseAll();
    }

    /**
     * Codes 2 and 8 cycle the chapter through 0..4, codes 4 and 6 toggle the tab, code 11 returns
     * to the menu.
     */
    public void statsKey(int key) {
        switch(key) {
            case 2:
                --chapterIndex;
                if (chapterIndex < 0) {
                    chapterIndex = 4;
                }
                break;
            case 4:
            case 6:
                ++hallSide;
                hallSide = (byte)(hallSide % 2);
                break;
            case 8:
                ++chapterIndex;
                if (chapterIndex > 4) {
                    chapterIndex = 0;
                }
                break;
            case 11:
                nextState = -6;
        }

    }

    /**
     * Fills the panel with the confirmation text for the current actionType.
     */
    public void showFinish() {
        textPanel.setSize(220, 320);
        textPanel.setText(TextConstants.exitConfirmOptions[actionType]);
        textPanel.setColor(16777215);
    }

    public void tickIdle() {
        playSound((byte)1);
    }

    public void drawIdle(Graphics graphics) {
        drawFrame(graphics, 0, 0, 240, 320, -2);
        textPanel.drawPage(graphics, 10, 0, 17, 0, true);
        drawFrameBorder(graphics);
        drawSoftKeyIcon(graphics, 24, 216, 312, (byte)1);
        drawSoftKeyIcon(graphics, 24, 216, 312, (byte)2);
    }

    /**
     * Confirm (5 or 10) performs the action for actionType; code 11 returns to the menu in every
     * case.
     */
    public void menuAction(int key) {
        switch(key) {
            case 5:
            case 10:
                switch (actionType) {
                    // New game: all stage results become -1, progress 0 and both levels 1 with 0
                    // exp, and records 3 and 2 are rewritten before the intro; kill counts and
                    // deathMode are kept.
                    case 0:
                        for (int idx = 0; idx < stageResults.length; ++idx) {
                             stageResults[idx] = -1;
                        }

                        recordStore.write(3, stageResults);
                        progress = 0;
                        GameSession.attackLevel = 1;
                        GameSession.attackExp = 0;
                        GameSession.defenseLevel = 1;
                        GameSession.defenseExp = 0;
                        recordStore.write(2, buildSaveData());
                        nextState = -18;
                        break;
                    case 1:
                        nextState = -9;
                        break;
                    // Quit the running game: the session is released and gameStarted cleared, so
                    // the menu state shows the main menu again, with the cursor placed as in
                    // titleKey.
                    case 2:
                        gameSession.release();
                        if (progress == 0){
                            menuCursor = 1;
                            menuTop = 1;
                        } else {
                            menuCursor = 0;
                            menuTop = 0;
                        }
                        gameStarted = false;
                        nextState = -6;
                        break;
                }
                break;
            case 11:
                switch (actionType) {
                    case 0:
                        nextState = -6;
                        break;
                    case 1:
                        nextState = -6;
                        break;
                    case 2:
                        nextState = -6;
                        break;
                }
        }

    }
    
    private void enterIdle() {
      
    }

    /**
     * State -10 stops the music every frame.
     */
    private void stopSoundTick() {
        playSound((byte)2);
    }

    private void drawEmpty(Graphics graphics) {
        
    }

    private void noop6() {
       
    }
    
    private void noop12Key(int key) {
        
    }

    /**
     * Registers the closing image and loads it at once.
     */
    private void loadLast() {
        lastImageId = ImageCache.load("last");
        resources.loadSingle(lastImageId);
    }
    
    private void noop9Tick() {
        
    }
    
    /**
     * Final screen: dark fill, the closing image centred vertically, three text lines and labels
     * in both bottom corners.
     */
    private void drawFinal(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(1841947);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(ImageCache.images[lastImageId], 120, 320 - ImageCache.images[lastImageId].getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(16777215);
        graphics.drawString("更多精彩游戏", 120, 110, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("尽在游戏频道", 120, 140, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("games.example", 120, 170, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(16711680);
        graphics.drawString("确认", 1, 319, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.drawString("退出", 239, 319, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Code 10 tries the popup's link and then exits; code 11 exits without it; in both cases the
     * closing image is released first.
     */
    private void dialogKey(int key) {
        switch(key) {
            case 10:
                try {
                    popup.moreGames.openLink();
                } catch (Exception ex) {
                    ex.toString();
                }

                ImageCache.release(lastImageId);
                lastImageId = -1;
                pause();
                midlet.destroyApp(true);
                break;
            case 11:
                pause();
                ImageCache.release(lastImageId);
                lastImageId = -1;
                midlet.destroyApp(true);
        }

    }
    
    private void ignoreKey(int key) {
        
    }

    private void exitLast() {
        
    }

    /**
     * only musicState and musicPlayer change here, and nothing happens with sound off. Kind 1 acts
     * only while musicState is not 1 and then sets it to 1, so the per-frame calls from the tick
     * methods do nothing after the first. Kinds 0 and 2 move musicState from 1 to 2 and stop
     * musicPlayer; kind 0 also resets its time to 0.
     */
    public void playSound(byte kind) {
        if (!soundOn) {
            return;
        }

        if (kind == 0) {
            if (musicState == 1) {
                musicState = 2;
                musicPlayer.stop();
                musicPlayer.setTime(0L);
            }
        } else if (kind == 2) {
            if (musicState == 1) {
                musicState = 2;
                musicPlayer.stop();
            }
        } else if (kind == 1 && musicState != 1) {
            musicPlayer.setLevel(soundLevel);
            if (musicPlayer.level <= 5) {
                musicPlayer.play(-1);
            } else {
                musicPlayer.play(1);
            }

            musicState = 1;
        }

    }

    /**
     * the soft key icons: kind 1 draws the left one, ui12, anchored BOTTOM | LEFT, kind 2 the right
     * one, ui21, anchored BOTTOM | RIGHT. The clip is reset first because callers leave it
     * narrowed.
     */
    public static void drawSoftKeyIcon(Graphics graphics, int leftX, int rightX, int y, byte kind) {
        graphics.setClip(0, 0, 240, 320);
        if (kind == 1) {
            graphics.drawImage(ImageCache.images[ui12Id], leftX, y, Graphics.BOTTOM | Graphics.LEFT);
        } else if (kind == 2) {
            graphics.drawImage(ImageCache.images[ui21Id], rightX, y, Graphics.BOTTOM | Graphics.RIGHT);
        }

    }

    /**
     * Chapter select setup. Row plates sit at y 30/218/256, with plate 0 highlighted. The chapter
     * starts at the furthest reachable one, min(progress, 24) / 5, so progress 13 gives chapter 2.
     */
    private void loadSelect() {
        int[] offsets = {30, 218, 256};
        for (int idx = 0; idx < 3; ++idx) {
            sprites[idx].facing = 1;
            sprites[idx].posX = 120;
            sprites[idx].posY = offsets[idx];
            sprites[idx].setAction(1);
        }

        sprites[0].setAction(3);
        sprites[3].posY = sprites[0].posY;
        sprites[4].posY = sprites[0].posY;
        int listY = 160;
        storyIndex = (byte)((progress > 24 ? 24 : progress) / 5);
        textPanel.setSize(220, listY - 14);
        textPanel.setFont(currentFont);
        textPanel.setText(TextConstants.storyTexts[storyIndex]);
        textPanel.setColor(16777215);
        // Multi-page story text starts 146 px below the panel top, so it scrolls in from the
        // bottom.
        if (textPanel.getPageCount() > 1) {
            scroll = -(listY - 14);
        }

        // Clears any open summon popup state.
        GameSession.pendingBonus = 0;
        if (menuBgId == -1) {
            menuBgId = ImageCache.load("menu_bg");
            resources.preload();
        }

    }

    private void tickFade() {
        playSound((byte)1);
    }

    /**
     * Chapter screen: the title plate, the chapter name between bobbing arrows, and a 160 px panel
     * at y 112 holding the story text. A chapter beyond the reachable one shows storyTexts[6]
     * instead.
     */
    private void drawSelect(Graphics graphics) {
        drawFrame(graphics, 0, 0, 240, 320, -2);
        sprites[0].update();
        sprites[3].update();
        sprites[4].update();
        graphics.setColor(6215679);
        graphics.drawLine(sprites[0].posX - 48, sprites[0].posY - 14, sprites[0].posX + 48, sprites[0].posY - 14);
        graphics.drawLine(sprites[0].posX - 48, sprites[0].posY + 11, sprites[0].posX + 48, sprites[0].posY + 11);
        sprites[3].draw(graphics, 0, 0);
        sprites[4].draw(graphics, 0, 0);
        sprites[0].draw(graphics, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        TextRenderer.draw(graphics, TextConstants.mainMenuItems[0], sprites[0].posX, sprites[0].posY - currentFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP, 16777215, 9857305);
        int titleY = 68;
        graphics.drawString(TextConstants.chapterLabels[storyIndex], 120, titleY + (14 - currentFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
        graphics.setClip(72 - animTick % 6 / 2, titleY, 8, 14);
        graphics.drawImage(ImageCache.images[ui20Id], 64 - animTick % 6 / 2, titleY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(160 + animTick % 6 / 2, titleY, 8, 14);
        graphics.drawImage(ImageCache.images[ui20Id], 160 + animTick % 6 / 2, titleY, Graphics.TOP | Graphics.LEFT);
        int panelY = 112;
        int panelHeight = 160;
        graphics.setClip(0, panelY, 240, panelHeight);
        graphics.setColor(3618);
        graphics.fillRect(0, panelY, 240, panelHeight);
        graphics.drawImage(ImageCache.images[ui17Id], 0, panelY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(ImageCache.images[ui18Id], 0, panelY + panelHeight - 4, Graphics.TOP | Graphics.LEFT);
        if (storyIndex <= (progress > 24 ? 24 : progress) / 5) {
            if (textPanel.getPageCount() > 1) {
                // Long text moves up 2 px per frame; after passing content height + 10, it starts
                // again 146 px below the panel top.
                scroll += 2;
                if (scroll > textPanel.getContentHeight() + 10) {
                    scroll = -(panelHeight - 14);
                }
                textPanel.draw(graphics, 10, panelY + 7 - scroll);
            } else {
                textPanel.draw(graphics, 10, panelY + 7);
            }
        } else {
            graphics.setColor(16777215);
            graphics.drawString(TextConstants.storyTexts[6], 120, panelY + panelHeight / 2 - 10, Graphics.HCENTER | Graphics.TOP);
        }

        drawFrameBorder(graphics);
        drawSoftKeyIcon(graphics, 24, 216, 312, (byte)1);
        drawSoftKeyIcon(graphics, 24, 216, 312, (byte)2);
    }

    /**
     * Codes 4 and 6 cycle the chapter through 0..4 and reload its text; confirm enters the stage
     * screen only for a reachable chapter; code 11 returns to the menu.
     */
    private void moveMenuCursor(int key) {
        boolean moved = false;
        switch (key) {
            case 4:
                --storyIndex;
                if (storyIndex < 0) {
                    storyIndex = 4;
                }
                moved = true;
                break;
            case 5:
            case 10:
                if (storyIndex <= (progress > 24 ? 24 : progress) / 5) {
                    nextState = -13;
                    // The furthest chapter opens on its furthest stage and earlier chapters on
                    // stage 0; for example, with progress 13, chapter 2 opens on stage 3 and
                    // chapter 1 on stage 0.
                    if (storyIndex == (progress > 24 ? 24 : progress) / 5) {
                        stageIndex = (byte)((progress > 24 ? 24 : progress) % 5);
                    } else {
                        stageIndex = 0;
                    }
                }
                break;
            case 6:
                ++storyIndex;
                if (storyIndex > 4) {
                    storyIndex = 0;
                }
                moved = true;
                break;
            case 11:
                nextState = -6;
        }

        if (moved) {
            textPanel.setText(TextConstants.storyTexts[storyIndex]);
            if (textPanel.getPageCount() > 1) {
                scroll = -146;
            }
        }

    }

    private void exitSelect() {
    }

    /**
     * Story stage screen setup: registers the fifteen stage images, loads the stage text into a
     * 112 x 74 panel, and puts the plates at y 30/232/270 with the start row (2) selected. It also
     * marks the session as story mode.
     */
    private void loadStage() {
        for (int idx = 0; idx < 15; ++idx) {
            guankaIds[idx] = ImageCache.load("guanka" + idx);
        }

        if (menuBgId == -1) {
           menuBgId = ImageCache.load("menu_bg");
        }

        resources.preload();
        int textX = 112;
        int textY = 74;
        textPanel.setSize(textX, textY);
        textPanel.setFont(currentFont);
        textPanel.setText(TextConstants.stageStoryTexts[storyIndex * 5 + stageIndex]);
        textPanel.setColor(8184575);
        if (textPanel.getPageCount() > 1) {
            scroll = -textY;
        }

        int[] offsets = {30, 232, 270};
        for (int idx = 0; idx < 3; ++idx) {
            sprites[idx].facing = 1;
            sprites[idx].posX = 120;
            sprites[idx].posY = offsets[idx];
            sprites[idx].setAction(1);
        }

        sprites[2].setAction(3);
        sprites[3].posY = sprites[2].posY;
        sprites[4].posY = sprites[2].posY;
        menuRow = 2;
        GameSession.summonerMode = false;
    }

    private void tickStage() {
        playSound((byte)1);
    }

    /**
     * Draws one cell per entry of offsets from the digit strip (guanka image 14), each cell width
     * wide; entry i shows frame offsets[i] by shifting the strip left by width * offsets[i].
     */
    private void drawDigits(Graphics graphics, int leftX, int topY, int width, int[] offsets) {
        for (int idx = 0; idx < offsets.length; ++idx) {
            graphics.setClip(leftX + width * idx, topY, width, ImageCache.images[guankaIds[14]].getHeight());
            graphics.drawImage(ImageCache.images[guankaIds[14]], leftX + width * idx - width * offsets[idx], topY, 0);
        }

    }

    /**
     * Draws the info panel: a border colour that alternates every 2 frames, four corners taken
     * from the quarters of guanka image 13, a title with animated digits on both sides, and a
     * tiled body.
     */
    private void drawPanel(Graphics graphics, int leftX, int topY, int width, int height) {
        graphics.setClip(0, 0, 240, 320);
        if (animTick % 4 / 2 == 0) {
            graphics.setColor(6289663);
        } else {
            graphics.setColor(6259455);
        }

        graphics.fillRect(leftX + 26, topY - 4, width - 52, 2);
        graphics.fillRect(leftX + 26, topY + height + 2, width - 52, 2);
        int cornerPadX = 7;
        int cornerPadY = 8;
        int cornerWidth = ImageCache.images[guankaIds[13]].getWidth() / 2;
        int cornerHeight = ImageCache.images[guankaIds[13]].getHeight() / 2;
        // Each corner is clipped to one quarter-sized cell, and the image is shifted so that the
        // matching quadrant of the sheet falls inside it.
        graphics.setClip(leftX - cornerPadX, topY - cornerPadY, cornerWidth, cornerHeight);
        graphics.drawImage(ImageCache.images[guankaIds[13]], leftX - cornerPadX, topY - cornerPadY, 0);
        graphics.setClip(leftX + width + cornerPadX - cornerWidth, topY - cornerPadY, cornerWidth, cornerHeight);
        graphics.drawImage(ImageCache.images[guankaIds[13]], leftX + width + cornerPadX - cornerWidth * 2, topY - cornerPadY, 0);
        graphics.setClip(leftX - cornerPadX, topY + cornerPadY + height - cornerHeight, cornerWidth, cornerHeight);
        graphics.drawImage(ImageCache.images[guankaIds[13]], leftX - cornerPadX, topY + cornerPadY + height - cornerHeight * 2, 0);
        graphics.setClip(leftX + width + cornerPadX - cornerWidth, topY + cornerPadY + height - cornerHeight, cornerWidth, cornerHeight);
        graphics.drawImage(ImageCache.images[guankaIds[13]], leftX + width + cornerPadX - cornerWidth * 2, topY + cornerPadY + height - cornerHeight * 2, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16775135);
        graphics.fillRect(leftX, topY, width, height);
        graphics.setColor(0);
        graphics.fillRect(leftX + 1, topY + 1, width - 2, 20);
        graphics.fillRect(leftX + 1, topY + height - 11, width - 2, 10);
        graphics.setColor(12636344);
        graphics.fillRect(leftX + 1, topY + 21, width - 2, 1);
        graphics.fillRect(leftX + 1, topY + height - 11, width - 2, 1);
        graphics.setColor(16757599);
        int titleShift;
        // The title depends on nextState, which equals the current state when no switch is
        // pending: the survival screen uses sceneSelectLabels[3], the story screen
        // mainMenuItems[3].
        if (nextState == -17) {
            graphics.drawString(TextConstants.sceneSelectLabels[3], leftX + width / 2, topY + 1 + (10 - currentFont.getHeight() / 2), Graphics.HCENTER | Graphics.TOP);
            titleShift = (width - (currentFont.stringWidth(TextConstants.sceneSelectLabels[3]) + ImageCache.images[guankaIds[14]].getWidth() + 6)) / 2;
        } else {
            graphics.drawString(TextConstants.mainMenuItems[3], leftX + width / 2, topY + 1 + (10 - currentFont.getHeight() / 2), Graphics.HCENTER | Graphics.TOP);
            titleShift = (width - (currentFont.stringWidth(TextConstants.mainMenuItems[3]) + ImageCache.images[guankaIds[14]].getWidth() + 6)) / 2;
        }

        // titleShift is the margin left after the title and one digit strip width + 6; digits
        // appear only when it is positive.
        if (titleShift > 0) {
            // Three digit cells cycle through frames 0..2 on the left and 3..5 on the right,
            // advancing every 2 frames; at animTick 4 the left cells show 1, 0, 2 and the right
            // ones 4, 3, 5.
            int[] leftOffsets = {(animTick / 2 + 2) % 3, (animTick / 2 + 1) % 3, animTick / 2 % 3};
            drawDigits(graphics, leftX + titleShift, topY + 11 - ImageCache.images[guankaIds[14]].getHeight() / 2, ImageCache.images[guankaIds[14]].getWidth() / 6, leftOffsets);
            int[] rightOffsets = {(animTick / 2 + 2) % 3 + 3, (animTick / 2 + 1) % 3 + 3, animTick / 2 % 3 + 3};
            drawDigits(graphics, leftX + width - titleShift - ImageCache.images[guankaIds[14]].getWidth() / 2, topY + 11 - ImageCache.images[guankaIds[14]].getHeight() / 2, ImageCache.images[guankaIds[14]].getWidth() / 6, rightOffsets);
        }

        graphics.setClip(leftX + 1, topY + 22, width - 2, height - 34);
        // Fills the body bottom-up with tile 12 from height - 34, and the clip keeps the partial
        // tile at the top inside the panel.
        for (int idx = height - 34; idx > 0; idx -= ImageCache.images[guankaIds[12]].getHeight()) {
            graphics.drawImage(ImageCache.images[guankaIds[12]], leftX + 1, topY + 22 + idx, Graphics.BOTTOM | Graphics.LEFT);
        }

    }

    /**
     * Story stage screen: three rows with the selected one framed by the markers, the stage name
     * with arrows when row 0 is selected, a preview image and the panel with the stage text.
     */
    private void drawGuanka(Graphics graphics) {
        drawFrame(graphics, 0, 0, 240, 320, -2);

        for (int row = 0; row < 3; ++row) {
            sprites[row].update();
            if (menuRow == row) {
                graphics.setClip(0, 0, 240, 320);
                sprites[3].update();
                sprites[4].update();
                graphics.setColor(6215679);
                graphics.drawLine(sprites[row].posX - 48, sprites[row].posY - 14, sprites[row].posX + 48, sprites[row].posY - 14);
                graphics.drawLine(sprites[row].posX - 48, sprites[row].posY + 11, sprites[row].posX + 48, sprites[row].posY + 11);
                sprites[3].draw(graphics, 0, 0);
                sprites[4].draw(graphics, 0, 0);
            }

            sprites[row].draw(graphics, 0, 0);
            graphics.setClip(0, 0, 240, 320);
            TextRenderer.draw(graphics, TextConstants.mainMenuItems[row], sprites[row].posX, sprites[row].posY - currentFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP, menuRow == row ? 16777215 : 14211288, menuRow == row ? 9857305 : 4671303);
        }

        int labelY = sprites[0].posY + 30;
        TextRenderer.draw(graphics, TextConstants.stageNameGrid[storyIndex][stageIndex], 120, labelY + (14 - currentFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP, 16777215, 9857305);
        if (menuRow == 0) {
            int halfLabel = (currentFont.stringWidth(TextConstants.stageNameGrid[storyIndex][stageIndex]) + 20) / 2;
            graphics.setClip(120 - halfLabel - 8 - animTick % 6 / 2, labelY, 8, 14);
            graphics.drawImage(ImageCache.images[ui20Id], 120 - halfLabel - 16 - animTick % 6 / 2, labelY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(120 + halfLabel + animTick % 6 / 2, labelY, 8, 14);
            graphics.drawImage(ImageCache.images[ui20Id], 120 + halfLabel + animTick % 6 / 2, labelY, Graphics.TOP | Graphics.LEFT);
        }

        int previewY = sprites[0].posY + 87;
        graphics.setClip(0, 0, 240, 320);
        int previewX = 26;
        // Preview pairs are chosen by column 2 of the stage's unitTable row: a value of 3 gives
        // guanka image 4, or 5 when the stage is locked.
        int guankaIndex = (GameData.unitTable[storyIndex * 5 + stageIndex][2] - 1) * 2;
        // locked stages use the image next to the unlocked one
        if (storyIndex * 5 + stageIndex > (progress > 24 ? 24 : progress)) {
            ++guankaIndex;
        }

        int frameY = sprites[0].posY + 75;
        graphics.setColor(6289663);
        graphics.drawRect(previewX + ImageCache.images[guankaIds[guankaIndex]].getWidth() / 2, frameY, 34, ImageCache.images[guankaIds[guankaIndex]].getHeight() + 24);
        graphics.drawLine(previewX + ImageCache.images[guankaIds[guankaIndex]].getWidth() / 2 + 34, frameY + ImageCache.images[guankaIds[guankaIndex]].getHeight() / 2 + 12, previewX + ImageCache.images[guankaIds[guankaIndex]].getWidth() / 2 + 80, frameY + ImageCache.images[guankaIds[guankaIndex]].getHeight() / 2 + 12);
        int imageY = sprites[0].posY + 87;
        graphics.drawImage(ImageCache.images[guankaIds[guankaIndex]], previewX, imageY, Graphics.TOP | Graphics.LEFT);
        int panelX = 100;
        int panelY = 90;
        int panelWidth = 114;
        int panelHeight = 108;
        drawPanel(graphics, panelX, panelY, panelWidth, panelHeight);
        // Locked stages show storyTexts[6] in the panel instead of the stage text.
        if (storyIndex * 5 + stageIndex > (progress > 24 ? 24 : progress)) {
            graphics.setColor(8184575);
            graphics.drawString(TextConstants.storyTexts[6], panelX + panelWidth / 2, panelY + 12 + (panelHeight - 34) / 2, Graphics.HCENTER | Graphics.TOP);
        } else if (textPanel.getPageCount() > 1) {
            scroll += 2;
            if (scroll > textPanel.getContentHeight() + 10) {
                scroll = -(panelHeight - 34);
            }

            textPanel.draw(graphics, panelX + 1, panelY + 22 - scroll);
        } else {
            textPanel.draw(graphics, panelX + 1, panelY + 22);
        }

        drawFrameBorder(graphics);
        drawSoftKeyIcon(graphics, 24, 216, 312, (byte)1);
        drawSoftKeyIcon(graphics, 24, 216, 312, (byte)2);
    }

    /**
     * Codes 2 and 8 move between rows, codes 4 and 6 cycle the stage 0..4 while row 0 is selected,
     * confirm opens the summon list from row 1 or starts play from row 2, code 11 returns to
     * chapter select.
     */
    private void skillKey(int key) {
        boolean moved = false;
        boolean changed = false;
        switch(key) {
            case 2:
                if (menuRow > 0) {
                    --menuRow;
                    sprites[menuRow].setAction(3);
                    sprites[menuRow + 1].setAction(1);
                    changed = true;
                }
                break;
            case 4:
                if (menuRow == 0) {
                    --stageIndex;
                    if (stageIndex < 0) {
                        stageIndex = 4;
                    }

                    moved = true;
                }
                break;
            case 5:
            case 10:
                if (menuRow == 1) {
                    nextState = -16;
                    break;
                }
                // Play starts only for a reachable stage. Its unitTable row supplies the map id
                // (column 0), a hint timer of column 3 * 10 and the session's stage index (column
                // 4), and the per-run counters are zeroed.
                if (menuRow == 2 && storyIndex * 5 + stageIndex <= (progress > 24 ? 24 : progress)) {
                    nextState = -7;
                    GameSession.nextMapId = (short)GameData.unitTable[storyIndex * 5 + stageIndex][0];
                    GameSession.alertCode = -1;
                    GameSession.hintTimer = (short)(GameData.unitTable[storyIndex * 5 + stageIndex][3] * 10);
                    GameSession.stageIndex = GameData.unitTable[storyIndex * 5 + stageIndex][4];
                    GameSession.dodgeCount = 0;
                    GameSession.spawnCount = 0;
                    GameSession.waveLevel = 0;
                    GameSession.killCount = 0;
                    GameSession.skillUsed = false;
                    GameSession.bonusKills = 0;
                    GameSession.summonerMode = false;
                    for (int idx = 0; idx < GameSession.areaProgress.length; ++idx) {
                         GameSession.areaProgress[idx] = 0;
                    }

                    GameSession.selectedStage = (byte)(storyIndex * 5 + stageIndex);
                }
                break;
            case 6:
                if (menuRow == 0) {
                    ++stageIndex;
                    if (stageIndex > 4) {
                        stageIndex = 0;
                    }

                    moved = true;
                }
                break;
            case 8:
                if (menuRow < 2) {
                    ++menuRow;
                    sprites[menuRow].setAction(3);
                    sprites[menuRow - 1].setAction(1);
                    changed = true;
                }
                break;
            case 11:
                nextState = -14;
        }

        // After a row change, both markers move to the new row.
        if (changed) {
           sprites[3].posY = sprites[menuRow].posY;
           sprites[4].posY = sprites[menuRow].posY;
        }

        // A stage change reloads the 112 x 74 panel with that stage's text and restarts its scroll
        // 74 px below the top.
        if (moved) {
            int textX = 112;
            int textY = 74;
            textPanel.setSize(textX, textY);
            textPanel.setFont(currentFont);
            textPanel.setText(TextConstants.stageStoryTexts[storyIndex * 5 + stageIndex]);
            textPanel.setColor(8184575);
            if (textPanel.getPageCount() > 1) {
                scroll = -textY;
            }
        }

    }

    /**
     * Exit handler for the story stage screen: the fifteen stage images are released and their ids
     * set to -1.
     */
    private void releaseGuanka() {
        for (int idx = 0; idx < 15; ++idx) {
            ImageCache.release(guankaIds[idx]);
            guankaIds[idx] = -1;
        }

        ImageCache.releaseAll();
    }

    /**
     * Survival pick setup: the same images and layout as the story stage screen, with fixed text.
     * The selected row is kept, so returning from the summon list lands on the start row; the
     * session is marked as survival mode.
     */
    private void loadGuanka() {
        for (int idx = 0; idx < 15; ++idx) {
            guankaIds[idx] = ImageCache.load("guanka" + idx);
        }

        resources.preload();
        int textX = 112;
        int textY = 74;
        textPanel.setSize(textX, textY);
        textPanel.setFont(currentFont);
        textPanel.setText("每个回合，关卡中会不停地刷怪，考验你的极限生存能力！");
        textPanel.setColor(8184575);
        if (textPanel.getPageCount() > 1) {
            scroll = -textY;
        }

        int[] offsets = {30, 232, 270};
        for (int idx = 0; idx < 3; ++idx) {
            sprites[idx].facing = 1;
            sprites[idx].posX = 120;
            sprites[idx].posY = offsets[idx];
            sprites[idx].setAction(1);
        }

        sprites[menuRow].setAction(3);
        sprites[3].posY = sprites[menuRow].posY;
        sprites[4].posY = sprites[menuRow].posY;
        GameSession.summonerMode = true;
    }

    private void tickPick() {
        playSound((byte)1);
    }

    /**
     * Survival pick screen: like the story screen, but with stageNameLabels, preview stageIndex *
     * 2 (0..10 for stages 0..5) and no locked stages.
     */
    private void drawPick(Graphics graphics) {
        drawFrame(graphics, 0, 0, 240, 320, -2);

        for (int row = 0; row < 3; ++row) {
            sprites[row].update();
            if (menuRow == row) {
                graphics.setClip(0, 0, 240, 320);
                sprites[3].update();
                sprites[4].update();
                graphics.setColor(6215679);
                graphics.drawLine(sprites[row].posX - 48, sprites[row].posY - 14, sprites[row].posX + 48, sprites[row].posY - 14);
                graphics.drawLine(sprites[row].posX - 48, sprites[row].posY + 11, sprites[row].posX + 48, sprites[row].posY + 11);
                sprites[3].draw(graphics, 0, 0);
                sprites[4].draw(graphics, 0, 0);
            }

            sprites[row].draw(graphics, 0, 0);
            graphics.setClip(0, 0, 240, 320);
            TextRenderer.draw(graphics, TextConstants.sceneSelectLabels[row], sprites[row].posX, sprites[row].posY - currentFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP, menuRow == row ? 16777215 : 14211288, menuRow == row ? 9857305 : 4671303);
        }

        int labelY = sprites[0].posY + 30;
        TextRenderer.draw(graphics, TextConstants.stageNameLabels[stageIndex], 120, labelY + (14 - currentFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP, 16777215, 9857305);
        if (menuRow == 0) {
            graphics.setClip(72 - animTick % 6 / 2, labelY, 8, 14);
            graphics.drawImage(ImageCache.images[ui20Id], 64 - animTick % 6 / 2, labelY, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(160 + animTick % 6 / 2, labelY, 8, 14);
            graphics.drawImage(ImageCache.images[ui20Id], 160 + animTick % 6 / 2, labelY, Graphics.TOP | Graphics.LEFT);
        }

        int previewY = sprites[0].posY + 87;
        graphics.setClip(0, 0, 240, 320);
        int previewX = 26;
        int guankaIndex = stageIndex * 2;
        int frameY = sprites[0].posY + 75;
        graphics.setColor(6289663);
        graphics.drawRect(previewX + ImageCache.images[guankaIds[guankaIndex]].getWidth() / 2, frameY, 34, ImageCache.images[guankaIds[guankaIndex]].getHeight() + 24);
        graphics.drawLine(previewX + ImageCache.images[guankaIds[guankaIndex]].getWidth() / 2 + 34, frameY + ImageCache.images[guankaIds[guankaIndex]].getHeight() / 2 + 12, previewX + ImageCache.images[guankaIds[guankaIndex]].getWidth() / 2 + 80, frameY + ImageCache.images[guankaIds[guankaIndex]].getHeight() / 2 + 12);
        int imageY = sprites[0].posY + 87;
        graphics.drawImage(ImageCache.images[guankaIds[guankaIndex]], previewX, imageY, Graphics.TOP | Graphics.LEFT);
        int panelX = 100;
        int panelY = 90;
        int panelWidth = 114;
        int panelHeight = 108;
        drawPanel(graphics, panelX, panelY, panelWidth, panelHeight);
        if (textPanel.getPageCount() > 1) {
            scroll += 2;
            if (scroll > textPanel.getContentHeight() + 10) {
                scroll = -(panelHeight - 34);
            }

            textPanel.draw(graphics, panelX + 1, panelY + 22 - scroll);
        } else {
            textPanel.draw(graphics, panelX + 1, panelY + 22);
        }

        drawFrameBorder(graphics);
        drawSoftKeyIcon(graphics, 24, 216, 312, (byte)1);
        drawSoftKeyIcon(graphics, 24, 216, 312, (byte)2);
    }

    /**
     * Like skillKey, but stages cycle through 0..5 and code 11 returns to the main menu.
     */
    private void selectOption(int key) {
        boolean moved = false;
        boolean changed = false;
        switch (key) {
            case 2:
                if (menuRow > 0) {
                    --menuRow;
                    sprites[menuRow].setAction(3);
                    sprites[menuRow + 1].setAction(1);
                    changed = true;
                }
                break;
            case 4:
                if (menuRow == 0) {
                    --stageIndex;
                    if (stageIndex < 0) {
                        stageIndex = 5;
                    }

                    moved = true;
                }
                break;
            case 5:
            case 10:
                if (menuRow == 1) {
                    nextState = -16;
                    break;
                }
                // Starting from row 2 always plays: map id 140 + stageIndex, fixed alert and hint
                // values, session stage index 0, fresh wave type arrays and zeroed counters.
                if (menuRow == 2) {
                    nextState = -7;
                    GameSession.nextMapId = (short)(stageIndex + 140);
                    GameSession.alertCode = -2;
                    GameSession.hintTimer = -30;
                    GameSession.stageIndex = 0;
                    GameSession.dodgeCount = 0;
                    GameSession.spawnCount = 0;
                    GameSession.waveLevel = 0;
                    GameSession.killCount = 0;
                    GameSession.skillUsed = false;
                    GameSession.bonusKills = 0;
                    GameSession.summonerMode = true;
                    for (int idx = 0; idx < GameSession.areaProgress.length; ++idx) {
                         GameSession.areaProgress[idx] = 0;
                    }

                    GameSession.waveTypesA = new byte[GameSession.waveTypeCountA];
                    GameSession.waveTypesB = new byte[GameSession.waveTypeCountB];
                    GameSession.waveTypesC = new byte[GameSession.waveTypeCountC];
                    GameSession.selectedStage = 0;
                }
                break;
            case 6:
                if (menuRow == 0) {
                    ++stageIndex;
                    if (stageIndex > 5) {
                        stageIndex = 0;
                    }

                    moved = true;
                }
                break;
            case 8:
                if (menuRow < 2) {
                    ++menuRow;
                    sprites[menuRow].setAction(3);
                    sprites[menuRow - 1].setAction(1);
                    changed = true;
                }
                break;
            case 11:
                nextState = -6;
        }

        if (changed) {
           sprites[3].posY = sprites[menuRow].posY;
           sprites[4].posY = sprites[menuRow].posY;
        }
    }

    private void releaseStageIcons() {
        for (int idx = 0; idx < 15; ++idx) {
            ImageCache.release(guankaIds[idx]);
            guankaIds[idx] = -1;
        }

        ImageCache.releaseAll();
    }

    /**
     * Summon list setup. Entry 1 unlocks past progress 24, entry 2 above 2000 combined kills,
     * entry 3 when deathMode is over 30, and entry 4 only when every stage result is at least 5.
     */
    private void loadZhaohuan() {
        GameSession.pendingBonus = 0;
        if (progress > 24) {
            unlocked[1] = true;
        }

        if (killCount + headKillCount > 2000) {
            unlocked[2] = true;
        }

        if (deathMode > 30) {
           unlocked[3] = true;
        }

        unlocked[4] = true;
        for (int idx = 0; idx < stageResults.length; ++idx) {
            if (stageResults[idx] < 5) {
                unlocked[4] = false;
                break;
            }
        }
        
        int itemWidth = 16;
        int itemPad = 8;
        int itemGap = 32;
        String[] labels = new String[2];
        int[] widths = new int[2];
        // Text columns are 240 - 32 - 6 - 16 - 32 = 154 px wide, and the selection area is 194 px
        // wide, leaving room for the icon and the scroll bar.
        widths[0] = 240 - itemWidth * 2 - 6 - itemPad * 2 - itemGap;
        widths[1] = widths[0];
        menuList.setLayout(240 - itemWidth * 2 - 6 - itemPad, 220, currentFont, 240 - itemWidth * 2 - 6 - itemPad, rowHeight << 1, 0, widths);

        // Each list entry takes two consecutive labels, so entry n shows labels 2n and 2n + 1.
        for (int pair = 0; pair < TextConstants.summonerTypeLabels.length / 2; ++pair) {
            labels[0] = TextConstants.summonerTypeLabels[pair * 2];
            labels[1] = TextConstants.summonerTypeLabels[pair * 2 + 1];
            menuList.setItem(pair, labels);
        }

        sprites[0].setAction(3);
        sprites[3].posY = sprites[0].posY;
        sprites[4].posY = sprites[0].posY;
        
        // Five icons "zhaohuan1" to "zhaohuan5" match list entries 0 to 4 by index.
        for (int idx = 0; idx < zhaohuanIds.length; ++idx) {
            zhaohuanIds[idx] = ImageCache.load("zhaohuan" + (idx + 1));
            resources.preload();
        }
        
        textPanel.setSize(220, 320);
        textPanel.setFont(font);
        textPanel.setText(TextConstants.achievementTexts[0]);
        textPanel.setColor(16777215);
    }

    private void tickMenu() {
        playSound((byte)1);
    }

    /**
     * Summon list: the title plate, the visible entries from menuList.first, a scroll bar, and the
     * info popup when pendingBonus is non-zero; the right soft key is hidden while the popup is
     * open.
     */
    private void drawList(Graphics graphics) {
        drawFrame(graphics, 0, 0, 240, 320, -2);
        sprites[0].update();
        sprites[3].update();
        sprites[4].update();
        graphics.setColor(6215679);
        graphics.drawLine(sprites[0].posX - 48, sprites[0].posY - 14, sprites[0].posX + 48, sprites[0].posY - 14);
        graphics.drawLine(sprites[0].posX - 48, sprites[0].posY + 11, sprites[0].posX + 48, sprites[0].posY + 11);
        sprites[3].draw(graphics, 0, 0);
        sprites[4].draw(graphics, 0, 0);
        sprites[0].draw(graphics, 0, 0);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        TextRenderer.draw(graphics, TextConstants.mainMenuItems[1], sprites[0].posX, sprites[0].posY - currentFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP, 16777215, 9857305);
        boolean selected;
        int rowY;
        int itemX;
        int itemPad;
        int itemGap;
        int lastRow = Math.min(menuList.total, menuList.first + menuList.visible);
        for (int row = menuList.first; row < lastRow; ++row) {
            if (row == menuList.selected) {
                selected = true;
            } else {
                selected = false;
            }
            // Each entry takes menuList.rowHeight; its two label lines are rowHeight apart, and
            // the icon is centred vertically on the entry.
            rowY = 60 + menuList.rowHeight * (row - menuList.first);
            graphics.setClip(0, 0, 240, 320);
            itemX = 16;
            itemPad = 8;
            itemGap = 32;
            graphics.setColor(16768512);
            MenuList.drawItem(graphics, menuList.entries[row].lines[0], itemX + itemGap + itemPad, rowY + fontOffset, 240 - itemX * 2 - 6 - itemPad * 2 - itemGap, rowHeight, 20, selected);
            graphics.setColor(6289663); 
            MenuList.drawItem(graphics, menuList.entries[row].lines[1], itemX + itemGap + itemPad, rowY + rowHeight + fontOffset, 240 - itemX * 2 - 6 - itemPad * 2 - itemGap, rowHeight, 20, selected);
            graphics.setClip(0, 0, 240, 320);
            if (selected) {
                graphics.drawRect(15, rowY + fontOffset - 1, menuList.selectWidth + 2, menuList.rowHeight + 2);
            }

            graphics.drawImage(ImageCache.images[zhaohuanIds[row]], itemX + itemPad / 2, rowY + fontOffset + menuList.rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
        }

        graphics.setClip(0, 0, 240, 320);
        drawBorder(graphics, 218, 60, 6, menuList.scrollValue, menuList.first, Math.min(menuList.first + menuList.visible, menuList.total), menuList.total);
        if (GameSession.pendingBonus != 0) {
            // The popup text is paged when the entry is unlocked and drawn whole when locked.
            int popupIndex = -GameSession.pendingBonus - 1;
            int popupHeight = textPanel.getContentHeight() + 10;
            drawFrame(graphics, -10, (320 - popupHeight) / 2, 260, popupHeight, 0);
            if (unlocked[popupIndex]) {
                textPanel.drawPage(graphics, 10, (320 - popupHeight) / 2 + 5, 17, 0, true);
            } else {
                textPanel.draw(graphics, 10, (320 - popupHeight) / 2 + 5);
            }
        }

        drawFrameBorder(graphics);
        drawSoftKeyIcon(graphics, 24, 216, 312, (byte)1);
        if (GameSession.pendingBonus == 0) {
            drawSoftKeyIcon(graphics, 24, 216, 312, (byte)2);
        }
    }

    /**
     * Scroll indicator: a frame with double rules at both ends and a thumb that covers from/max to
     * to/max of the inner height - 8. With height 100, from 0, to 3 and max 5, the thumb starts at
     * y + 4 and is 55 px tall.
     */
    public static void drawBorder(Graphics graphics, int x, int y, int width, int height, int from, int to, int max) {
        graphics.setColor(65535);
        graphics.drawRect(x, y, width, height);
        graphics.drawLine(x, y + 2, x + width, y + 2);
        graphics.drawLine(x, y + 4, x + width, y + 4);
        graphics.drawLine(x, y + height - 2, x + width, y + height - 2);
        graphics.drawLine(x, y + height - 4, x + width, y + height - 4);
        graphics.fillRect(x, y + 4 + (height - 8) * from / max, width, (height - 8) * to / max - (height - 8) * from / max);
    }

    /**
     * Codes 2 and 8 move the selection when no popup is open. The first confirm opens the popup
     * for the selected entry, and a second confirm either leaves or closes it. Code 11 leaves only
     * when no popup is open.
     */
    private void listKey(int key) {
        switch(key) {
            case 2:
            case 8:
                if (GameSession.pendingBonus == 0) {
                    menuList.moveSelection(key);
                }
                break;
            case 5:
            case 10:
                // a negative pendingBonus marks an open popup for entry -pendingBonus - 1
                if (GameSession.pendingBonus == 0) {
                    // Selection 2 stores -3, so the entry index is read back as -pendingBonus - 1
                    // = 2; locked entries get the two lock texts plus the entry's own condition
                    // text.
                    GameSession.pendingBonus = (byte)(-(menuList.selected + 1));
                    int index = -GameSession.pendingBonus - 1;
                    if (unlocked[index]) {
                        textPanel.setText(TextConstants.achievementTexts[0]);
                    } else {
                        textPanel.setText(TextConstants.achievementTexts[1] + TextConstants.achievementTexts[2] + TextConstants.achievementTexts[2 + index]);
                    }
                    break;
                }
                // pendingBonus becomes the entry index. An unlocked entry keeps it and returns to
                // the survival or story stage screen; a locked one resets it to 0, closing the
                // popup.
                GameSession.pendingBonus = (byte)(-GameSession.pendingBonus - 1);
                if (unlocked[GameSession.pendingBonus]) {
                    if (GameSession.summonerMode) {
                        menuRow = 2;
                        nextState = -17;
                       break;
                    }
                    
                    nextState = -13;
                    break;
                }
                GameSession.pendingBonus = 0;
                break;
            case 11:
                if (GameSession.pendingBonus == 0) {
                    if (GameSession.summonerMode) {
                        menuRow = 2;
                        nextState = -17;
                        break;
                    }
                    nextState = -13;

                }
                break;
        }

    }

    /**
     * Exit handler: the five icons are released and the cache frees what it can.
     */
    private void releaseList() {
        for (int idx = 0; idx < zhaohuanIds.length; ++idx) {
            ImageCache.release(zhaohuanIds[idx]);
        }

        ImageCache.releaseAll();
    }

    /**
     * Character select setup. unlockedLevels starts at 1 and grows while progress reaches the next
     * UNLOCK_LEVELS value: progress 5 passes 1, 2 and 5 but not 9, which gives 4, and at most 6
     * are unlocked. The cursor starts on the session's current character.
     */
    private void loadCharacterSelect() {
        unlockedLevels = 1;
        while(unlockedLevels < UNLOCK_LEVELS.length + 1 && progress >= UNLOCK_LEVELS[unlockedLevels - 1]) {
            ++unlockedLevels;
        }

        for (int idx = 0; idx < 6; ++idx) {
            txIds[idx] = ImageCache.load("tx" + (100 + idx));
        }

        ui11Id = ImageCache.load("ui11");
        resources.preload();
        characterIndex = GameSession.stageIndex;
        noticeTimer = -1;
        textPanel.setSize(200, 80);
        textPanel.setFont(font);
        textPanel.setText(TextConstants.heroIntroTexts[characterIndex]);
        textPanel.setColor(8184575);
        scroll = 0;
        if (textPanel.getPageCount() > 1) {
            scroll = -80;
        }

        // Once the skill has been used in this stage, the sixth character is locked again.
        if (GameSession.skillUsed && unlockedLevels == 6) {
           unlockedLevels = 5;
        }

        layoutSingle();
    }

    /**
     * noticeTimer 2 lasts two frames, then the session swaps from the old character to the chosen
     * one and the pause menu is requested.
     */
    private void tickSelect() {
        if (noticeTimer > 0) {
            --noticeTimer;
            if (noticeTimer == 0) {
                gameSession.applyStage(GameSession.stageIndex, characterIndex);
                GameSession.stageIndex = characterIndex;
                nextState = -6;
            }
        }

    }
    
    /**
     * While a notice is pending, only a black band with noticeText is drawn. Otherwise a 3 x 2
     * grid is drawn, with cell x = 48 + col * (w + 33) and y = 75 + row * (h + 26); with 40 x 40
     * icons, cell 4 lands at (121, 141).
     */
    private void drawCharacterSelect(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        if (noticeTimer != -1) {
            graphics.setColor(0);
            graphics.fillRect(0, 145, 240, 30);
            graphics.setColor(16777215);
            graphics.drawString(noticeText, 120, 160 - currentFont.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
        } else {
            graphics.drawImage(ImageCache.images[ui11Id], 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(ImageCache.images[ui17Id], 0, 0, Graphics.TOP | Graphics.LEFT);
            drawButton(graphics, "切换角色");
            int startX = 48;
            int startY = 75;
            int cellGap = 29;

            for (int idx = 0; idx < 6; ++idx) {
                graphics.setColor(16777215);
                graphics.fillRect(startX + idx % 3 * (ImageCache.images[GameSession.iconIds[idx]].getWidth() + 4 + cellGap), startY + (22 + ImageCache.images[GameSession.iconIds[idx]].getHeight() + 4) * (idx / 3), ImageCache.images[GameSession.iconIds[idx]].getWidth() + 4, ImageCache.images[GameSession.iconIds[idx]].getHeight() + 4);
                graphics.setColor(0);
                graphics.fillRect(startX + 1 + idx % 3 * (ImageCache.images[GameSession.iconIds[idx]].getWidth() + 4 + cellGap), startY + 1 + (22 + ImageCache.images[GameSession.iconIds[idx]].getHeight() + 4) * (idx / 3), ImageCache.images[GameSession.iconIds[idx]].getWidth() + 2, ImageCache.images[GameSession.iconIds[idx]].getHeight() + 2);
                // Unlocked cells show the session's icon, locked cells the txIds image; positions
                // always use the session icon sizes.
                if (idx < unlockedLevels) {
                   graphics.drawImage(ImageCache.images[GameSession.iconIds[idx]], startX + 2 + idx % 3 * (ImageCache.images[GameSession.iconIds[idx]].getWidth() + 4 + cellGap), startY + 2 + (22 + ImageCache.images[GameSession.iconIds[idx]].getHeight() + 4) * (idx / 3), Graphics.TOP | Graphics.LEFT);
                } else {
                   graphics.drawImage(ImageCache.images[txIds[idx]], startX + 2 + idx % 3 * (ImageCache.images[GameSession.iconIds[idx]].getWidth() + 4 + cellGap), startY + 2 + (22 + ImageCache.images[GameSession.iconIds[idx]].getHeight() + 4) * (idx / 3), Graphics.TOP | Graphics.LEFT);
                }

                // The selected cell gets the ui16 frame and two bobbing arrows at its sides.
                if (idx == characterIndex) {
                    graphics.drawImage(ImageCache.images[ui16Id], startX - 5 + idx % 3 * (ImageCache.images[GameSession.iconIds[idx]].getWidth() + 4 + cellGap), startY - 5 + (22 + ImageCache.images[GameSession.iconIds[idx]].getHeight() + 4) * (idx / 3), Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(startX + 2 - 16 - animTick % 6 / 2 + idx % 3 * (ImageCache.images[GameSession.iconIds[idx]].getWidth() + 4 + cellGap), startY + 2 + ImageCache.images[GameSession.iconIds[idx]].getHeight() / 2 - 7 + (22 + ImageCache.images[GameSession.iconIds[idx]].getHeight() + 4) * (idx / 3), 8, 14);
                    graphics.drawImage(ImageCache.images[ui20Id], startX + 2 - 16 - animTick % 6 / 2 + idx % 3 * (ImageCache.images[GameSession.iconIds[idx]].getWidth() + 4 + cellGap), startY + 2 + ImageCache.images[GameSession.iconIds[idx]].getHeight() / 2 - 7 + (22 + ImageCache.images[GameSession.iconIds[idx]].getHeight() + 4) * (idx / 3), 0);
                    graphics.setClip(startX + 2 + 8 + animTick % 6 / 2 + ImageCache.images[GameSession.iconIds[idx]].getWidth() + idx % 3 * (ImageCache.images[GameSession.iconIds[idx]].getWidth() + 4 + cellGap), startY + 2 + ImageCache.images[GameSession.iconIds[idx]].getHeight() / 2 - 7 + (22 + ImageCache.images[GameSession.iconIds[idx]].getHeight() + 4) * (idx / 3), 8, 14);
                    graphics.drawImage(ImageCache.images[ui20Id], startX + 2 + animTick % 6 / 2 + ImageCache.images[GameSession.iconIds[idx]].getWidth() + idx % 3 * (ImageCache.images[GameSession.iconIds[idx]].getWidth() + 4 + cellGap), startY + 2 + ImageCache.images[GameSession.iconIds[idx]].getHeight() / 2 - 7 + (22 + ImageCache.images[GameSession.iconIds[idx]].getHeight() + 4) * (idx / 3), 0);
                    graphics.setClip(0, 0, 240, 320);
                }
            }

            int panelHeight = 124;
            drawFrame(graphics, 0, 320 - panelHeight, 240, panelHeight, 3618);
            graphics.setClip(20, 320 - panelHeight + 10, 200, 80);
            // The hero text scrolls inside a 200 x 80 clip, restarting 80 px below its top.
            if (textPanel.getPageCount() > 1) {
                scroll += 2;
                if (scroll > textPanel.getContentHeight() + 10) {
                    scroll = -80;
                }

                textPanel.draw(graphics, 20, 320 - panelHeight + 10 - scroll);
            } else {
                textPanel.draw(graphics, 20, 320 - panelHeight + 10);
            }

            drawFrameBorder(graphics);
            drawSoftKeyIcon(graphics, 24, 216, 312, (byte)1);
            drawSoftKeyIcon(graphics, 24, 216, 312, (byte)2);
        }
    }

    /**
     * No keys are taken during the apply countdown. While a refusal is shown, only confirm or back
     * act, and they dismiss it. Codes 2 and 8 jump between the rows (index ± 3), codes 4 and 6
     * cycle through 0..5.
     */
    private void characterKey(int key) {
        if (noticeTimer > -1) {
           return;
        }

        boolean moved = false;
        switch(key) {
            case 2:
            case 8:
                if(noticeTimer == -1) {
                    if (characterIndex > 2) {
                       characterIndex -= 3;
                    } else {
                        characterIndex += 3;
                    }
                    moved = true;
                }
                break;
            case 4:
                if(noticeTimer == -1) {
                    --characterIndex;
                    if (characterIndex <= -1) {
                        characterIndex = 5;
                    }

                    moved = true;
                }
                break;
            case 5:
            case 10:
                if(noticeTimer == -1) {
                    // Picking the current character simply returns to the pause menu.
                    if (characterIndex == GameSession.stageIndex) {
                        nextState = -6;
                        break;
                    }

                    if (characterIndex < unlockedLevels) {
                        noticeTimer = 2;
                        noticeText = TextConstants.exitConfirmOptions[3];
                        break;
                    }

                    noticeTimer = -2;
                    if (GameSession.skillUsed) {
                        noticeText = "帝皇侠每关只能召唤一次";
                        break;
                    }

                    // Names the stage that unlocks the character: for character 3,
                    // UNLOCK_LEVELS[2] is 5, giving chapter (5 - 1) / 5 + 1 = 1 and stage (5 - 1)
                    // % 5 + 1 = 5, so "1-5". Character 0 is always unlocked, so index -1 is never
                    // read.
                    noticeText = "需要到" + ((UNLOCK_LEVELS[characterIndex - 1] - 1) / 5 + 1) + "-" + ((UNLOCK_LEVELS[characterIndex - 1] - 1) % 5 + 1) + "关后召唤";
                    break;
                }

                noticeTimer = -1;
                break;

            case 6:
                if(noticeTimer == -1) {
                    ++characterIndex;
                    if (characterIndex >= 6) {
                        characterIndex = 0;
                    }

                    moved = true;
                }
                break;
            case 11:
                if(noticeTimer == -1) {
                    nextState = -6;
                    break;
                }
                noticeTimer = -1;
        }

        if (moved) {
            textPanel.setText(TextConstants.heroIntroTexts[characterIndex]);
            if (textPanel.getPageCount() > 1) {
               scroll = -80;
            }
        }

    }

    private void releaseCharacterIcons() {
        for (int idx = 0; idx < 6; ++idx) {
            ImageCache.release(txIds[idx]);
            txIds[idx] = -1;
        }

        ImageCache.release(ui11Id);
        ui11Id = -1;
        ImageCache.releaseAll();
    }

    /**
     * Intro setup. The background offset starts 20 px beyond the bottom-aligned position, and
     * drawIntro clamps to that position, so the first few frames stand still before the scroll
     * shows. The step index waits at -1 until the scroll ends.
     */
    private void loadBeijing() {
        beijingId = ImageCache.load("beijing");
        bossId = ImageCache.load("boss");
        lightningId = ImageCache.load("shandian");
        resources.preload();
        bgScroll = 0;
        bgOffset = -(ImageCache.images[beijingId].getHeight() - 320 + 20);
        introStep = -1;
    }

    /**
     * Moves the background 6 px per frame until it is within 6 of the top, then pins it at 0 and
     * advances introStep once per frame; for example, -8 becomes -2 and the next frame sets 0 and
     * step 0.
     */
    private void scrollIntro() {
        playSound((byte)1);
        if (bgOffset < -6) {
            bgOffset += 6;
        } else {
            bgOffset = 0;
            ++introStep;
        }

    }

    /**
     * Draws the scrolling background, then for each step of the table a lightning overlay and a
     * boss frame; past the 40th entry it requests chapter select.
     */
    private void drawIntro(Graphics graphics) {
        // tens digit: boss frame (0 = none), ones digit: lightning flash
        byte[] stepData = {0, 0, 0, 10, 11, 10, 21, 21, 20, 31, 31, 30, 30, 30, 30, 31, 30, 31, 30, 31, 30, 30, 30, 30, 30, 31, 30, 31, 30, 31, 31, 30, 30, 31, 30, 31, 31, 31, 30, 30};
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(ImageCache.images[beijingId], 0, bgOffset < -(ImageCache.images[beijingId].getHeight() - 320) ? -(ImageCache.images[beijingId].getHeight() - 320) : bgOffset, 0);
        byte bossRow;
        byte flashBit;
        if (introStep >= 0) {
            bossRow = 3;
            flashBit = 0;
            if (introStep < stepData.length) {
                // For an entry of 21, boss frame 2 is shown with a flash; the boss sheet is split
                // into three equal rows and shifted so that row n - 1 shows at y 53.
                bossRow = (byte)(stepData[introStep] / 10);
                flashBit = (byte)(stepData[introStep] % 10);
            } else {
                nextState = -14;
            }

            if (flashBit > 0) {
                // The lightning image is split in half: its left half is drawn at the left edge
                // and its right half is anchored to the right edge.
                int halfWidth = ImageCache.images[lightningId].getWidth() / 2;
                graphics.setClip(0, 0, halfWidth, 320);
                graphics.drawImage(ImageCache.images[lightningId], 0, 0, 0);
                graphics.setClip(240 - halfWidth, 0, halfWidth, 320);
                graphics.drawImage(ImageCache.images[lightningId], 240, 0, Graphics.TOP | Graphics.RIGHT);
            }

            if (bossRow > 0) {
                int bossY = 53;
                int bossHeight = ImageCache.images[bossId].getHeight() / 3;
                graphics.setClip(0, bossY, 240, bossHeight);
                graphics.drawImage(ImageCache.images[bossId], 120, bossY - bossHeight * (bossRow - 1), Graphics.HCENTER | Graphics.TOP);
            }
        }

    }
    
    private void noop5(int key) {
        
    }
    
    /**
     * Exit handler: the three intro images are released and their ids reset to -1.
     */
    private void releaseBeijing() {
        ImageCache.release(beijingId);
        beijingId = -1;
        ImageCache.release(bossId);
        bossId = -1;
        ImageCache.release(lightningId);
        lightningId = -1;
        ImageCache.releaseAll();
    }

    /**
     * Draws a framed box. fill >= 0 paints that colour, -2 draws the menu background (or a dark
     * fill if it is not loaded), any other negative value paints nothing. Then it tiles the side
     * bars, the top and bottom caps and two white edge lines.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height, int fill) {
        int cachedTop = ui17Id;
        int cachedBar = ui19Id;
        int cachedBottom = ui18Id;
        graphics.setClip(0, 0, 240, 320);
        if (fill >= 0) {
            graphics.setColor(fill);
            graphics.fillRect(x, y, width, height);
        } else if (fill == -2) {
            if (menuBgId != -1 && ImageCache.images[menuBgId] != null) {
               graphics.drawImage(ImageCache.images[menuBgId], 0, 0, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.setColor(3618);
                graphics.fillRect(x, y, width, height);
            }
        }

        int barHeight = ImageCache.images[cachedBar].getHeight();
        int barHalfWidth = ImageCache.images[cachedBar].getWidth() / 2;
        int remaining = height;

        // Side bars come from the two halves of ui19, tiled down the height; the last tile is
        // clipped to what remains, so a 320 px height with 100 px tiles draws 100, 100, 100 and
        // 20.
        for (int row = 0; remaining > 0; ++row) {
            graphics.setClip(x, y + row * barHeight, barHalfWidth, remaining > barHeight ? barHeight : remaining);
            graphics.drawImage(ImageCache.images[cachedBar], x, y + row * barHeight, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(x + width - barHalfWidth, y + row * barHeight, barHalfWidth, remaining > barHeight ? barHeight : remaining);
            graphics.drawImage(ImageCache.images[cachedBar], x + width - barHalfWidth * 2, y + row * barHeight, Graphics.TOP | Graphics.LEFT);
            remaining -= barHeight;
        }

        graphics.setClip(x, y, width, height);
        int capWidth = ImageCache.images[cachedTop].getWidth();
        // Caps are tiled across, rounding up: a 240 px width with 50 px caps needs 5 tiles, and
        // the clip trims the last one.
        for (int col = 0; col < width / capWidth + (width % capWidth == 0 ? 0 : 1); ++col) {
            graphics.drawImage(ImageCache.images[cachedTop], x + col * capWidth, y, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(ImageCache.images[cachedBottom], x + col * capWidth, y + height, Graphics.BOTTOM | Graphics.LEFT);
        }

        graphics.setColor(16777215);
        graphics.drawLine(x, y, x, height + y);
        graphics.drawLine(x + width - 1, y, x + width - 1, height + y);
    }

    /**
     * Draws the left and right halves of ui14 at the top corners and of ui15 at the bottom
     * corners, each clipped to its own side.
     */
    public static void drawFrameBorder(Graphics graphics) {
        int cornerWidth = ImageCache.images[ui14Id].getWidth() / 2;
        graphics.setClip(0, 0, cornerWidth, 320);
        graphics.drawImage(ImageCache.images[ui14Id], 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(240 - cornerWidth, 0, cornerWidth, 320);
        graphics.drawImage(ImageCache.images[ui14Id], 240, 0, Graphics.TOP | Graphics.RIGHT);
        int bottomHalfWidth = ImageCache.images[ui15Id].getWidth() / 2;
        graphics.setClip(0, 0, bottomHalfWidth, 320);
        graphics.drawImage(ImageCache.images[ui15Id], 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setClip(240 - bottomHalfWidth, 0, bottomHalfWidth, 320);
        graphics.drawImage(ImageCache.images[ui15Id], 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Loads the score-upload notice into a 210 x 240 panel; long text starts 240 px below its top
     * so that it scrolls in.
     */
    public void showNotice() {
        textPanel.setSize(210, 240);
        textPanel.setText(helpText);
        textPanel.setColor(16777215);
        scroll = 0;
        if (textPanel.getPageCount() > 1) {
            scroll = -240;
        }

    }

    public void tickNotice() {
        playSound((byte)1);
    }

    public void exitNotice() {
        
    }

    /**
     * Shows the best score of the session on top and the notice text scrolling at 2 px per frame
     * from y 50.
     */
    public void drawNotice(Graphics graphics) {
        int labelY = 25;
        drawFrame(graphics, 0, 0, 240, 320, -2);
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.drawString(bestScoreLabel + GameSession.bestScore, 120, labelY, Graphics.HCENTER | Graphics.TOP);
        int listY = 50;
        int scrollLimit = 240;
        if (textPanel.getPageCount() > 1) {
            scroll += 2;
            if (scroll > textPanel.getContentHeight() + 10) {
                scroll = -scrollLimit;
            }

            textPanel.draw(graphics, 20, listY - scroll);
        } else {
            textPanel.draw(graphics, 20, listY);
        }

        drawFrameBorder(graphics);
        drawSoftKeyIcon(graphics, 24, 216, 312, (byte)1);
        drawSoftKeyIcon(graphics, 24, 216, 312, (byte)2);
    }

    /**
     * Code 10 opens the popup with the best score and then returns to the game; code 11 returns to
     * the game directly.
     */
    public void noticeKey(int key) {
        switch (key) {
            case 10:
                popup.show(0, GameSession.bestScore);
                nextState = -7;
                break;
            case 11:
                nextState = -7;
        }

    }
}
