/** An empty 3x3-tile bucket of MapLevel.cells. */
public final class Cell {
	/**
	 * The position arguments are not kept, and the bucket holds no state.
	 */
	public Cell(int col, int row) {
	}
}
