/**
 * Field-only sprite definition; the int constructor sets just code, leaving every other field at
 * its Java default.
 */
public final class SpriteData {
    public int[][] table;
    public short code;
    public short damage;
    public short lifetime;
    public short frameDelay;
    public short speed;
    public byte palette;
    public byte explodeMode;
    public int radius;
    public boolean solid;
    LevelEntry[] frames;

    public SpriteData() {}
    public SpriteData(int code) { this.code   = (short)code; }
}
