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

    @Test
    public void theStageTaskIsTakenAtTheNpcMetAndTurnedIn() throws Exception {
        Emulator.startFirstStage();
        talkToNpc();
        Emulator.press('8');
        Emulator.press('5');
        assertEquals(2, GameTable.nodes[40].status);
        // the goal: the sealed monster of the last area; 美真 waits there too
        for (int area = 0; area < 2; area++) {
            Emulator.killMonsters();
            Emulator.play();
            Emulator.walkIntoExit();
        }
        Emulator.killMonsters();
        Emulator.play();
        talkToNpc();
        assertEquals("封印异能兽(完成)", GameCanvas.menuList.entries[1].lines[0]);
        Emulator.press('8');
        Emulator.press('5');
        assertEquals(4, GameTable.nodes[40].status);
        assertEquals(100, GameState.coins);
    }

    /** Puts the hero beside the NPC, facing it, and presses 5: the task menu opens. */
    static void talkToNpc() throws Exception {
        Battlefield world = GameCanvas.gameSession.world;
        Monster hero = world.units[world.heroIndex];
        Monster npc = world.units[1];
        hero.posX = npc.posX - 20;
        hero.posY = npc.posY;
        hero.facing = 1;
        Emulator.press('5');
        Emulator.waitMode(48);
    }
}
