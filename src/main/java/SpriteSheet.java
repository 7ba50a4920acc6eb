public final class SpriteSheet {
    public short weight;
    public byte type;
    public byte rank;
    public byte slot;
    public short speed;
    public byte flags;
    public boolean enabled;
    LevelEntry[] items;
    ItemDef[] entries;
    public int[][] grid;
}
