/*
 * Drives the running game through the Play helpers to check fighting. The tests cover fire
 * starting and continuing the player's combo, hits lowering life and counting toward the gold paid
 * when a battle ends, and monsters walking up to the player and hurting it. They also cover the
 * energy, regain and skill costs of life, and the fall that saves the game and returns to the
 * title menu. stats[4] is read as life and stats[12] as gold, and a new game starts with 2000
 * gold.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * HostRunner starts a fresh headless emulator for each test instance, so every test begins from
 * the game's own startup.
 */
@RunWith(HostRunner.class)
public class FightTest {
    // the level's two monsters beside each other, under the platform
    static Enemy first() {
        // The cast assumes slots 1 and 2 hold the monsters; once a monster has been removed its
        // slot returns null.
        return (Enemy) GameMain.actorList[1];
    }

    static Enemy second() {
        return (Enemy) GameMain.actorList[2];
    }

    // the player past the step, the monsters coming
    static PlayerActor besideTheMonsters() throws Exception {
        PlayerActor player = Play.newGame();
        // Puts the player at x 150 on the floor line y 271, near both monsters.
        Play.place(player, 150, 271);
        return player;
    }

    static void fire() {
        Play.tap(Play.key(Canvas.FIRE));
    }

    @Test
    public void fireStartsTheComboThatHurtsAMonsterInReach() throws Exception {
        PlayerActor player = besideTheMonsters();
        fire();
        // Fire moves the player to state 8 and to the first action of combo 0.
        assertEquals(8, player.stateIndex);
        assertEquals(PlayerActor.comboSequence[0][0], player.actionId);
        // Eight ticks give the first swing time to connect. The checks then expect the first
        // monster's stats[4] below 40, a counted hit and a filled effect slot.
        Play.ticks(8);
        assertTrue(first().stats[4] < 40);
        assertTrue(PlayerActor.hitCount > 0);
        assertTrue(player.effects[player.hitEffectId] != null);
    }

    @Test
    public void fireAgainInTimeGoesOnWithTheCombo() throws Exception {
        PlayerActor player = besideTheMonsters();
        boolean second = false;
        boolean third = false;
        // Fires on every third pass, 14 presses in 40 passes, and runs one tick on the others. The
        // flags use |= because actionId keeps changing, so each step only has to be seen once.
        for (int i = 0; i < 40; i++) {
            if (i % 3 == 0) {
                fire();
            } else {
                Play.ticks(1);
            }
            second |= player.actionId == PlayerActor.comboSequence[0][1];
            third |= player.actionId == PlayerActor.comboSequence[0][2];
        }
        assertTrue(second);
        assertTrue(third);
    }

    @Test
    public void beatingTheMonstersGivesGoldByTheRule() throws Exception {
        PlayerActor player = besideTheMonsters();
        // References are kept because actorList[1] is nulled once the monster is gone, which would
        // make first() return null.
        Enemy first = first();
        Enemy second = second();
        // Stops early once both slot fields are negative, which the later check requires; the 400
        // passes put a bound on the fight.
        for (int i = 0; i < 400 && (first.slot >= 0 || second.slot >= 0); i++) {
            if (i % 3 == 0) {
                fire();
            } else {
                Play.ticks(1);
            }
        }
        Play.ticks(20);
        assertTrue(first.slot < 0 && second.slot < 0);
        assertNull(GameMain.actorList[1]);
        // Gold must equal the 2000 start plus exactly goldEarned, and must be above 2000, so some
        // gold was paid.
        assertEquals(2000 + PlayerActor.goldEarned, player.stats[12]);
        assertTrue(player.stats[12] > 2000);
    }

