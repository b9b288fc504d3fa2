import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/** Test helper: MicroEmulator in-process and headless, with the game started as Main and GameCanvas join it. */
public class Emulator {
    static Common common;
    static MemoryRecordStoreManager records;
    static Hashtable properties = new Hashtable();
    static Vector requests = new Vector();
    static Main main;
    static GameCanvas canvas;

    static synchronized void boot() throws Exception {
        if (common != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        final DisplayComponent display = new NoUiDisplayComponent();
        final InputMethod input = new J2SEInputMethod();
        EmulatorContext context = new EmulatorContext() {
            DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return Emulator.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                requests.addElement(url);
                return false;
            }
        };
        common = new Common(context) {
            public String getAppProperty(String key) {
                return (String) properties.get(key);
            }

            public void notifyDestroyed(MIDletContext midletContext) {
            }

            public void destroyMIDletContext(MIDletContext midletContext) {
            }
        };
        common.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(), "org/microemu/device/large/device.xml", J2SEDevice.class));
        records = new MemoryRecordStoreManager();
        common.setRecordStoreManager(records);
    }

    /** Starts a new game with empty record stores and waits for the title screen. */
    static GameCanvas start() throws Exception {
        boot();
        stop();
        records.deleteStores();
        // a new launch starts with fresh statics, as in a new VM
        for (int i = 0; i < GameCanvas.stageResults.length; i++) {
            GameCanvas.stageResults[i] = -1;
        }
        GameCanvas.killCount = 0;
        GameCanvas.headKillCount = 0;
        GameCanvas.deathMode = 0;
        GameCanvas.showContinue = 0;
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        main = new Main();
        MIDletBridge.setCurrentMIDlet(main);
        main.startApp();
        Displayable current = null;
        for (int i = 0; i < 100 && !((current = Display.getDisplay(main).getCurrent()) instanceof GameCanvas); i++) {
            Thread.sleep(20);
        }
        canvas = (GameCanvas) current;
        waitFor(-5);
        return canvas;
    }

    static void stop() throws Exception {
        if (canvas != null) {
            canvas.running = false;
            canvas = null;
            Thread.sleep(300);
        }
    }

    /** Waits up to 20 s for GameCanvas to reach the state. */
    static void waitFor(int state) throws Exception {
        for (int i = 0; i < 1000 && GameCanvas.currentState != state; i++) {
            Thread.sleep(20);
        }
        if (GameCanvas.currentState != state) {
            throw new AssertionError("state " + GameCanvas.currentState + ", expected " + state);
        }
    }

    /** Presses and releases the key, then lets three frames run. */
    static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        Thread.sleep(80);
        canvas.keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** Waits up to 20 s for the running session to reach the mode. */
    static void waitMode(int mode) throws Exception {
        for (int i = 0; i < 1000 && (GameCanvas.gameSession == null || GameCanvas.gameSession.mode != mode); i++) {
            Thread.sleep(20);
        }
        if (GameCanvas.gameSession == null || GameCanvas.gameSession.mode != mode) {
            throw new AssertionError("mode " + (GameCanvas.gameSession == null ? -1 : GameCanvas.gameSession.mode) + ", expected " + mode);
        }
    }

    /** Kills the monsters alive now through the session's damage rule, as hits by the hero; returns how many. */
    static int killMonsters() {
        Battlefield world = GameCanvas.gameSession.world;
        boolean[] alive = new boolean[world.units.length];
        int count = 0;
        for (int i = 0; i < world.units.length; i++) {
            Monster m = world.units[i];
            alive[i] = m != null && m.unitType >= 6 && m.unitType <= 35 && m.state != 0 && m.hp > 0;
            count += alive[i] ? 1 : 0;
        }
        for (int i = 0; i < alive.length; i++) {
            if (alive[i]) {
                GameCanvas.gameSession.damageUnit(i, -100000, world.heroIndex, true);
            }
        }
        return count;
    }

    /** Waits up to 20 s for the session to be in play (mode 41), skipping dialogues with the left soft key. */
    static void play() throws Exception {
        for (int i = 0; i < 1000 && (GameCanvas.gameSession == null || GameCanvas.gameSession.mode != 41); i++) {
            if (GameCanvas.gameSession != null && GameCanvas.gameSession.mode == 45) {
                press(-6);
            }
            Thread.sleep(20);
        }
        waitMode(41);
    }

    /** Starts a new game and leaves the title with a key for the main menu. */
    static GameCanvas startMenu() throws Exception {
        start();
        press('5');
        waitFor(-6);
        return canvas;
    }

    /** Starts a new game and, from the title with keys, stage 1-1 from the stage select; returns in play. */
    static GameCanvas startFirstStage() throws Exception {
        startMenu();
        press('5');
        waitFor(-18);
        // the story intro is an animation: skip to its last step
        canvas.introStep = 40;
        waitFor(-14);
        press('5');
        waitFor(-13);
        press('8');
        press('8');
        press('5');
        play();
        return canvas;
    }

    /** Puts the hero two tiles left of the area's exit and walks right into it; returns in the next area's play or on the stage result. */
    static void walkIntoExit() throws Exception {
        GameSession session = GameCanvas.gameSession;
        Battlefield world = session.world;
        Monster hero = world.units[world.heroIndex];
        for (int i = 0; i < world.unitCount; i++) {
            if (world.units[i].unitType == 161) {
                hero.posX = world.units[i].posX - 28;
                hero.posY = world.units[i].posY;
            }
        }
        int area = GameSession.currentArea;
        canvas.keyPressed('6');
        for (int i = 0; i < 100 && session.mode == 41 && GameSession.currentArea == area; i++) {
            Thread.sleep(20);
        }
        canvas.keyReleased('6');
        for (int i = 0; i < 500 && session.mode != 50 && GameSession.currentArea == area; i++) {
            Thread.sleep(20);
        }
        if (session.mode != 50) {
            play();
        }
    }
}
