/*
 * Runs the field battle on a shared grid where each cell carries a side bit for the troop on it.
 * Soldiers are kept per troop and summed back into the two generals that Mover holds. advance
 * walks troops 0..7 in order, and each act moves, shoots or strikes. A shot or a strike hands
 * control back to the canvas, which must call advance again to finish the round. Strategies and
 * the duel only change statuses, soldiers or resultCode, and the round then reads those.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Display;

import sango.Sango;

/**
 * The field battle: four troops a side on a 7 × 16 map, the left side the player's. A round lets
 * every active troop act, left 0..3 then right 0..3, and stops at each arrow and each fight until
 * the canvas has shown it and calls advance again.
 */
public final class Battle {
    public Sango game;
    public BattleCanvas canvas;

    /**
     * The map size: place mirrors the right side with gridWidth, and act takes the right edge from
     * it.
     */
    public byte gridHeight = 7;
    public byte gridWidth = 16;
    /** Indexed [row][column]. A left troop's cell holds bit 1, a right troop's bit 4. */
    public byte[][] map = new byte[7][16];

    public byte leftCount = 4;
    public byte rightCount = 4;
    /** Troop i is unitType i: 0 the general's own, 1 cavalry, 2 foot, 3 archers. */
    public Mover[] leftTroops = new Mover[4];
    public Mover[] rightTroops = new Mover[4];
    /** Soldiers of each troop. */
    public short[] leftStats = new short[4];
    public short[] rightStats = new short[4];

    /** The left side's orders, indexes into BattleCanvas.actionNames, one per order row. */
    public byte[] actions = new byte[4];
    public byte cursorIndex = 0;
    public byte turnState = 0;
    /** The next troop to act in the round under way, 0..3 left and 4..7 right; -1 between rounds. */
    public byte nextTroop = -1;

    /** Above 0 the battle is over; it indexes BattleCanvas.battleMessages. */
    public byte resultCode = 0;
    /**
     * Hp the withdrawing general lost since the duel began, set by applyRetreat; a withdrawal at
     * the map edge sets it to 0.
     */
    public short lostHp = 0;
    /**
     * resume copies it into resultCode when it is above 0.
     */
    public byte duelResult = 0;
    /** A side's status: high nibble the statusLabels index, low nibble the rounds left. */
    public byte leftStatus = 0;
    public byte rightStatus = 0;

    /** Both sides' troops at the start, and both generals' hp before a duel. */
    public short leftStart = 0;
    public short rightStart = 0;
    public short attackerHp = 0;
    public short defenderHp = 0;

    public Random random = new Random();

    /** Four formations, each the column and row of troops 0..3, columns counted from the own edge. */
    public static final byte[][] FORMATIONS = new byte[][] {
        { 0, 3, 3, 3, 2, 1, 1, 5 },
        { 1, 3, 3, 1, 3, 5, 2, 3 },
        { 0, 1, 3, 0, 3, 2, 1, 4 },
        { 0, 5, 2, 6, 3, 4, 2, 2 }
    };
    /**
     * Indexed by strategy number; applyStrategy takes the cost from Mover.strategyPoints before
     * rolling, so a failed strategy is still paid for.
     */
    public static final byte[] STRATEGY_COSTS = new byte[] {
        3, 5, 7, 8, 10, 12
    };

    /**
     * The caller must set canvas before advance or act runs, as BattleThread does.
     */
    public Battle(Sango game) {
        this.game = game;
    }

    /**
     * Places the left side in the chosen formation.
     */
    public final void setup(byte formation) {
        this.place(this.leftTroops, this.leftStats, Mover.attacker, FORMATIONS[formation], true);
    }

    /**
     * Places the right side in a random formation and opens the order rows: row 0 待机, the others
     * 前进.
     */
    public final void start() {
        this.place(this.rightTroops, this.rightStats, Mover.defender, FORMATIONS[this.random.nextInt(4)], false);
        this.actions[0] = 1;
        // Taken after both place calls, which leave the generals' troops unchanged, so calcDamage
        // measures losses from full strength.
        this.leftStart = Mover.attacker.troops;
        this.rightStart = Mover.defender.troops;
    }

