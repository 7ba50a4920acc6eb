/**
 * Plain record of level values plus its LevelEntry parts and ItemDef items, with no methods.
 */
public final class LevelData {

	public short frameId;
	public short dockType;
	public short damage;
	public short score;
	LevelEntry[] entries;
	ItemDef[] items;
	public byte speed;
	public byte spinSpeed;
	public boolean solid;
	public int[][] spawnTable;
	public int radius;
}
