import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of play, tried in stage 1-1 as the stage select starts it, with the game loop paused except where keys play. */
public class PlayRulesTest {
    static GameCanvas canvas;
    static GameSession session;
    static Battlefield world;
    static Monster hero;
    static int heroIndex;

    @BeforeClass
    public static void startStage() throws Exception {
        canvas = Emulator.startFirstStage();
        // the first area is peaceful (no attacks): fight in the second, cleared of its monsters
        Emulator.walkIntoExit();
        Emulator.killMonsters();
        canvas.paused = true;
        Thread.sleep(100);
        session = GameCanvas.gameSession;
        world = session.world;
        heroIndex = world.heroIndex;
        hero = world.units[heroIndex];
    }

    @AfterClass
    public static void stopGame() throws Exception {
        Emulator.stop();
    }

    @Before
    public void clearField() {
        for (int i = world.bulletStart; i < world.units.length; i++) {
            world.units[i].state = 0;
        }
        session.setActorState(heroIndex, (byte) 2);
        hero.hp = hero.maxHp;
    }

    /** Spawns a unit of the type through the session, in front of the hero, and returns its index. */
    static int spawn(int type) {
        int i = world.bulletStart;
        while (world.units[i].state > 0) {
            i++;
        }
        session.fireBullet(-1, (short) type, hero.posX + 20, hero.posY, (byte) 0, 3);
        return i;
    }

    /** Lets one side hit the other once and returns the hp the target lost. */
    static int hit(int attacker, int target) {
        int before = world.units[target].hp;
        session.attack(attacker, target, false);
        return before - world.units[target].hp;
    }

    @Test
    public void damageFollowsPowerWardElementsAndCriticalHits() {
        int m = spawn(6);
        Monster monster = world.units[m];
        monster.maxHp = monster.hp = 10000;
        monster.weaponWard = 10;
        hero.baseDmg = 20;
        hero.weaponWard = 10;
        hero.maxHp = hero.hp = 10000;
        GameSession.bonusAttack = 0;
        GameSession.bonusDefense = 0;
        GameSession.bonusCrit = 0;
        GameSession.critChance = 0;
        // the third combo blow: 20 * 110% = 22 power, times 3, less the ward
        GameSession.activeMode = 3;
        assertEquals(56, hit(heroIndex, m));
        // element wheel: 1 beats 2, 4 beats 1; the same element changes nothing
        hero.element = 1;
        monster.element = 2;
        assertEquals(84, hit(heroIndex, m));
        monster.element = 4;
        assertEquals(28, hit(heroIndex, m));
        monster.element = 1;
        assertEquals(56, hit(heroIndex, m));
        // a critical hit gives 130% and a random extra of up to 69%
        GameSession.critChance = 100;
        int least = 1000;
        int most = 0;
        for (int k = 0; k < 20; k++) {
            int critical = hit(heroIndex, m);
            least = Math.min(least, critical);
            most = Math.max(most, critical);
        }
        assertTrue("critical " + least + " to " + most, least >= 72 && most <= 111 && most - least >= 10);
        // the hero takes the advantaged hit less a fifth, and at least 1
        monster.baseDmg = 20;
        monster.element = 4;
        assertEquals(60, hit(m, heroIndex));
        monster.baseDmg = 1;
        assertEquals(1, hit(m, heroIndex));
    }

    @Test
    public void sealedMonsterDiesOnlyToTheSealSkill() throws Exception {
        int m = spawn(6);
        Monster monster = world.units[m];
        monster.level = 2;
        monster.maxHp = monster.hp = 30;
        hero.baseDmg = 100;
        assertEquals(29, hit(heroIndex, m));
        assertEquals(0, hit(heroIndex, m));
        // key 7 in play: 50 energy for the seal skill
        int kills = GameSession.killCount;
        int bonus = GameSession.bonusKills;
        GameSession.energy = 60;
        monster.posX = hero.posX + 24;
        monster.posY = hero.posY;
        hero.facing = 1;
        canvas.paused = false;
        Emulator.press('7');
        assertEquals(10, GameSession.energy);
        for (int k = 0; k < 50 && monster.hp > 0; k++) {
            Thread.sleep(20);
        }
        canvas.paused = true;
        Thread.sleep(100);
        assertEquals(0, monster.hp);
        assertEquals(kills + 1, GameSession.killCount);
        assertEquals(bonus + 1, GameSession.bonusKills);
    }

    @Test
    public void pickupsGiveTheirBonusOnce() {
        hero.baseDmg = 20;
        hero.weaponWard = 12;
        hero.speed = 6;
        hero.maxHp = 200;
        GameSession.waveLevel = 10;
        GameSession.energy = 0;
        // 41-43 raise power, ward and speed by half for a while, 44 fills the energy, 45 the hp,
        // 46 heals 3 + round / 5 and 47 twice that
        int[] types = {41, 42, 43, 44, 45, 46, 47};
        int[] hp = {100, 100, 100, 100, 200, 105, 110};
        for (int k = 0; k < types.length; k++) {
            hero.hp = 100;
            int p = spawn(types[k]);
            session.handleInteraction(heroIndex, p);
            assertEquals("pickup " + types[k], hp[k], hero.hp);
            assertEquals(0, world.units[p].state);
        }
        assertEquals(10, GameSession.bonusAttack);
        assertEquals(6, GameSession.bonusDefense);
        assertEquals(3, GameSession.bonusSpeed);
        assertEquals(GameSession.maxEnergy, GameSession.energy);
    }

    @Test
    public void triggersFireOnTheirConditions() {
        // a share of hp: mask 50 fires once hp is at most half, and only once
        int boss = spawn(6);
        world.units[boss].maxHp = world.units[boss].hp = 100;
        arm(boss, -17, 1, 50);
        session.damageUnit(boss, -45, heroIndex, false);
        assertEquals(0, GameTable.flags[1]);
        session.damageUnit(boss, -10, heroIndex, false);
        assertEquals(1, GameTable.flags[1]);
        assertEquals(2, world.units[boss].trigger.triggerState);
        // on death, once task node 3 is done (mask 3 << 3 | 2); a death with code 3 marks the node done
        int early = spawn(6);
        arm(early, -17, 2, 26);
        session.damageUnit(early, -100000, heroIndex, true);
        assertEquals(0, GameTable.flags[2]);
        int task = spawn(6);
        arm(task, 3, 0, 2);
        session.damageUnit(task, -100000, heroIndex, true);
        assertEquals(4, GameTable.nodes[3].status);
        int late = spawn(6);
        arm(late, -17, 2, 26);
        session.damageUnit(late, -100000, heroIndex, true);
        assertEquals(1, GameTable.flags[2]);
        // contact with mask 5 (an NPC) counts only in the frame of a key-5 press
        GameSession.actionPressed = false;
        assertFalse(session.checkCondition(5, 1));
        GameSession.actionPressed = true;
        assertTrue(session.checkCondition(5, 1));
        GameSession.actionPressed = false;
    }

    static void arm(int unit, int code, int arg, int mask) {
        TriggerEvent trigger = world.units[unit].trigger;
        trigger.code = code;
        trigger.arg = arg;
        trigger.targetId = -1;
        trigger.triggerState = 1;
        trigger.triggerMask = mask;
    }
}
