/*
 * Tracks one unit piece on a byte grid and moves it one cell at a time, carrying its piece bits
 * from the old cell to the new one. Directions are recorded as 0 up, 1 down, 2 left and 3 right.
 * The static attacker, defender and strategyPoints are shared by every Mover, so setBattlers must
 * run before updateRange reads them.
 */
package unnamed;

public final class Mover {

    public Point position;
    public byte movementRange;
    public byte cachedRange;
    public byte level;
    public byte direction;
    public byte unitType;
    public byte state;
    public boolean isBlocked = false;
    public boolean active = true;

    public static General attacker;
    public static General defender;
    public static byte strategyPoints;

    /**
     * Derives movementRange from the chosen side's mobility by unitType. Types 0 and 1 get one and
     * a half times mobility rounded down (mobility 5 gives 7), and types 2 and 3 get mobility
     * itself. Any other type keeps its old range, and cachedRange copies the result in every case.
     */
    public final void updateRange(boolean isAttacker) {
        General unit;
        if (isAttacker) {
            unit = attacker;
        } else {
            unit = defender;
        }
        if (this.unitType == 0) {
            movementRange = (byte)(3 * unit.mobility / 2);
        } else if (this.unitType == 1) {
            movementRange = (byte)(3 * unit.mobility / 2);
        } else if (this.unitType == 2 || this.unitType == 3) {
            movementRange = unit.mobility;
        }
        cachedRange = movementRange;
    }

    /**
     * attacker is assigned before strategyPoints, because strategyPoints reads Mover.attacker.
     * strategyPoints is 13% of strength rounded down, so 80 gives 10.
     */
    public static final void setBattlers(General attacker, General defender) {
        Mover.attacker = attacker;
        Mover.strategyPoints = (byte)(13 * Mover.attacker.strength / 100);
        Mover.defender = defender;
    }

    public final void moveUp(byte[][] terrainMap) {
        // Masks 205 and 50 are bit complements within a byte. The bits kept by 205 travel with the
        // unit, and the bits kept by 50 stay with the cell. The target cell must lie inside the
        // grid, since the move has no bounds check.
        byte pieceBits = (byte)(terrainMap[this.position.y][this.position.x] & 205);
        terrainMap[this.position.y][this.position.x] &= 50;
        this.position.y--;
        this.direction = 0;
        terrainMap[this.position.y][this.position.x] |= pieceBits;
    }

    public final void moveDown(byte[][] terrainMap) {
        byte pieceBits = (byte)(terrainMap[this.position.y][this.position.x] & 205);
        terrainMap[this.position.y][this.position.x] &= 50;
        this.position.y++;
        this.direction = 1;
        terrainMap[this.position.y][this.position.x] |= pieceBits;
    }

    public final void moveLeft(byte[][] terrainMap) {
        byte pieceBits = (byte)(terrainMap[this.position.y][this.position.x] & 205);
        terrainMap[this.position.y][this.position.x] &= 50;
        this.position.x--;
        this.direction = 2;
        terrainMap[this.position.y][this.position.x] |= pieceBits;
    }

    public final void moveRight(byte[][] terrainMap) {
        byte pieceBits = (byte)(terrainMap[this.position.y][this.position.x] & 205);
        terrainMap[this.position.y][this.position.x] &= 50;
        this.position.x++;
        this.direction = 3;
        terrainMap[this.position.y][this.position.x] |= pieceBits;
    }
}
