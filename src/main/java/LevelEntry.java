/*
 * Holds one part read from a binary stream. readFrom consumes 14 bytes in a fixed order, scales
 * the offsets and sizes, and derives a direction and a length from the part's offset minus its
 * size. That vector is made relative to the parent part when the parent has been read. addChild
 * collects Rect children.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class LevelEntry {

	public byte kind;
	public byte maxLevel;
	public byte offsetX;
	public byte offsetY;
	public boolean flipped;
	public byte parentIndex;
	public byte width;
	public byte height;
	public int distance;
	public int pathLength;
	public byte pathX;
	public byte pathY;
	public Vector children = new Vector();
	public short data;
	public boolean hasChildren;
	public int maxHealth;
	
	public final void addChild(final Rect rect) {
		this.children.addElement(rect);
		this.hasChildren = true;
	}
	
	public final void readFrom(LevelEntry[] entries,final DataInputStream in) throws IOException {
		// Offsets and sizes are scaled to 75% with truncation, so a stored 40 becomes 30.
		this.offsetX = (byte) (in.readByte() * 75 / 100);
		this.offsetY = (byte) (in.readByte() * 75 / 100);
		this.maxHealth = in.readShort();
		this.parentIndex = in.readByte();
		this.width = (byte) (in.readByte() * 75 / 100);
		this.height = (byte) (in.readByte() * 75 / 100);
		this.flipped = in.readBoolean();
		this.kind = in.readByte();
		this.maxLevel = in.readByte();
		this.pathX = in.readByte();
		this.pathY = in.readByte();
		this.data = in.readShort();
		int dx = this.offsetX - this.width;
		int dy = this.offsetY - this.height;
		// parentIndex -1 means no parent, and a parent slot that is still null is skipped, leaving
		// the vector unadjusted.
		if (this.parentIndex != -1
				&& entries[this.parentIndex] != null) {
			dx -= entries[this.parentIndex].offsetX;
			dy -= entries[this.parentIndex].offsetY;
		}
		this.distance = Unit.computeAngle(dx, dy);
		this.pathLength = MathUtil.sqrt(dx * dx + dy * dy);
	}
}
