/*
 * Drives the game by keys in the emulator to check the records written on a first run, how the
 * main menu cursor skips and wraps, which summoners unlock from stored progress, kills and grades,
 * the prompt after the MIDlet is paused, and character changes in the pause menu limited by
 * progress.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class MenuRulesTest {
    @After
    public void tearDown() throws Exception {
        Emulator.stop();
    }

    @Test
    public void firstRunWritesTheDefaultRecords() throws Exception {
        Emulator.start();
        // On a fresh start record 1 is two bytes, record 2 twenty, and record 3 one byte per stage
        // result, each -1 as Emulator.start resets them.
        assertArrayEquals(new byte[] {6, 0}, GameCanvas.recordStore.read(1));
        byte[] save = GameCanvas.recordStore.read(2);
        assertEquals(20, save.length);
        assertEquals(0, save[8]);
        assertEquals(1, save[9]);
        assertEquals(1, save[14]);
        byte[] grades = GameCanvas.recordStore.read(3);
        assertEquals(25, grades.length);
        for (int i = 0; i < grades.length; i++) {
            assertEquals(-1, grades[i]);
        }
    }

    @Test
    public void menuWithoutProgressSkipsNewGameAndWraps() throws Exception {
        GameCanvas canvas = Emulator.startMenu();
        // With no progress the cursor starts on entry 1; up wraps to 9 and down from 9 wraps back
        // to 1, so entry 0 is skipped.
        assertEquals(1, canvas.menuCursor);
        Emulator.press('2');
        assertEquals(9, canvas.menuCursor);
        Emulator.press('8');
        assertEquals(1, canvas.menuCursor);
    }

    @Test
    public void summonersUnlockByProgressKillsRoundsAndGrades() throws Exception {
        GameCanvas canvas = Emulator.startMenu();
        canvas.progress = 25;
        GameCanvas.killCount = 2000;
        GameCanvas.headKillCount = 1;
        GameCanvas.deathMode = 30;
        for (int i = 0; i < 25; i++) {
            GameCanvas.stageResults[i] = 5;
        }
        // Every stage graded 5 except the last at 4; with these values summoners 1 and 2 unlock
        // while 3 and 4 stay locked.
        GameCanvas.stageResults[24] = 4;
        Emulator.press('8');
        Emulator.press('5');
        Emulator.waitFor(-17);
        Emulator.press('8');
        Emulator.press('5');
        Emulator.waitFor(-16);
        assertTrue(canvas.unlocked[1]);
        assertTrue(canvas.unlocked[2]);
        assertFalse(canvas.unlocked[3]);
        assertFalse(canvas.unlocked[4]);
    }

    @Test
    public void hiddenGameWaitsForTheLeftSoftKey() throws Exception {
        GameCanvas canvas = Emulator.startMenu();
        Emulator.main.pauseApp();
        Emulator.main.startApp();
        Emulator.press('5');
        Emulator.press('8');
        // After pauseApp and startApp, keys 5 and 8 leave the prompt up and the cursor still,
        // until the left soft key (-6) closes it.
        assertEquals(1, GameCanvas.showContinue);
        assertEquals(1, canvas.menuCursor);
        Emulator.press(-6);
        assertEquals(0, GameCanvas.showContinue);
        Emulator.press('8');
        assertEquals(2, canvas.menuCursor);
    }

    @Test
    public void charactersUnlockByProgressInThePauseMenu() throws Exception {
        GameCanvas canvas = Emulator.startFirstStage();
        // stage 1-1 cleared: character 1 needs progress 1, character 2 needs 2
        canvas.progress = 1;
        Emulator.press(-6);
        Emulator.waitFor(-6);
        Emulator.press('8');
        Emulator.press('5');
        Emulator.waitFor(-12);
        Emulator.press('6');
        Emulator.press('5');
        Emulator.waitFor(-6);
        Monster hero = GameCanvas.gameSession.world.units[GameCanvas.gameSession.world.heroIndex];
        assertEquals(1, GameSession.stageIndex);
        assertEquals(GameData.stageUnitTypes[1], hero.unitType);
        Emulator.press('8');
        Emulator.press('5');
        Emulator.waitFor(-12);
        Emulator.press('6');
        // The second step needs more progress than 1, so a notice is set, the state stays -12 and
        // the stage index keeps 1.
        Emulator.press('5');
        assertEquals("\u9700\u8981\u52301-2\u5173\u540e\u53ec\u5524", canvas.noticeText);
        assertEquals(-12, GameCanvas.currentState);
        assertEquals(1, GameSession.stageIndex);
    }
}
