/*
 * Holds one general's figures: hp lowered by the duel, a name shown in the duel HUD, six-entry
 * attack and defense byte arrays, up to 36 skills tracked by skillCount, and the strength and
 * mobility read by Mover.
 */
package unnamed;

public final class General {

    public byte generalId;
    public short hp;
    public String name;
    public byte state;
    public Skill[] skills;
    public byte skillCount;
    public byte[] attackValues;
    public byte[] defenseValues;
    public byte strength;
    public byte mobility;
    public byte morale;
    public short troops;
    /** Soldiers lost in the last battle. */
    public short damage;

    /**
     * The narrowing casts keep only the low bits, so a generalId of 300 becomes 44.
     */
    public General(int generalId, int hp, String name, int reserved) {
        this.generalId = (byte) generalId;
        this.hp = (short) hp;
        this.name = name;
        this.state = 0;
        this.skillCount = 0;
        this.attackValues = new byte[6];
        this.defenseValues = new byte[6];
        this.skills = new Skill[36];
    }
}
