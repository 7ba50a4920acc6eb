/**
 * A rectangle. Menu rows use x, y, width, height (-1 = sized by the component); hit boxes
 * keep the centre in x, y and the HALF extents in width, height, all in milli-px.
 */
public final class Rect {
	public int x;
	public int y;
	public int width;
	public int height;

	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
