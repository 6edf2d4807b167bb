/*
 * Drives the battle through an Emulator helper that presses keys, waits for conditions and reads
 * pixels. One test plays a new game from the menu to a result and back. The others build an empty
 * field, place troops by hand and call advance and paint directly, so each rule can be traced with
 * known numbers. finishRound paints until the round ends, because painting is what carries a
 * waiting round on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import sango.Sango;

public class BattleTest {

    /**
     * Expected colours of a left troop cell and a right troop cell on screen.
     */
    static final int BLUE = 0x3050D0;
    static final int RED = 0xD03030;

    /** The battle of a new game, shown from the menu. */
    static BattleCanvas newGame() throws Exception {
        Sango game = Emulator.menu();
        // UP selects entry 0. The battle is built on another thread, hence the wait.
        Emulator.press(Canvas.UP);
        Emulator.press(Canvas.FIRE);
        Emulator.await(() -> Emulator.current() != game.menu);
        return (BattleCanvas) Emulator.current();
    }

    @Test
    public void battleRunsRoundsFromMenuToResultAndBack() throws Exception {
        BattleCanvas canvas = newGame();
        Battle battle = canvas.battle;
        Emulator.press(Canvas.RIGHT);
        Emulator.press(Canvas.RIGHT);
        Emulator.press(Canvas.LEFT);
        Emulator.press(Canvas.FIRE);
        // (1, 3) is the first pair of FORMATIONS[1], so the keys above chose formation 1.
        assertEquals(1, battle.leftTroops[0].position.x);
        assertEquals(3, battle.leftTroops[0].position.y);
        // Cells are 16 pixels, so cell (1, 3) starts at (16, 48); the check reads one pixel inside
        // it.
        assertEquals(BLUE, Emulator.pixel(Emulator.screen(), 16 + 1, 48 + 1));
        assertEquals(Mover.attacker.troops,
                battle.leftStats[0] + battle.leftStats[1] + battle.leftStats[2] + battle.leftStats[3]);

        for (int i = 0; i < 6; i++) {
            Emulator.press(Canvas.RIGHT);
        }
        // Six presses reach the scroll limit of 5.
        assertEquals(5, canvas.scrollColumn);
        Point enemy = battle.rightTroops[0].position;
        // Once scrolled, the enemy's cell is drawn 5 columns further left.
        assertEquals(RED, Emulator.pixel(Emulator.screen(), 16 * (enemy.x - 5) + 1, 16 * enemy.y + 1));

        // The order panel: the general's troop advances too.
        Emulator.press(Canvas.FIRE);
        Emulator.press(Canvas.LEFT);
        assertEquals(0, battle.actions[0]);
        Emulator.press(Canvas.FIRE);
        while (true) {
            // Waits for a round to end or a result, then presses FIRE twice before checking again.
            Emulator.await(() -> battle.nextTroop < 0 || battle.resultCode > 0);
            if (battle.resultCode > 0) {
                break;
            }
            Emulator.press(Canvas.FIRE);
            Emulator.press(Canvas.FIRE);
        }

        Emulator.await(() -> canvas.resultShown);
        // With no withdrawal ordered, only a wiped-out side can end it: 3 when the right side has
        // no soldiers left, 4 when the left side has none.
        assertTrue(battle.resultCode == 3 || battle.resultCode == 4);
        assertEquals(canvas.battleMessages[battle.resultCode], canvas.message);
        if (battle.resultCode == 3) {
            assertEquals(0, Mover.defender.troops);
            // Damage counts from the 2000 and 2400 soldiers the generals began with.
            assertEquals(2000 - Mover.attacker.troops, Mover.attacker.damage);
        } else {
            assertEquals(2400 - Mover.defender.troops, Mover.defender.damage);
        }

        Emulator.press(Canvas.FIRE);
        // FIRE on the result screen returns to the menu.
        Emulator.await(() -> Emulator.current() == Emulator.game.menu);
    }

    /** A battle between generals 0 and 1 whose troops stay off the map until a test places them. */
    static Battle emptyField() throws Exception {
        Emulator.menu();
        GameAssets.resetArmy();
        Mover.setBattlers(GameAssets.generals[0], GameAssets.generals[1]);
        Battle battle = new Battle(Emulator.game);
        battle.canvas = new BattleCanvas(battle, Mover.attacker, Mover.defender, (byte) 0);
        battle.canvas.phase = 2;
        battle.turnState = 1;
        // setup and start still run, so each left troop has 500 soldiers and each right troop 600.
        // The map is then emptied and every troop taken off it.
        battle.setup((byte) 0);
        battle.start();
        battle.map = new byte[7][16];
        for (int i = 0; i < 4; i++) {
            battle.leftTroops[i].active = false;
            battle.rightTroops[i].active = false;
        }
        return battle;
    }

    static Mover place(Battle battle, boolean left, int troop, int x, int y) {
        Mover mover = (left ? battle.leftTroops : battle.rightTroops)[troop];
        mover.active = true;
        mover.position = new Point(x, y);
        // Sets the side bit as Battle.place does, so isFree and sum see the troop.
        battle.map[y][x] |= left ? 1 : 4;
        return mover;
    }

    /** Paints the field, as the shown canvas does, until the round under way has ended. */
    static void finishRound(Battle battle) {
        Image screen = Image.createImage(176, 220);
        // At most 100 paints, so a round that never ends fails the assert instead of hanging.
        for (int i = 0; i < 100 && battle.nextTroop >= 0; i++) {
            battle.canvas.paint(screen.getGraphics());
        }
        assertEquals(-1, battle.nextTroop);
    }

    @Test
    public void movesStopAtTakenCellsAndTheEdgeWhereTheGeneralLeaves() throws Exception {
        Battle battle = emptyField();
        // The cavalry advances from (2, 3) toward the enemy at (12, 3), but the holding foot at
        // (4, 3) stops it at column 3. The general withdraws from (1, 5) to column 0.
        Mover cavalry = place(battle, true, 1, 2, 3);
        place(battle, true, 2, 4, 3);
        battle.actions[2] = 1;
        Mover general = place(battle, true, 0, 1, 5);
        battle.actions[0] = 2;
        place(battle, false, 0, 12, 3);

        battle.advance();
        assertEquals(-1, battle.nextTroop);
        assertEquals(3, cavalry.position.x);
        assertEquals(0, general.position.x);
        assertEquals(1, battle.map[5][0]);
        assertEquals(0, battle.map[5][1]);
        assertEquals(0, battle.resultCode);

        // Starting a turn on the edge with a withdrawal order ends the battle as 6 with no hp
        // lost.
        battle.advance();
        assertEquals(6, battle.resultCode);
        assertEquals(0, battle.lostHp);
    }

    @Test
    public void archersShootOnlyEnemiesTwoToFourCellsAwayInLine() throws Exception {
        Battle battle = emptyField();
        Mover archers = place(battle, true, 3, 5, 3);
        place(battle, false, 0, 10, 3);

        // At distance 5 the archers cannot shoot, so they march to column 8, two cells from the
        // enemy.
        battle.advance();
        assertEquals(8, archers.position.x);
        assertEquals(600, battle.rightStats[0]);

        // Now in line at distance 2 they shoot: 500 × 75 / 300 + 1 = 126, leaving 474. nextTroop
        // is 4 because it was raised before act returned.
        battle.advance();
        assertEquals(6, battle.canvas.arrowDirection);
        assertTrue(battle.rightStats[0] < 600);
        assertEquals(4, battle.nextTroop);
        finishRound(battle);
        // A troop that shot does not move in the same turn.
        assertEquals(8, archers.position.x);
    }

    @Test
    public void fightShowsTheLightAndTheRoundGoesOn() throws Exception {
        Battle battle = emptyField();
        Mover cavalry = place(battle, true, 1, 5, 3);
        Mover enemy = place(battle, false, 0, 6, 3);

        // The cavalry cannot step onto the enemy's cell, so it strikes for 500 × 75 / 100 × 80 /
        // 200 + 1 = 151. nextTroop 2 is the troop after it.
        battle.advance();
        assertTrue(enemy.isBlocked);
        assertEquals(600 - 151, battle.rightStats[0]);
        assertEquals(2, battle.nextTroop);

        Image screen = Image.createImage(176, 220);
        battle.canvas.paint(screen.getGraphics());
        // The light is drawn at the struck cell while scrollColumn is still 0; painting it clears
        // isBlocked and the round goes on.
        assertEquals(0xFFFF60, Emulator.pixel(screen, 6 * 16 + 1, 3 * 16 + 1));
        assertFalse(enemy.isBlocked);
        // The enemy's general has struck back.
        assertTrue(cavalry.isBlocked);
        finishRound(battle);
        // The general's reply: 449 × 72 / 100 = 323, then × 85 / 200 = 137, plus 1, so the cavalry
        // loses 138 and keeps 362.
        assertTrue(battle.leftStats[1] < 500);
    }

    @Test
    public void sideWithNoSoldiersLeftLoses() throws Exception {
        Battle battle = emptyField();
        place(battle, true, 1, 5, 3);
        Mover enemy = place(battle, false, 0, 6, 3);
        battle.rightStats = new short[] {100, 0, 0, 0};

        // A hit of 151 against 100 is clamped to 0, and the troop leaves the map. With no right
        // soldiers left, the round ends as 3.
        battle.advance();
        assertFalse(enemy.active);
        assertEquals(0, battle.map[3][6]);
        assertEquals(3, battle.resultCode);
    }
}
