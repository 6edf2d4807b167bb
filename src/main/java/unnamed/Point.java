/*
 * Coordinates are narrowed to bytes, which is enough for the 16 × 7 battle map.
 */
package unnamed;

/**
 * A cell of the battle map: x the column, y the row.
 */
public final class Point {

    public byte x;
    public byte y;

    public Point(int x, int y) {
        this.x = (byte) x;
        this.y = (byte) y;
    }
}
