import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A block of wrapped text lines and gaps: menu message boxes (MessageBox), the in-game list
 * (GameScene.menuList) and the level title card (MapLevel.menuPanel).
 *
 * rows[0] int[] params:
 *   [0] width  [1] left/right margin (text wraps at width - 2 * margin)  [2] scroll x
 *   [3] shown height (GameScene.updateMenu shrinks it to [9])  [4] scroll y
 *   [5] scroll-arrow frame, -1 = none (cells 7/8 at the screen bottom, as MessageBox draws them)
 *   [6], [7] horizontal, vertical anchor of the content on its reference point:
 *            0 = left/top, 1 = centre, 2 = right/bottom
 *   [8], [10] reference point in percent of the inner width, of the shown height (setSize)
 *   [9] content height
 * rows[1] Vector of the line strings; rows[2] Vector of int[] line records in the same order:
 *   [0] y in the content  [1] line height  [2] font  [3] align (0 left, 1 centre, 2 right)
 *   [4] text width  [5] colour
 * A style is int[] {font, colour, align}.
 */
public final class Layout {
	private static final int[][] STYLES = {
		{3, 0xFFFFFF, 0},	// 0 in-game list text, open objective
		{1, 0xFFE000, 1},	// 1 in-game list heading
		{3, 0xFFFFFF, 1},	// 2 menu message text
		{3, 0xFFFFFF, 1},	// 3 level name on the title card
		{3, 0x00FF00, 0},	// 4 objective done
		{3, 0xFF0000, 0},	// 5 objective failed
		{3, 0xFFE000, 1},	// 6 high score, continue prompt
		{1, 0xFF3030, 1}	// 7 blinking game over
	};

	public Object[] rows;

	public Layout(int width, int height, int margin, int arrowFrame) {
		// Params start with scroll 0, arrow frame as given, anchors and reference 0, and content
		// height 0, so the content sits at the top left.
		rows = new Object[] {new int[] {width, margin, 0, height, 0, arrowFrame, 0, 0, 0, 0, 0}, new Vector(), new Vector()};
	}

	public static int[] style(int id) {
		return STYLES[id];
	}

	/** An Integer is a gap of that many pixels; a String becomes wrapped lines. */
	public void add(Object item, int[] style) {
		int[] p = (int[]) rows[0];
		if (item instanceof Integer) {
			// A gap only adds to the content height; it creates no line record.
			p[9] += ((Integer) item).intValue();
			return;
		}
		// Text wraps at the inner width: width 176 with margin 8 wraps at 160.
		Vector text = LocalizedText.wrapText((String) item, LocalizedText.fonts[style[0]], p[0] - 2 * p[1], null);
		for (int i = 0; i < text.size(); i++)
			addLine((String) text.elementAt(i), style);
	}

	/** One line that is not wrapped. */
	public void setTitle(String title, int[] style) {
		// The title is not wrapped. A line wider than the box is cut off by the clip in paint.
		addLine(LocalizedText.stripEscapes(title), style);
	}

	private void addLine(String text, int[] style) {
		int[] p = (int[]) rows[0];
		// The line's y is the content height before it, so lines stack in the order they are
		// added.
		int lineHeight = LocalizedText.getLineHeight(style[0]);
		((Vector) rows[1]).addElement(text);
		((Vector) rows[2]).addElement(new int[] {p[9], lineHeight, style[0], style[2], LocalizedText.textWidth(text, LocalizedText.fonts[style[0]]), style[1]});
		p[9] += lineHeight;
	}

	public void setSize(int xPercent, int yPercent) {
		int[] p = (int[]) rows[0];
		p[8] = xPercent;
		p[10] = yPercent;
	}

	public void paint(Graphics g, int x, int y, int anchor) {
		int[] p = (int[]) rows[0];
		int w = p[0];
		int h = p[3];
		if ((anchor & Graphics.HCENTER) != 0) x -= w >> 1;
		else if ((anchor & Graphics.RIGHT) != 0) x -= w;
		if ((anchor & Graphics.VCENTER) != 0) y -= h >> 1;
		else if ((anchor & Graphics.BOTTOM) != 0) y -= h;
		int inner = w - 2 * p[1];
		// Example: inner 160, reference 50%, centre anchor gives 80 - 80 = 0, so content starts at
		// the left margin and scroll x moves it left.
		int left = x + p[1] + inner * p[8] / 100 - inner * p[6] / 2 - p[2];
		// Example: shown height 100, content 40, reference 50%, centre anchor gives 50 - 20 = 30.
		int top = y + h * p[10] / 100 - p[9] * p[7] / 2 - p[4];
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// The clip is intersected with the caller's clip, then restored below.
		g.clipRect(x, y, w, h);
		Vector texts = (Vector) rows[1];
		Vector lines = (Vector) rows[2];
		for (int i = 0; i < lines.size(); i++) {
			int[] line = (int[]) lines.elementAt(i);
			int lineY = top + line[0];
			// Lines entirely outside the shown height are skipped.
			if (lineY + line[1] > y && lineY < y + h) {
				g.setFont(LocalizedText.fonts[line[2]]);
				g.setColor(line[5]);
				// (inner - text width) * align / 2 places the line left (0), centred (1) or at the
				// right edge (2).
				g.drawString((String) texts.elementAt(i), left + (inner - line[4]) * line[3] / 2 + LocalizedText.getGlyphOffsetX(line[2]), lineY + LocalizedText.getGlyphOffsetY(line[2]), Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
		if (p[5] >= 0) {
			int arrowX = SpriteStore.screenWidth >> 1;
			int half = SpriteStore.getHeight(p[5]) >> 1;
			// The first arrow is shown once scrolled down; the second while more content lies
			// below.
			if (p[4] > 0) SpriteStore.drawFrameMasked(g, arrowX - half, SpriteStore.screenHeight, p[5], 7);
			if (p[4] < getMaxScroll()) SpriteStore.drawFrameMasked(g, arrowX + half, SpriteStore.screenHeight, p[5], 8);
		}
	}

	public int getHeight() {
		return ((int[]) rows[0])[3];
	}

	public int getMaxScroll() {
		int[] p = (int[]) rows[0];
		// Never negative: 0 when the content fits.
		return Math.max(0, p[9] - p[3]);
	}

	public void scrollTo(int x, int y) {
		int[] p = (int[]) rows[0];
		p[2] = x;
		p[4] = y;
	}
}
