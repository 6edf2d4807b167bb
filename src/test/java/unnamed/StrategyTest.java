/*
 * Checks BattleCanvas stratagems by setting menu state and calling confirm() directly, instead of
 * pressing keys. Fields come from BattleTest helpers, and static Mover fields fix the points and
 * strengths that decide cost and success. Each case then advances battle rounds and reads status,
 * positions and soldier counts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StrategyTest {

    /** Chooses a stratagem in the open menu, as FIRE does. */
    static void cast(BattleCanvas canvas, int strategy) {
        canvas.menuOpen = true;
        canvas.menuIndex = (byte) strategy;
        canvas.confirm();
        // Cleared so that the next cast or advance starts outside stratagem mode.
        canvas.strategyMode = false;
    }

    /** An empty field where every stratagem is affordable and succeeds. */
    static Battle sureField() throws Exception {
        Battle battle = BattleTest.emptyField();
        // Strength 100 against 0 makes every stratagem succeed, and 100 points cover any cost.
        Mover.attacker.strength = 100;
        Mover.defender.strength = 0;
        Mover.strategyPoints = 100;
        return battle;
    }

    @Test
    public void stratagemNeedsItsPointsAndSpendsThemEvenWhenItFails() throws Exception {
        Battle battle = BattleTest.emptyField();
        // Two points are too few for stratagem 0, so it is refused and nothing is spent.
        Mover.strategyPoints = 2;
        cast(battle.canvas, 0);
        assertEquals("战术能力不够", battle.canvas.message);
        assertEquals(2, Mover.strategyPoints);

        Mover.strategyPoints = 9;
        Mover.attacker.strength = 0;
        Mover.defender.strength = 100;
        cast(battle.canvas, 0);
        assertEquals("计策[咒缚] 施用失败!", battle.canvas.message);
        // On failure the cost of 3 (9 to 6) is still taken, and no status is set.
        assertEquals(6, Mover.strategyPoints);
        assertEquals(0, battle.rightStatus);
    }

    @Test
    public void stratagemsBindRallyBurnAndBlast() throws Exception {
        Battle battle = sureField();

        // 咒缚: the right stands still for three rounds.
        BattleTest.place(battle, true, 0, 0, 3);
        Mover enemy = BattleTest.place(battle, false, 1, 12, 3);
        cast(battle.canvas, 0);
        assertEquals(97, Mover.strategyPoints);
        assertEquals(0x13, battle.rightStatus);
        // While the status lasts the bound enemy stays at x = 12; after the third round the status
        // clears and it moves on.
        for (int round = 0; round < 3; round++) {
            battle.advance();
            assertEquals(12, enemy.position.x);
        }
        assertEquals(0, battle.rightStatus);
        battle.advance();
        assertTrue(enemy.position.x < 12);

        // 呐喊: morale +20, at most 100.
        Mover.attacker.morale = 90;
        cast(battle.canvas, 3);
        assertEquals(0x43, battle.leftStatus);
        assertEquals(100, Mover.attacker.morale);

        // 火矢: arrows three times as hard.
        battle = sureField();
        BattleTest.place(battle, true, 3, 5, 5);
        BattleTest.place(battle, false, 0, 8, 5);
        // Soldiers are raised to 2000 so that one round's arrow loss, plain, can be measured.
        battle.rightStats[0] = 2000;
        battle.advance();
        int plain = 2000 - battle.rightStats[0];
        // The round must finish before casting, so that the fire-arrow round is a fresh one.
        BattleTest.finishRound(battle);
        cast(battle.canvas, 4);
        assertEquals(0x53, battle.leftStatus);
        short before = battle.rightStats[0];
        battle.advance();
        // The fire-arrow round costs exactly three times the plain loss.
        assertEquals(3 * plain, before - battle.rightStats[0]);
        BattleTest.finishRound(battle);

        // 爆炎: the troops within a cell of the blast lose half their soldiers.
        battle = sureField();
        BattleTest.place(battle, true, 0, 0, 3);
        BattleTest.place(battle, false, 2, 3, 1);
        BattleTest.place(battle, false, 3, 4, 2);
        cast(battle.canvas, 5);
        assertEquals(300, battle.rightStats[2]);
        assertEquals(600, battle.rightStats[3]);
    }
}
