/*
 * Lets the player choose one of five save slots and confirm loading it. UP and DOWN move between
 * slots, FIRE on a filled slot opens a yes/no choice, LEFT and RIGHT toggle it, and a second FIRE
 * either goes back to the parent screen or shows the loading image, resets GameAssets state and
 * starts a BattleThread that loads the slot. GAME_A goes back to the parent at any point. A null
 * name in GameAssets.saveSlots marks an empty slot.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import sango.Sango;

public final class LoadGameCanvas extends FullCanvas {
    public MenuScreen parent;
    public Sango game;
    public byte selectedSlot = 0;
    public boolean slotSelected = false;
    public byte confirmChoice = 0;
    public boolean loading = false;

    /**
     * GameAssets.init is called here, before the first paint reads GameAssets images and
     * saveSlots.
     */
    public LoadGameCanvas(MenuScreen parent, Sango game) {
        GameAssets.init();
        this.parent = parent;
        this.game = game;
    }

    public final void paint(Graphics g) {
        if (this.loading) {
            g.drawImage(GameAssets.loadingBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            this.paintSlots(g);
        }
    }

    public final void keyPressed(int key) {
        switch (this.getGameAction(key)) {
            case Canvas.UP: {
                this.prevSlot();
                break;
            }

            case Canvas.DOWN: {
                this.nextSlot();
                break;
            }

            case Canvas.LEFT:
            case Canvas.RIGHT: {
                this.toggleChoice();
                break;
            }

            case Canvas.GAME_A: {
                Display.getDisplay(this.game).setCurrent(this.parent);
                break;
            }

            case Canvas.FIRE: {
                this.onFire();
                break;
            }
        }

        this.repaint();
    }

    /**
     * The first FIRE on a filled slot only selects it, and FIRE on an empty slot does nothing.
     * Once a slot is selected, choice 0 (yes) loads it and choice 1 (no) goes back to the parent.
     */
    public final void onFire() {
        if (this.allSlotsEmpty()) {
            Display.getDisplay(this.game).setCurrent(this.parent);
        }

        if (this.slotSelected) {
            if (this.confirmChoice == 0) {
                GameAssets.currentSave = null;
                // The loading image is requested before the resets and thread start, so paint
                // shows it instead of the slot list.
                this.loading = true;
                this.repaint();
                GameAssets.resetCampaign();
                GameAssets.resetBattle();
                GameAssets.resetArmy();
                GameAssets.resetStrategy();

                // The slot and load flag are set before start so that the thread finds them when
                // it runs.
                BattleThread loadThread = new BattleThread(this.game, null);
                loadThread.slotIndex = this.selectedSlot;
                loadThread.loadSave = true;
                loadThread.start();
            } else {
                Display.getDisplay(this.game).setCurrent(this.parent);
            }
        } else if (GameAssets.saveSlots[this.selectedSlot].name != null) {
            this.slotSelected = true;
        }
    }

    public final void toggleChoice() {
        if (this.slotSelected) {
            // XOR with 1 flips the choice between 0 and 1, and the cursor moves 45 pixels between
            // the two buttons.
            this.confirmChoice = (byte) (this.confirmChoice ^ 1);
        }
    }

    public final void nextSlot() {
        // Slots run from 0 to 4, and the slot cursor stays in place while the yes/no choice is
        // open.
        if (!this.slotSelected && this.selectedSlot < 4) {
            this.selectedSlot++;
        }
    }

    public final void prevSlot() {
        if (!this.slotSelected && this.selectedSlot > 0) {
            this.selectedSlot--;
        }
    }

    public final void paintSlots(Graphics g) {
        g.drawImage(GameAssets.loadBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xF85952);
        g.drawString("进度载入", 27, 4, Graphics.TOP | Graphics.LEFT);
        if (this.allSlotsEmpty()) {
            g.drawString("无记录信息", 88, 100, Graphics.TOP | Graphics.HCENTER);
            return;
        }

        // Rows are 24 pixels apart from y 50. The selected slot is drawn in red and filled slots
        // show their name, year and month.
        for (byte i = 0; i < 5; i++) {
            if (this.selectedSlot == i) {
                g.setColor(0xF85952);
            } else {
                g.setColor(0xFFFFFF);
            }
            if (GameAssets.saveSlots[i].name == null) {
                g.drawString("空记录", 88, 50 + 24 * i, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(
                        GameAssets.saveSlots[i].name + "  " + String.valueOf(GameAssets.saveSlots[i].year) + "年"
                                + String.valueOf(GameAssets.saveSlots[i].month) + "月",
                        88, 50 + 24 * i, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (this.slotSelected) {
            this.paintConfirm(g);
        }
    }

    public final void paintConfirm(Graphics g) {
        g.drawImage(GameAssets.cursorImage, 47 + 45 * this.confirmChoice, 185, Graphics.TOP | Graphics.LEFT);
        g.drawImage(GameAssets.yesButton, 55, 180, Graphics.TOP | Graphics.LEFT);
        g.drawImage(GameAssets.noButton, 100, 180, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Checks all five slots; it returns true only when none of them has a name.
     */
    public final boolean allSlotsEmpty() {
        for (byte i = 0; i < 5; i++) {
            if (GameAssets.saveSlots[i].name != null) {
                return false;
            }
        }

        return true;
    }
}
