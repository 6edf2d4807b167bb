/*
 * Starts the game MIDlet once, headless with an in-memory record store, and shares it across all
 * tests through a static field. Tests call menu() first, then press() keys into the current
 * Canvas. Each press is followed by sync(), which drains the event queue twice so that screens
 * shown by handlers are in place. await() polls state changed later by game threads, and screen()
 * paints the current display into an image for pixel checks.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import sango.Sango;

/**
 * Starts the MIDlet once for the whole run, headless, as MicroEmulator starts it, and drives it
 * with keys through the emulator's event queue.
 */
final class Emulator {
    /**
     * Null until the first menu() call, then reused by every later test in the run.
     */
    static Sango game;

    /** The started MIDlet, back on its menu. */
    static Sango menu() throws Exception {
        if (game == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "sango.Sango"});
            game = (Sango) MIDletBridge.getCurrentMIDlet();
        }
        // Every call returns to the menu, so each test starts from the same screen whatever the
        // previous one left.
        Display.getDisplay(game).setCurrent(game.menu);
        sync();
        return game;
    }

    static Displayable current() {
        return Display.getDisplay(game).getCurrent();
    }

    static void press(int gameAction) throws Exception {
        // The game action is turned into the current Canvas's own key code; this fails if the
        // current screen is not a Canvas.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(((Canvas) current()).getKeyCode(gameAction));
        sync();
    }

    /**
     * Waits until every event posted so far has run, and then the events that those posted, such
     * as a new screen's show.
     */
    static void sync() throws Exception {
        // Two rounds: the first drains events already queued, the second those they posted.
        for (int round = 0; round < 2; round++) {
            final CountDownLatch done = new CountDownLatch(1);
            Display.getDisplay(game).callSerially(done::countDown);
            assertTrue(done.await(30, TimeUnit.SECONDS));
        }
    }

    static void await(BooleanSupplier condition) throws Exception {
        // Polls every 20 ms and fails after 60 seconds.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The current screen, painted on the event thread. */
    static Image screen() throws Exception {
        // 176 by 220 is the screen size the pixel checks assume.
        final Image image = Image.createImage(176, 220);
        Display.getDisplay(game).callSerially(() -> MIDletBridge.getMIDletAccess().getDisplayAccess().paint(image.getGraphics()));
        sync();
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped so results compare with 0xRRGGBB constants.
        return rgb[0] & 0xFFFFFF;
    }
}