    /**
     * The right side is mirrored into columns 12..15 and faces left. The general's troops are
     * split in four, and what the split leaves over goes to troop 0.
     */
    public final void place(Mover[] troops, short[] stats, General general, byte[] formation, boolean isLeft) {
        for (byte i = 0; i < 4; i++) {
            Mover troop = new Mover();
            // Formation entries come in pairs, the column at 2i and the row at 2i+1. For the right
            // side column c becomes 15 - c, so column 0 lands on 15.
            int x = formation[2 * i];
            if (!isLeft) {
                x = this.gridWidth - 1 - x;
            }
            troop.position = new Point(x, formation[2 * i + 1]);
            troop.unitType = i;
            troop.direction = (byte) (isLeft ? 3 : 2);
            troop.updateRange(isLeft);
            // Marks the cell so isFree keeps other troops out; sum clears the bit when the troop
            // falls.
            this.map[troop.position.y][x] |= isLeft ? 1 : 4;
            troops[i] = troop;
            // Integer split: 2000 gives 500 a troop. A general with 2003 would get 500 in each
            // troop, and the line below would raise troop 0 to 503.
            stats[i] = (short) (general.troops / 4);
        }
        stats[0] += general.troops % 4;
    }

    /**
     * Carries on the round under way, or begins one. At the round's end the statuses count down
     * and a side with no soldiers left loses.
     */
    public final void advance() {
        // Once a result is set, further calls only return, so the canvas can keep calling without
        // moving troops.
        if (this.resultCode > 0) {
            return;
        }

        // Between rounds nextTroop is -1; setting it to 0 starts a new round with the left
        // general's troop.
        if (this.nextTroop < 0) {
            this.nextTroop = 0;
        }

        while (this.nextTroop < 8) {
            boolean isLeft = this.nextTroop < 4;
            byte i = (byte) (this.nextTroop % 4);
            // Raised before act, so after a wait the next call resumes with the following troop
            // instead of repeating this one.
            this.nextTroop++;
            if ((isLeft ? this.leftTroops : this.rightTroops)[i].active && this.act(i, isLeft)) {
                this.canvas.repaint();
                return;
            }
        }

        // Reached only when all eight troops have acted without a wait.
        this.nextTroop = -1;
        this.leftStatus = this.countDown(this.leftStatus);
        this.rightStatus = this.countDown(this.rightStatus);
        this.refresh();
        // The defender is checked first, so if both sides drop to zero in the same round the
        // result is 3.
        if (Mover.defender.troops == 0) {
            this.resultCode = 3;
        } else if (Mover.attacker.troops == 0) {
            this.resultCode = 4;
        }
        this.canvas.repaint();
    }

    /**
     * Only the low nibble drops, because it is above 1. 0x13 becomes 0x12, then 0x11, then 0, so a
     * status set before a round lasts three round ends.
     */
    public final byte countDown(byte status) {
        if ((status & 15) > 1) {
            return (byte) (status - 1);
        }
        return 0;
    }

