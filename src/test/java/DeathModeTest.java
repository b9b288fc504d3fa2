/*
 * Enters a mode from the main menu by keys, kills each group of monsters through the session's
 * damage rule until the round counter moves, then kills the hero and checks that record 2 holds
 * the counts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class DeathModeTest {
    @After
    public void tearDown() throws Exception {
        Emulator.stop();
    }

    @Test
    public void clearedWavesBringTheNextAndTheHerosDeathStoresTheCounts() throws Exception {
        Emulator.startMenu();
        Emulator.press('8');
        Emulator.press('5');
        Emulator.waitFor(-17);
        Emulator.press('8');
        Emulator.press('8');
        Emulator.press('5');
        Emulator.play();
        Battlefield world = GameCanvas.gameSession.world;
        assertEquals(0, GameSession.waveLevel);
        int kills = Emulator.killMonsters();
        // Capped at 30 kills in case the round never advances; every pass must find new monsters.
        while (GameSession.waveLevel == 0 && kills < 30) {
            // the next group of the round, or the next round, has walked in at once
            int group = Emulator.killMonsters();
            assertTrue(group > 0);
            kills += group;
        }
        assertEquals(1, GameSession.waveLevel);
        assertEquals(kills, GameSession.killCount);
        // heal orbs of the dead fly to the hero: let them land before the hero dies
        for (int k = 0; k < 100 && orbsPending(world); k++) {
            Thread.sleep(50);
        }
        // A -100000 change from attacker index 1 leaves the hero with no hp; mode 53 follows, and
        // key 5 leads to state -20, after which the record is read.
        GameCanvas.gameSession.damageUnit(world.heroIndex, -100000, 1, true);
        Emulator.waitMode(53);
        Emulator.press('5');
        Emulator.waitFor(-20);
        byte[] save = GameCanvas.recordStore.read(2);
        // Record 2 stores killCount in bytes 0-3 and bonusKills in bytes 4-7, big-endian as
        // TextRenderer.bytesToInt reads them.
        assertEquals(GameSession.killCount, TextRenderer.bytesToInt(new byte[] {save[0], save[1], save[2], save[3]}));
        assertEquals(GameSession.bonusKills, TextRenderer.bytesToInt(new byte[] {save[4], save[5], save[6], save[7]}));
        assertEquals(2, save[19]);
    }

    private static boolean orbsPending(Battlefield world) {
        for (int i = 0; i < world.units.length; i++) {
            Monster m = world.units[i];
            if (m != null && (m.state == 6 && m.unitType <= 35 || m.state != 0 && (m.unitType == 46 || m.unitType == 47))) {
                return true;
            }
        }
        return false;
    }
}
