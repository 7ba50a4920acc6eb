public final class ItemDef {
	
	public int minHealth;
	public int maxHealth;
	public short power;
	public byte rarity;
	public byte level;
	public short delay;
	public short value;
	public short durability;
	public short range;
	public boolean stackable;
	public byte slotKind;
	public byte classId;
	public byte tier;
	public int price;
	public byte iconIndex;
	public byte soundIndex;

}