    /**
     * One troop's turn. Returns true when the round must wait: for an arrow, for a fight, or
     * because the battle is over.
     */
    public final boolean act(byte i, boolean isLeft) {
        Mover troop = isLeft ? this.leftTroops[i] : this.rightTroops[i];
        Mover[] enemies = isLeft ? this.rightTroops : this.leftTroops;
        short[] enemyStats = isLeft ? this.rightStats : this.leftStats;
        short soldiers = (isLeft ? this.leftStats : this.rightStats)[i];
        byte status = isLeft ? this.leftStatus : this.rightStatus;
        General general = isLeft ? Mover.attacker : Mover.defender;
        // The right side's general holds and its other troops advance.
        byte order = isLeft ? this.actions[i] : (byte) (i == 0 ? 1 : 0);
        // Column 0 for the left side and 15 for the right: where a withdrawal heads and where the
        // general leaves.
        int edge = isLeft ? 0 : this.gridWidth - 1;
        byte j;

        // Archers shoot before moving, and a shot ends their turn, so a troop that can shoot does
        // not advance.
        if (troop.unitType == 3) {
            for (j = 0; j < 4; j++) {
                // In line means the same row or column, so a target 2..4 cells straight along it.
                int distance = this.distance(troop, enemies[j]);
                if (enemies[j].active && distance >= 2 && distance <= 4
                        && (troop.position.x == enemies[j].position.x || troop.position.y == enemies[j].position.y)) {
                    this.canvas.setArrow(troop.position, enemies[j].position, isLeft);
                    // 连弩 doubles the arrows' hits and 火矢 triples them.
                    int loss = soldiers * general.strength / 300 + 1;
                    if (status >> 4 == 3) {
                        loss *= 2;
                    } else if (status >> 4 == 5) {
                        loss *= 3;
                    }
                    this.hit(enemyStats, j, loss);
                    return true;
                }
            }
        }

        // The general's troop must already stand on its own edge when its turn starts with a
        // withdrawal order. Reaching the edge ends one turn, and leaving takes the next.
        if (order == 2 && i == 0 && troop.position.x == edge) {
            this.resultCode = (byte) (isLeft ? 6 : 5);
            this.lostHp = 0;
            return true;
        }

        // 前进 heads for the nearest enemy, 包围 for the enemy's general, 撤退 for the own edge.
        if (status >> 4 != 1) {
            if (order == 0) {
                // On equal distances the lower index wins, since only a strictly nearer enemy
                // replaces the one chosen. With no enemy left there is no move.
                Mover nearest = null;
                for (j = 0; j < 4; j++) {
                    if (enemies[j].active
                            && (nearest == null || this.distance(troop, enemies[j]) < this.distance(troop, nearest))) {
                        nearest = enemies[j];
                    }
                }
                if (nearest != null) {
                    this.march(troop, nearest.position.x, nearest.position.y);
                }
            } else if (order == 3) {
                this.march(troop, enemies[0].position.x, enemies[0].position.y);
            } else if (order == 2) {
                this.march(troop, edge, troop.position.y);
            }
        }

        // The first adjacent active enemy by index is struck after any move, so a troop that
        // marched into contact fights in the same turn.
        for (j = 0; j < 4; j++) {
            if (enemies[j].active && this.distance(troop, enemies[j]) == 1) {
                // Integer steps in order: 500 × 75 / 100 = 375, then × 80 / 200 = 150, plus 1, so
                // general 0's cavalry deals 151.
                this.hit(enemyStats, j, soldiers * general.strength / 100 * general.morale / 200 + 1);
                // A troop that falls leaves the map at once, so no fight light waits for it.
                if (!enemies[j].active) {
                    return false;
                }
                // Marks the struck troop for the canvas's fight light.
                enemies[j].isBlocked = true;
                // The fight light, which carries the round on, is drawn only on screen.
                int x = enemies[j].position.x;
                // Keeps scrollColumn between x - 10 and x and no higher than 5. With x = 12 and
                // scrollColumn 0 it becomes 2; with x = 3 and scrollColumn 5 it becomes 3.
                this.canvas.scrollColumn = (byte) Math.max(Math.max(0, x - 10),
                        Math.min(this.canvas.scrollColumn, Math.min(5, x)));
                return true;
            }
        }
        return false;
    }

    /**
     * Manhattan distance: the steps needed along rows and columns.
     */
    public final int distance(Mover a, Mover b) {
        return Math.abs(a.position.x - b.position.x) + Math.abs(a.position.y - b.position.y);
    }

    /**
     * Moves up to movementRange free cells towards (x, y), across first, and stops where the way
     * is taken.
     */
    public final void march(Mover troop, int x, int y) {
        // Each step rechecks the offsets, and a blocked column step falls through to a row step.
        for (byte step = 0; step < troop.movementRange; step++) {
            int dx = x - troop.position.x;
            int dy = y - troop.position.y;
            if (dx < 0 && this.isFree(troop.position.x - 1, troop.position.y)) {
                troop.moveLeft(this.map);
            } else if (dx > 0 && this.isFree(troop.position.x + 1, troop.position.y)) {
                troop.moveRight(this.map);
            } else if (dy < 0 && this.isFree(troop.position.x, troop.position.y - 1)) {
                troop.moveUp(this.map);
            } else if (dy > 0 && this.isFree(troop.position.x, troop.position.y + 1)) {
                troop.moveDown(this.map);
            } else {
                // Reached when no wanted direction is free or the target is reached; an occupied
                // target cell stops the troop next to it.
                return;
            }
        }
    }

    public final boolean isFree(int x, int y) {
        // Mask 5 tests both side bits, so a cell holding either side's troop counts as taken.
        return (this.map[y][x] & 5) == 0;
    }

    public final void hit(short[] stats, byte troop, int loss) {
        // Clamped at 0, then refresh runs at once, so a troop brought to 0 has left the map before
        // act looks at it.
        stats[troop] = (short) Math.max(0, stats[troop] - loss);
        this.refresh();
    }

