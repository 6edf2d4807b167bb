/*
 * Writes the date and both battlers' troop counts across the top of a battle screen; the two byte
 * arguments choose which battler goes on which side.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The top line of the battle screens.
 */
public final class HudRenderer {

    /**
     * Draws the date in the middle and the troops of two battlers at the edges, where battler 0
     * is Mover.attacker and 1 is Mover.defender.
     */
    public static final void drawHud(Graphics g, byte left, byte right) {
        g.setColor(0xFFFFFF);
        // 88 is half of 176, and 2 and 174 leave matching 2-pixel margins on that width.
        g.drawString(String.valueOf(GameAssets.year) + "年" + String.valueOf(GameAssets.month) + "月", 88, 2,
                Graphics.TOP | Graphics.HCENTER);
        g.drawString(String.valueOf((left == 0 ? Mover.attacker : Mover.defender).troops), 2, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf((right == 0 ? Mover.attacker : Mover.defender).troops), 174, 2, Graphics.TOP | Graphics.RIGHT);
    }
}
