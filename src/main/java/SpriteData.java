public final class SpriteData {
    public int[][] table;
    public short code;
    public short left;
    public short top;
    public short right;
    public short bottom;
    public byte kind;
    public byte level;
    public int cost;
    public boolean solid;
    LevelEntry[] frames;

    public SpriteData() {}
    public SpriteData(int code) { this.code   = (short)code; }
}
