/** One 3x3-tile bucket of MapLevel.cells; nothing reads its contents yet. */
public final class Cell {
	public Cell(int col, int row) {
	}
}
