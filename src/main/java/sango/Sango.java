/*
 * Starts the game: on the first start it builds the main menu and shows it, and keeps it in menu
 * so later screens can return to it.
 */
package sango;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MenuScreen;

/**
 * The MIDlet. It opens on the main menu, which every battle hands back to when it ends.
 */
public final class Sango extends MIDlet {

    public MenuScreen menu;

    /**
     * The menu is made and shown on the first start only, so a resumed game keeps its screen.
     */
    protected void startApp() {
        // A later call after a pause finds menu already set and leaves the current screen alone.
        if (this.menu == null) {
            this.menu = new MenuScreen(this);
            Display.getDisplay(this).setCurrent(this.menu);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
