/*
 * Checks that DOWN moves the menu cursor to the second entry and that FIRE there opens the save
 * picker with the menu as its parent.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import sango.Sango;

public class MenuScreenTest {

    @Test
    public void loadEntryShowsSavePickerOverMenu() throws Exception {
        Sango game = Emulator.menu();
        assertSame(game.menu, Emulator.current());

        Emulator.press(Canvas.DOWN);
        // The cursor stands beside the second entry.
        assertEquals(0xFFD040, Emulator.pixel(Emulator.screen(), 42, 117));

        Emulator.press(Canvas.FIRE);
        LoadGameCanvas picker = (LoadGameCanvas) Emulator.current();
        // The picker returns to this parent when it is left.
        assertSame(game.menu, picker.parent);
    }
}
