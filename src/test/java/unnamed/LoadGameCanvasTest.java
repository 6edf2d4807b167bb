/*
 * Checks the save picker reached from the menu's second entry. Test saves are written straight
 * into the "sango" record store in the byte layout the game reads. The test then checks how
 * records map to slots, how FIRE on empty and filled slots behaves, and that loading sets the
 * battle's generals, date and terrain. It ends by confirming that a later new game resets all of
 * these.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LoadGameCanvasTest {

    /**
     * The MIDlet must be running before the store is touched; a missing store throws, which is
     * ignored.
     */
    static void clearSaves() throws Exception {
        Emulator.menu();
        try {
            RecordStore.deleteRecordStore("sango");
        } catch (Exception e) {
            // There was no store.
        }
    }

    /**
     * Layout per record: UTF name, year as a short, then month, attacker, defender and terrain as
     * one byte each.
     */
    static byte[] save(String name, int year, int month, int attacker, int defender, int terrain) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(name);
        out.writeShort(year);
        out.writeByte(month);
        out.writeByte(attacker);
        out.writeByte(defender);
        out.writeByte(terrain);
        return bytes.toByteArray();
    }

    static LoadGameCanvas openPicker() throws Exception {
        Emulator.menu();
        // DOWN then FIRE picks the menu's second entry, the load entry.
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        return (LoadGameCanvas) Emulator.current();
    }

    @Test
    public void withoutSaveStoreFireReturnsToMenu() throws Exception {
        clearSaves();
        LoadGameCanvas picker = openPicker();
        assertTrue(picker.allSlotsEmpty());

        // With every slot empty, FIRE leaves the picker and shows the menu again.
        Emulator.press(Canvas.FIRE);
        assertSame(Emulator.game.menu, Emulator.current());
    }

    @Test
    public void loadsChosenSaveIntoBattleThenNewGameStartsFromDefaults() throws Exception {
        clearSaves();
        RecordStore store = RecordStore.openRecordStore("sango", true);
        byte[] first = save("张飞", 195, 3, 2, 3, 6);
        byte[] third = save("关羽", 196, 7, 0, 1, 2);
        store.addRecord(first, 0, first.length);
        // The empty record takes the second record id, so the third save lands in slot 2; slots
        // follow record ids in order.
        store.addRecord(new byte[0], 0, 0);
        store.addRecord(third, 0, third.length);
        store.closeRecordStore();

        LoadGameCanvas picker = openPicker();
        assertEquals("张飞", GameAssets.saveSlots[0].name);
        assertEquals(195, GameAssets.saveSlots[0].year);
        assertEquals(3, GameAssets.saveSlots[0].month);
        // An empty record and records never written are empty slots.
        assertNull(GameAssets.saveSlots[1].name);
        assertEquals("关羽", GameAssets.saveSlots[2].name);
        assertNull(GameAssets.saveSlots[3].name);

        // Moving down onto the empty slot and pressing FIRE selects nothing.
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        assertFalse(picker.slotSelected);
        Emulator.press(Canvas.UP);
        Emulator.press(Canvas.FIRE);
        assertTrue(picker.slotSelected);
        // A second FIRE on a selected slot loads it.
        Emulator.press(Canvas.FIRE);

        Emulator.await(() -> Emulator.current() instanceof BattleCanvas);
        BattleCanvas battle = (BattleCanvas) Emulator.current();
        // The saved attacker 2 and defender 3 index GameAssets.generals for the two sides.
        assertSame(GameAssets.generals[2], battle.leftGeneral);
        assertSame(GameAssets.generals[3], battle.rightGeneral);
        assertEquals(195, GameAssets.year);
        assertEquals(3, GameAssets.month);
        assertEquals(6, GameAssets.terrain);
        Image screen = Emulator.screen();
        // The two generals' avatars on the formation screen.
        assertEquals(0xA04040, Emulator.pixel(screen, 10, 50));
        assertEquals(0x404040, Emulator.pixel(screen, 122, 50));
        // Terrain 6 covers the map with chip 5.
        Emulator.press(Canvas.FIRE);
        assertEquals(0xD8C878, Emulator.pixel(Emulator.screen(), 1, 1));

        // Starting a new game after a load must not keep the loaded values: generals 0 and 1,
        // terrain 0 and month 1 of year 190.
        battle = BattleTest.newGame();
        assertEquals(0, battle.leftGeneral.generalId);
        assertEquals(1, battle.rightGeneral.generalId);
        assertEquals(0, GameAssets.terrain);
        assertEquals(190, GameAssets.year);
        assertEquals(1, GameAssets.month);
    }
}
