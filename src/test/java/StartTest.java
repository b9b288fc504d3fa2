/*
 * Boots the emulator, presses 5, waits for state -6, presses 8 four times and 5 again, then
 * expects GameCanvas to settle in state 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    @After
    public void tearDown() throws Exception {
        // Runs even when the test fails, so the emulator it started is stopped.
        Emulator.stop();
    }

    @Test
    public void startReachesTheMainMenuAndOpensTheVolumeScreen() throws Exception {
        Emulator.start();
        Emulator.press('5');
        Emulator.waitFor(-6);
        for (int i = 0; i < 4; i++) {
            Emulator.press('8');
        }
        Emulator.press('5');
        Emulator.waitFor(2);
        assertEquals(2, GameCanvas.currentState);
    }
}
