/**
 * Field-only holder of animation ids, damage, speed, child entries, effects and damage points.
 */
public final class SpriteSheet {
    public short frameId;
    public byte animId;
    public byte fireAnimId;
    public byte kind;
    public short damage;
    public byte baseSpeed;
    public boolean solid;
    LevelEntry[] children;
    ItemDef[] effects;
    public int[][] damagePoints;
}
