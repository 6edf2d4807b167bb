/*
 * Holds the duel's dice. Each blow draws one of six attack values and one of six defense values
 * from the generals' tables, and the enemy's move is picked from both sides' hp. init must run
 * after Mover's battlers are set, because it copies their references into the static fields.
 */
package unnamed;

import java.util.Random;

/**
 * The rules of the duel between the two battlers: the player is Mover.attacker and the enemy
 * Mover.defender.
 */
public final class DuelEngine {

    /**
     * These refer to the generals' own arrays, not copies, so later changes to those arrays show
     * here.
     */
    public static General playerGeneral;
    public static General enemyGeneral;
    public static byte[] playerAttackTable;
    public static byte[] playerDefenseTable;
    public static byte[] enemyAttackTable;
    public static byte[] enemyDefenseTable;

    public Random random = new Random();

    public static final void init() {
        playerGeneral = Mover.attacker;
        enemyGeneral = Mover.defender;
        playerAttackTable = playerGeneral.attackValues;
        playerDefenseTable = playerGeneral.defenseValues;
        enemyAttackTable = enemyGeneral.attackValues;
        enemyDefenseTable = enemyGeneral.defenseValues;
    }

    /**
     * A random attack value less a random defense value, plus a tenth of the striker's strength.
     * A negative result is a blow turned back on the striker.
     */
    public final byte attackDamage(General general, byte[] attack, byte[] defense) {
        // Example: attack 14, defense 7 and strength 75 give 14 - 7 + 7 = 14.
        return (byte) (attack[this.random.nextInt(6)] - defense[this.random.nextInt(6)] + general.strength / 10);
    }

    /**
     * Half a plain blow, never negative.
     */
    public final byte rangedDamage(General general, byte[] attack, byte[] defense) {
        // Division truncates toward zero: 13 gives 6, and -3 gives -1, which the clamp turns into
        // 0.
        return (byte) Math.max(0, this.attackDamage(general, attack, defense) / 2);
    }

    /**
     * Twice a plain blow, never negative.
     */
    public final byte specialDamage(General general, byte[] attack, byte[] defense) {
        return (byte) Math.max(0, this.attackDamage(general, attack, defense) * 2);
    }

    /**
     * Succeeds with a chance of (100 - hp) in 100 for the target, so never at full hp.
     */
    public final boolean persuade(General general, General target) {
        // A target at hp 30 is persuaded 70 times in 100; at hp 100 or more, never.
        return this.random.nextInt(100) >= target.hp;
    }

    /**
     * Even odds between equal mobilities, a tenth better for each point the runner has over the
     * chaser.
     */
    public final boolean retreat(General runner, General chaser) {
        // Mobility 4 against 3 gives nextInt(10) < 6, six chances in ten. A gap of 5 or more
        // either way makes it certain or impossible.
        return this.random.nextInt(10) < 5 + runner.mobility - chaser.mobility;
    }

    /**
     * 5 surrenders below 10 hp and 4 retreats below 25; 3 persuades a player below 30 hp;
     * otherwise one of the three attacks.
     */
    public final byte chooseEnemyAction(General player, General enemy) {
        // The order matters: a general under 10 hp surrenders even when the player is also low.
        if (enemy.hp < 10) {
            return 5;
        }
        if (enemy.hp < 25) {
            return 4;
        }
        if (player.hp < 30) {
            return 3;
        }
        // 0, 1 or 2, one of the three attacks, each equally likely.
        return (byte) this.random.nextInt(3);
    }
}
