/*
 * Keeps the game's shared state in static fields: images loaded once, five save-slot summaries
 * from the record store, and the date, generals, battlers and terrain. A new game sets these from
 * the reset methods and the built-in tables. A loaded game reads the date, battlers and terrain
 * from a save record through openSave and readSlot. BattleThread then reads generals,
 * attackerIndex, defenderIndex and terrain to build the battle.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shared images, the five save slots and the state of the game under way: the date, the
 * generals, who fights whom and on what terrain.
 */
public final class GameAssets {

    public static Image loadingBackground;
    public static Image loadBackground;
    public static Image cursorImage;
    public static Image yesButton;
    public static Image noButton;

    /**
     * Rebuilt by init on every call; index n matches record n + 1.
     */
    public static SaveSlot[] saveSlots = new SaveSlot[5];
    /** The slot the game under way was loaded from, or null for a new game. */
    public static SaveSlot currentSave;

    public static short year;
    public static byte month;
    public static byte terrain;
    public static General[] generals;
    /** Indexes into generals: the left (player's) and the right side of the battle. */
    public static byte attackerIndex;
    public static byte defenderIndex;

    /**
     * NAMES, TROOPS and ARMY share the general index: row i of each belongs to general i.
     */
    public static final String[] NAMES = new String[] {
        "刘备", "曹操", "关羽", "张飞"
    };
    public static final short[] TROOPS = new short[] {
        2000, 2400, 1800, 1600
    };
    /**
     * One row a general: strength, mobility, morale, then six attack and six defense values for
     * the duel.
     */
    public static final byte[][] ARMY = new byte[][] {
        { 75, 3, 80, 10, 12, 14, 9, 13, 11, 6, 8, 10, 7, 9, 8 },
        { 72, 3, 85, 9, 11, 13, 10, 12, 12, 7, 9, 8, 10, 6, 9 },
        { 97, 4, 90, 15, 18, 14, 20, 16, 17, 9, 11, 10, 12, 8, 10 },
        { 96, 3, 85, 16, 19, 13, 18, 17, 15, 8, 10, 9, 7, 11, 9 }
    };

    /**
     * Returns null when the image cannot be read.
     */
    public static final Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The images are loaded once. The save slots are read again on every call, so a new save
     * shows up the next time the picker opens.
     */
    public static final void init() {
        // cursorImage marks the images as loaded; if it could not be read, the whole block runs
        // again on the next call.
        if (cursorImage == null) {
            loadingBackground = loadImage("/loading.png");
            loadBackground = loadImage("/loadback.png");
            cursorImage = loadImage("/cursor.png");
            yesButton = loadImage("/yes.png");
            noButton = loadImage("/no.png");
        }

        for (byte n = 0; n < 5; n++) {
            // Each slot starts empty, so an unreadable record leaves it filled only up to where
            // reading stopped.
            saveSlots[n] = new SaveSlot();
            DataInputStream in = openSave(n);
            if (in != null) {
                try {
                    readSlot(saveSlots[n], in);
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Slot n is record n + 1 of record store "sango". A missing store or record, or an empty
     * record, gives null.
     */
    public static final DataInputStream openSave(int slot) {
        byte[] data = null;
        try {
            // With false the store is not created, so a missing store throws into the empty catch
            // and data stays null.
            RecordStore store = RecordStore.openRecordStore("sango", false);
            try {
                data = store.getRecord(slot + 1);
            } finally {
                // Closed even when getRecord throws, as it does for a missing record.
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }

        if (data == null || data.length == 0) {
            return null;
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /**
     * A record starts with the name (UTF), the year (short) and the month (byte).
     */
    public static final void readSlot(SaveSlot slot, DataInputStream in) throws IOException {
        slot.name = in.readUTF();
        slot.year = in.readShort();
        slot.month = in.readByte();
    }

    /**
     * After the date, a record holds the attacker's and the defender's index (bytes) and the
     * terrain (byte).
     */
    public static final void loadSave(int slot) {
        DataInputStream in = openSave(slot);
        // The slot object is reused: readSlot overwrites its summary with the record's, and it
        // becomes currentSave.
        currentSave = saveSlots[slot];
        try {
            readSlot(currentSave, in);
            year = currentSave.year;
            month = currentSave.month;
            // Read in the order the record holds them after the date; a short record leaves the
            // later fields at their earlier values.
            attackerIndex = in.readByte();
            defenderIndex = in.readByte();
            terrain = in.readByte();
        } catch (IOException e) {
        }
    }

    public static final void resetCampaign() {
        // A new game starts in year 190, month 1, on terrain 0, with general 0 against general 1.
        year = 190;
        month = 1;
    }

    public static final void resetBattle() {
        terrain = 0;
    }

    public static final void resetArmy() {
        generals = new General[4];
        for (byte i = 0; i < 4; i++) {
            General general = new General(i, 100, NAMES[i], 0);
            general.strength = ARMY[i][0];
            general.mobility = ARMY[i][1];
            general.morale = ARMY[i][2];
            // Each general starts with his TROOPS entry, such as 2000 for general 0, which the
            // battle splits in four.
            general.troops = TROOPS[i];
            System.arraycopy(ARMY[i], 3, general.attackValues, 0, 6);
            System.arraycopy(ARMY[i], 9, general.defenseValues, 0, 6);
            generals[i] = general;
        }
    }

    public static final void resetStrategy() {
        attackerIndex = 0;
        defenderIndex = 1;
    }
}
