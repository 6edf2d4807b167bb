/*
 * Shows the two-entry start menu on a full-screen canvas and reacts to keys. Up and down pick an
 * entry. Fire either resets the game state and builds a battle on another thread, or opens the
 * save picker. Building the menu first loads the shared images and save slots.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import sango.Sango;

/**
 * Main menu with two entries: 0 starts a new game and 1 opens the save-slot picker.
 */
public final class MenuScreen extends FullCanvas {
    public Sango game;
    /**
     * Always 0 or 1; only UP and DOWN set it, and they do not wrap.
     */
    public byte selectedEntry = 0;

    public String[] entries = new String[] {
        "开始游戏", "载入进度"
    };

    public MenuScreen(Sango game) {
        // Runs before the first paint, which draws the images it loads.
        GameAssets.init();
        this.game = game;
    }

    public final void paint(Graphics g) {
        g.drawImage(GameAssets.loadBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        for (byte i = 0; i < 2; i++) {
            if (this.selectedEntry == i) {
                g.setColor(0xF85952);
            } else {
                g.setColor(0xFFFFFF);
            }
            g.drawString(this.entries[i], 88, 80 + 30 * i, Graphics.TOP | Graphics.HCENTER);
        }
        // The cursor follows the highlighted entry, 5 pixels below its text top, 30 pixels apart
        // per entry.
        g.drawImage(GameAssets.cursorImage, 40, 85 + 30 * this.selectedEntry, Graphics.TOP | Graphics.LEFT);
    }

    public final void keyPressed(int key) {
        switch (this.getGameAction(key)) {
            case Canvas.UP: {
                this.selectedEntry = 0;
                break;
            }

            case Canvas.DOWN: {
                this.selectedEntry = 1;
                break;
            }

            case Canvas.FIRE: {
                if (this.selectedEntry == 0) {
                    // The same resets as a loaded game, so a new game starts from the defaults.
                    GameAssets.resetCampaign();
                    GameAssets.resetBattle();
                    GameAssets.resetArmy();
                    GameAssets.resetStrategy();
                    // A null battle makes the thread build one from the indexes just reset.
                    new BattleThread(this.game, null).start();
                } else {
                    Display.getDisplay(this.game).setCurrent(new LoadGameCanvas(this, this.game));
                }
                break;
            }
        }

        // Repaints after every key, whether it was handled or not.
        this.repaint();
    }
}