    /**
     * Troops with no soldiers left leave the map, and each general's troops become his side's sum.
     */
    public final void refresh() {
        Mover.attacker.troops = this.sum(this.leftTroops, this.leftStats);
        Mover.defender.troops = this.sum(this.rightTroops, this.rightStats);
    }

    public final short sum(Mover[] troops, short[] stats) {
        short total = 0;
        for (byte i = 0; i < 4; i++) {
            if (troops[i].active && stats[i] == 0) {
                troops[i].active = false;
                // Mask 50 clears bits 1, 4 and 8 and keeps 2, 16 and 32, so the fallen troop's
                // side bit is removed.
                this.map[troops[i].position.y][troops[i].position.x] &= 50;
            }
            total += stats[i];
        }
        return total;
    }

    /**
     * The soldiers that one side has lost in this battle.
     */
    public final short calcDamage(boolean attackerSide) {
        if (attackerSide) {
            return (short) (this.leftStart - Mover.attacker.troops);
        }
        return (short) (this.rightStart - Mover.defender.troops);
    }

    public final byte strategyCost(int strategy) {
        return STRATEGY_COSTS[strategy];
    }

    /**
     * Spends the cost, then succeeds more often the stronger the attacker is than the defender.
     * 挑战 (1) only succeeds here: the canvas starts the duel.
     */
    public final boolean applyStrategy(int strategy) {
        // Paid before the roll. The chance is 50 + attacker strength - defender strength in 100:
        // 75 against 72 gives 53. A gap of 50 or more either way makes it certain or impossible.
        Mover.strategyPoints -= this.strategyCost(strategy);
        if (this.random.nextInt(100) >= 50 + Mover.attacker.strength - Mover.defender.strength) {
            return false;
        }

        // Each status is a label nibble with 3 rounds: 0x13 stops the right side marching, 0x33
        // doubles and 0x53 triples the left archers' hits, and 0x43 comes with a morale gain.
        switch (strategy) {
        case 0:
            this.rightStatus = 0x13;
            break;

        case 2:
            this.leftStatus = 0x33;
            break;

        case 3:
            this.leftStatus = 0x43;
            // Capped at 100, so morale 90 would give 100 instead of 110.
            Mover.attacker.morale = (byte) Math.min(100, Mover.attacker.morale + 20);
            break;

        case 4:
            this.leftStatus = 0x53;
            break;

        case 5:
            // The blast's centre, as BattleCanvas.paintBoom draws it.
            int x = this.leftTroops[0].position.x + 2;
            int y = Math.max(0, this.leftTroops[0].position.y - 1);
            for (byte j = 0; j < 4; j++) {
                // Every active enemy troop in the 3 × 3 block around that centre is hit.
                if (this.rightTroops[j].active && Math.abs(this.rightTroops[j].position.x - x) <= 1
                        && Math.abs(this.rightTroops[j].position.y - y) <= 1) {
                    // Loses half its soldiers, rounded down: 601 loses 300 and keeps 301.
                    this.hit(this.rightStats, j, this.rightStats[j] / 2);
                }
            }
            break;
        }
        return true;
    }

    public final void challenge() {
        // Saved so applyRetreat can work out how much hp the withdrawing general lost in the duel.
        this.attackerHp = Mover.attacker.hp;
        this.defenderHp = Mover.defender.hp;
        Display.getDisplay(this.game).setCurrent(new DuelCanvas(this.game, this.canvas, this, Mover.attacker, Mover.defender));
    }

    /**
     * Back from the duel: its result, when it set one, ends the battle.
     */
    public final void resume() {
        if (this.duelResult > 0) {
            this.resultCode = this.duelResult;
        }
        this.canvas.repaint();
    }

    public final void applyRetreat(boolean enemyWithdrew) {
        if (enemyWithdrew) {
            // The right side withdrew: result 5, and lostHp is the hp the defender spent since
            // challenge.
            this.resultCode = 5;
            this.lostHp = (short) (this.defenderHp - Mover.defender.hp);
        } else {
            this.resultCode = 6;
            this.lostHp = (short) (this.attackerHp - Mover.attacker.hp);
        }
    }

    public final void skip() {
        // Returns to the menu without setting resultCode.
        Display.getDisplay(this.game).setCurrent(this.game.menu);
    }
}
