/**
 * Plain record of item placement, timing, firing and effect values, with public fields and no
 * behaviour; LevelData keeps an array of them.
 */
public final class ItemDef {
	
	public int x;
	public int y;
	public short angle;
	public byte layerOffset;
	public byte spread;
	public short delay;
	public short beamTime;
	public short reloadTime;
	public short reloadRandom;
	public boolean autoFire;
	public byte partIndex;
	public byte classId;
	public byte effectType;
	public int beamColor;
	public byte chainIndex;
	public byte soundIndex;

}
