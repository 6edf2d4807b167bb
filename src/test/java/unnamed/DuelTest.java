/*
 * Drives a battle through the 挑战 stratagem into a duel and out again by surrender, and checks
 * DuelEngine's damage, persuasion and enemy choices on their own. The first test goes through
 * Emulator key presses and waits, because screens change on the event thread. The other tests call
 * a fresh DuelEngine directly with hand-made Generals and stat arrays.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DuelTest {

    @Test
    public void challengeLeadsToDuelWhoseSurrenderEndsTheBattle() throws Exception {
        BattleCanvas canvas = BattleTest.newGame();
        Battle battle = canvas.battle;
        Emulator.press(Canvas.FIRE);
        Emulator.press(Canvas.FIRE);
        for (int i = 0; i < 3; i++) {
            Emulator.press(Canvas.RIGHT);
        }
        // Three RIGHT presses leave the first action entry at 4, the entry that opens the
        // stratagem menu on FIRE.
        assertEquals(4, battle.actions[0]);
        Emulator.press(Canvas.FIRE);
        assertTrue(canvas.menuOpen);
        Emulator.press(Canvas.RIGHT);
        // The enemy so weak that the stratagem cannot fail.
        Mover.defender.strength = 0;
        Emulator.press(Canvas.FIRE);
        assertEquals("计策[挑战] 施用成功!", canvas.message);
        // A successful 挑战 takes 5 of the 9 stratagem points.
        assertEquals(9 - 5, Mover.strategyPoints);

        Emulator.press(Canvas.FIRE);
        // The duel screen is shown asynchronously, so polling is needed rather than one sync.
        Emulator.await(() -> Emulator.current() instanceof DuelCanvas);
        DuelCanvas duel = (DuelCanvas) Emulator.current();
        assertEquals(Mover.attacker, DuelEngine.playerGeneral);

        // The special attack plays out, then the enemy's turn, and the menu opens again. The
        // cursor stays put while the menu is closed.
        Emulator.press(Canvas.FIRE);
        assertFalse(duel.menuOpen);
        // These presses come while the menu is closed, and the cursor must not move.
        for (int i = 0; i < 5; i++) {
            Emulator.press(Canvas.RIGHT);
        }
        Emulator.await(() -> duel.menuOpen && duel.stage == 0);
        assertTrue(DuelEngine.enemyGeneral.hp < 100);

        // Five RIGHT presses reach the surrender entry before FIRE.
        for (int i = 0; i < 5; i++) {
            Emulator.press(Canvas.RIGHT);
        }
        Emulator.press(Canvas.FIRE);
        Emulator.await(() -> duel.stage == 2);
        Emulator.press(Canvas.FIRE);
        Emulator.await(() -> Emulator.current() == canvas && canvas.resultShown);
        // Surrender ends the battle with result code 4 and the message that the player's general
        // was captured.
        assertEquals(4, battle.resultCode);
        assertEquals("我方武将被俘虏", canvas.message);
    }

    @Test
    public void blowMayTurnBackOnStrikerButRangedAndSpecialNeverDo() {
        DuelEngine engine = new DuelEngine();
        General general = new General(0, 100, "", 0);
        byte[] weak = {0, 0, 0, 0, 0, 0};
        byte[] strong = {20, 20, 20, 20, 20, 20};

        // With zero strength against stronger stats, a plain blow comes out negative, -20 here,
        // which the test name reads as turning back on the striker.
        assertEquals(-20, engine.attackDamage(general, weak, strong));
        // Ranged and special blows bottom out at 0 instead.
        assertEquals(0, engine.rangedDamage(general, weak, strong));
        assertEquals(0, engine.specialDamage(general, weak, strong));

        general.strength = 50;
        // With strength 50 the plain blow is 25; ranged gives less and special more.
        assertEquals(25, engine.attackDamage(general, strong, weak));
        assertTrue(engine.rangedDamage(general, strong, weak) < 25);
        assertTrue(engine.specialDamage(general, strong, weak) > 25);
    }

    @Test
    public void persuasionNeverWinsOverUnhurtGeneral() {
        DuelEngine engine = new DuelEngine();
        General general = new General(0, 100, "", 0);
        // The loop runs 200 times because persuasion may depend on chance, and a general at full
        // hp must never be won over.
        for (int i = 0; i < 200; i++) {
            assertFalse(engine.persuade(general, general));
        }
    }

    @Test
    public void enemySurrendersRetreatsOrPersuadesByHp() {
        DuelEngine engine = new DuelEngine();
        General player = new General(0, 100, "", 0);
        General enemy = new General(1, 9, "", 0);
        // The thresholds are traced at their edges: enemy hp 9 gives 5 and 24 gives 4, and from 25
        // up the player's hp decides, where 29 gives 3 and 30 gives 2 or less.
        assertEquals(5, engine.chooseEnemyAction(player, enemy));
        enemy.hp = 24;
        assertEquals(4, engine.chooseEnemyAction(player, enemy));
        enemy.hp = 25;
        player.hp = 29;
        assertEquals(3, engine.chooseEnemyAction(player, enemy));
        player.hp = 30;
        assertTrue(engine.chooseEnemyAction(player, enemy) <= 2);
    }
}
