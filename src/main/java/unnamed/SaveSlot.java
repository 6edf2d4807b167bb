/*
 * Filled by GameAssets.readSlot from the start of a save record.
 */
package unnamed;

/**
 * One save as the load screen lists it. name is null when the slot is empty.
 */
public final class SaveSlot {

    public String name;
    public short year;
    public byte month;
}