    @Test
    public void theGoldRuleCountsTheHitsOfABattle() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        // Each pair is a hit count and the gold finishBattle must add for it. Gold builds up
        // across the pairs, so each pass measures from its own before value, and hitCount is set
        // directly because no fight takes place.
        int[][] hitsAndGold = {{4, 0}, {5, 1}, {7, 1}, {10, 2}, {23, 14}, {57, 101}, {100, 500}, {120, 514}};
        for (int i = 0; i < hitsAndGold.length; i++) {
            int before = player.stats[12];
            PlayerActor.hitCount = hitsAndGold[i][0];
            player.finishBattle();
            assertEquals(hitsAndGold[i][1], player.stats[12] - before);
            assertEquals(0, PlayerActor.hitCount);
        }
    }

    @Test
    public void aMonsterWalksToThePlayerAndHurtsIt() throws Exception {
        PlayerActor player = Play.newGame();
        Play.place(player, 120, 271);
        // The monster's starting x is kept to show that it moved left toward the player at x 120;
        // state 10 counts if it is seen at any of the 60 ticks.
        int start = Play.x(first());
        boolean hurt = false;
        for (int i = 0; i < 60; i++) {
            Play.ticks(1);
            hurt |= player.stateIndex == 10;
        }
        assertTrue(Play.x(first()) < start);
        assertTrue(hurt);
        assertTrue(player.stats[4] < 200);
    }

    @Test
    public void energyAndLifeDecideWhetherAHitHurts() throws Exception {
        Play.aloneInTheLevel();
        // Positions are passed shifted left by 8, so 100 << 8, which is 25600, stands for x 100.
        Enemy monster = (Enemy) Actor.spawn(5, 0, 100 << 8, 271 << 8, false);
        monster.stats[4] = 10;
        // As spawned, consumeEnergy(4) takes 4 from stats[4], so 10 becomes 6. With energy 1 it
        // refuses and leaves 6, and with energy 0 and stats[4] at 0 it also refuses.
        assertTrue(monster.consumeEnergy(4));
        assertEquals(6, monster.stats[4]);
        monster.energy = 1;
        assertFalse(monster.consumeEnergy(4));
        assertEquals(6, monster.stats[4]);
        monster.energy = 0;
        monster.stats[4] = 0;
        assertFalse(monster.consumeEnergy(4));
    }

    @Test
    public void theComboGoesOnOnlyAfterAHitLands() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        player.changeState(8);
        player.startCombo(1);
        // comboPending is zeroed before each call so that each step is judged on its own; with no
        // hit landed, the second step is refused.
        PlayerActor.comboPending = 0;
        assertTrue(player.playComboStep());
        assertEquals(PlayerActor.comboSequence[0][0], player.actionId);
        PlayerActor.comboPending = 0;
        assertFalse(player.playComboStep());
        // After setFlag(0x40010000) the next step is allowed and plays the combo's second action.
        player.setFlag(0x40010000);
        PlayerActor.comboPending = 0;
        // Zeroed so that the value read afterwards is the step's gain alone.
        player.stats[6] = 0;
        assertTrue(player.playComboStep());
        assertEquals(PlayerActor.comboSequence[0][1], player.actionId);
        // a step after a hit fills the combo gauge by 11
        assertEquals(11, player.stats[6]);
    }

    @Test
    public void lifeComesBackEveryElevenTicks() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        player.stats[4] = 100;
        // With regenTimer at 0, eleven ticks leave life at 100 and the twelfth tick adds
        // stats[11].
        player.regenTimer = 0;
        Play.ticks(11);
        assertEquals(100, player.stats[4]);
        Play.ticks(1);
        assertEquals(100 + player.stats[11], player.stats[4]);
        assertTrue(player.stats[11] > 0);
    }

    @Test
    public void theSkillKeySpendsTwentyLifeAndNeedsMoreThanThat() throws Exception {
        PlayerActor player = Play.aloneInTheLevel();
        // At exactly 20 life the skill key does nothing: the state stays 0 and life stays 20.
        player.stats[4] = 20;
        Play.tap(Canvas.KEY_NUM1);
        assertEquals(0, player.stateIndex);
        assertEquals(20, player.stats[4]);
        player.stats[4] = 100;
        // regenTimer is reset so the regain count starts over before the tap. At 100 life the key
        // enters state 8 with action frames[8][8] and costs 20, leaving 80.
        player.regenTimer = 0;
        Play.tap(Canvas.KEY_NUM1);
        assertEquals(8, player.stateIndex);
        assertEquals(AnimTable.frames[8][8], player.actionId);
        assertEquals(80, player.stats[4]);
    }

    @Test
    public void withNoLifeThePlayerFallsTheGameIsSavedAndTheTitleReturns() throws Exception {
        // the monsters beside the player attack on while it falls
        PlayerActor player = besideTheMonsters();
        player.stats[12] = 777;
        // With life at 0, the player reaches state 11 within two ticks.
        player.stats[4] = 0;
        Play.ticks(2);
        assertEquals(11, player.stateIndex);
        // Ticks until the map unloads, for at most 60 ticks.
        for (int i = 0; i < 60 && GameMain.mapLoaded; i++) {
            Play.ticks(1);
        }
        // the fall played to its last action, not cut short by a hit
        assertEquals(AnimTable.frames[11][1], player.actionId);
        assertEquals(MenuController.MENU_MAIN, MenuController.menuId);
        assertFalse(GameMain.mapLoaded);
        // Passing false opens only an existing store, so the save must already exist, with exactly
        // one record.
        RecordStore store = RecordStore.openRecordStore(GameMain.SAVE_STORE, false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }
}
