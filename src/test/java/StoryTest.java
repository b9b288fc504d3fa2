import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class StoryTest {
    @After
    public void tearDown() throws Exception {
        Emulator.stop();
    }

    @Test
    public void stageOneIsClearedFromTheStageSelectAndStoresGradeAndProgress() throws Exception {
        Emulator.startFirstStage();
        GameSession session = GameCanvas.gameSession;
        // each area: its monsters fall to the hero's hits, then the hero walks into the exit
        for (int area = 0; area < 3; area++) {
            Emulator.killMonsters();
            Emulator.play();
            Emulator.walkIntoExit();
        }
        Emulator.waitMode(50);
        Emulator.press('5');
        Emulator.waitMode(51);
        Emulator.press('5');
        Emulator.waitFor(-13);
        byte grade = GameCanvas.recordStore.read(3)[0];
        assertTrue("grade " + grade, grade >= 0 && grade <= 5);
        assertEquals(1, GameCanvas.recordStore.read(2)[8]);
    }
}
