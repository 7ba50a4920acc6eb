public final class SpriteSheet {
    public short count;
    public byte unitId;
    public byte rank;
    public byte kind;
    public short data;
    public byte baseSpeed;
    public boolean enabled;
    LevelEntry[] children;
    ItemDef[] effects;
    public int[][] damagePoints;
}
