public final class LevelData {

	public short left;
	public short top;
	public short right;
	public short bottom;
	LevelEntry[] entries;
	ItemDef[] items;
	public byte speed;
	public byte zone;
	public boolean loop;
	public int[][] spawnTable;
	public int totalTime;
}
