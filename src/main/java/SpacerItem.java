import javax.microedition.lcdui.Graphics;

/**
 * The first row {203, frame} of every menu: paints the menu backdrop first and takes no
 * height. The screen is filled black, tiled with the row's frame, then the header band
 * (frame 96, `headerHeight` px) and the bottom bar (frame 101, `footerHeight` px) are tiled over it.
 * Tiled frames are drawn from their top-left corner (/gt anchor 0).
 */
public final class SpacerItem extends Component {
	/** Frame tiled behind splash images and the loader; the same frame every menu row names. */
	private static final int BACKDROP = 123;

	public static int footerHeight;
	public static int headerHeight;
	private int frame;

	public SpacerItem(int[] row) {
		frame = row[1];
		// Static and overwritten by every new row, so readers always see the sizes of the fixed
		// frames 96 and 101, whatever frame the row names.
		headerHeight = SpriteStore.getHeight(96);
		footerHeight = SpriteStore.getHeight(101);
	}

	public int getOwnerHeight() {
		return 0;
	}

	public void paint(Graphics g) {
		int w = SpriteStore.screenWidth;
		int h = SpriteStore.screenHeight;
		// Resets the clip to the whole screen so that no clip left from earlier painting cuts the
		// fill or the tiles.
		g.setClip(0, 0, w, h);
		g.setColor(0);
		g.fillRect(0, 0, w, h);
		// Order matters: the row's frame first, then the header and the bottom bar painted over
		// it.
		tile(g, frame, 0, 0, w, h);
		tile(g, 96, 0, 0, w, headerHeight);
		tile(g, 101, 0, h - footerHeight, w, footerHeight);
	}

	/** Draws nothing until /gt is read and the frame's image is loaded. */
	public static void paintBackdrop(Graphics g, int x, int y, int w, int h) {
		if (SpriteStore.frameData != null) tile(g, BACKDROP, x, y, w, h);
	}

	private static void tile(Graphics g, int frame, int x, int y, int w, int h) {
		int fw = SpriteStore.getWidth(frame);
		int fh = SpriteStore.getHeight(frame);
		// A frame with no width or height would never advance tx or ty, so the loops below would
		// not end.
		if (fw <= 0 || fh <= 0) return;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// clipRect intersects with the current clip, so tiles that run past the area are cut at
		// its edge. The saved clip is put back afterwards.
		g.clipRect(x, y, w, h);
		for (int ty = y; ty < y + h; ty += fh)
			for (int tx = x; tx < x + w; tx += fw)
				SpriteStore.drawFrame(g, tx, ty, frame);
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
