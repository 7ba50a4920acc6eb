/*
 * Draws a filled band across the screen and centers a localized text label over it. Negative
 * bounds from the menu are replaced with sizes taken from the screen and font. It then restores
 * the parent menu's clip so that later items stay inside the menu area.
 */
import javax.microedition.lcdui.Graphics;

public final class BarItem extends Component {

	private TextLabel	bar;
	private static int	barX;
	private static int	barWidth;

	public BarItem( Menu parent, Rect bounds, int[] params ) {
		this.parent = parent;
		owner = bounds;

		if( owner.width < 0 ) {
			owner.width = SpriteStore.screenWidth - 18;
		}

		if( owner.height < 0 ) {
			owner.height = LocalizedText.getLineHeight( 1 ) - 1;
		}

		// params[1] is the string id of the label text.
		bar = new TextLabel(
			LocalizedText.getString( params[ 1 ] ),
			owner.width, owner.height,
			1,
			1052,
			1052 );

		barX = 9;
		barWidth = SpriteStore.screenWidth - 18;
	}

	public final int getOwnerHeight() {
		return 0;
	}

	protected final int getScreenHeight() {
		return LocalizedText.getLineHeight( 1 ) - 1;
	}

	protected final int getScreenWidth() {
		return SpriteStore.screenWidth - 18;
	}

	public final void paint( Graphics g ) {
		g.setClip( 0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight );
		g.setColor( SpriteStore.getIndexValue( 1 ) );
		g.fillRect( barX, 30, barWidth, 24 );

		// Centers the label horizontally; with screen width 240 and owner width 222 the shift is
		// 9.
		int shift = ( SpriteStore.screenWidth - owner.width ) / 2;
		bar.paint(
			g, shift, 29,
			SpriteStore.getIndexValue( 2 ),
			SpriteStore.getIndexValue( 2 ),
			false );

		parent.setClip( g );
	}

}
