/*
 * Prepares a battle away from the key handler and then shows its canvas. It can load a save first.
 * When it is given no battle, it sets the two battlers in Mover and builds a Battle and its
 * BattleCanvas from the current indexes and terrain in GameAssets.
 */
package unnamed;

import javax.microedition.lcdui.Display;

import sango.Sango;

/**
 * Builds a battle off the event thread and shows it. With loadSave set, the save of slotIndex is
 * read first.
 */
public final class BattleThread extends Thread {
    public Sango game;
    public Battle battle;
    public byte slotIndex = 0;
    public boolean loadSave = false;

    public BattleThread(Sango game, Battle battle) {
        this.game = game;
        this.battle = battle;
    }

    /**
     * Without a battle, one is made between generals attackerIndex and defenderIndex on the
     * current terrain.
     */
    public final void run() {
        // Loading first lets the indexes and terrain read from the record decide the battlers
        // below.
        if (this.loadSave) {
            GameAssets.loadSave(this.slotIndex);
        }

        if (this.battle == null) {
            General attacker = GameAssets.generals[GameAssets.attackerIndex];
            General defender = GameAssets.generals[GameAssets.defenderIndex];
            Mover.setBattlers(attacker, defender);
            this.battle = new Battle(this.game);
            this.battle.canvas = new BattleCanvas(this.battle, attacker, defender, GameAssets.terrain);
        }

        // A battle passed in must already have its canvas set.
        Display.getDisplay(this.game).setCurrent(this.battle.canvas);
    }
}
