/*
 * Builds a vertical list of menu components from rows of ints, where each row's first value picks
 * the component type, and tracks which focusable item (flag 1) has focus. Items are stacked
 * top-down inside a content box derived from frame sizes. paint eases the scroll offset toward a
 * target, draws every item not flagged 4, and draws footer icons plus arrows showing whether focus
 * can move forward or back. Navigation wraps around and tells the item that loses focus.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Menu {

	private Vector	items;

	private int		focusIndex;
	private int		height;
	int				menuId;
	int				scroll;
	private int		scrollTarget;

	int[]			bounds;

	int				upIndex;
	private int		upIcon;
	int				downIndex;
	private int		downIcon;

	protected int	messageScroll;
	protected int	messageScrollSpeed;

	protected Layout	owner;

	public static Menu build( int items[][], int menuId ) {
		Menu menu = new Menu();

		Vector data = new Vector();
		menu.focusIndex = -1;
		menu.height = 0;
		menu.menuId = menuId;

		// The content box leaves side margins of frame 98's width, a top of frame 96's height and
		// a bottom of frame 101's height.
		int tableHeight = SpriteStore.getHeight( 96 );
		menu.bounds = new int[ 4 ];
		menu.bounds[ 0 ] = SpriteStore.getWidth( 98 );
		menu.bounds[ 1 ] = tableHeight;
		menu.bounds[ 2 ] = SpriteStore.screenWidth - ( SpriteStore.getWidth( 98 ) << 1 );
		menu.bounds[ 3 ] = SpriteStore.screenHeight - ( SpriteStore.getHeight( 101 ) + SpriteStore.getHeight( 96 ) );

		menu.upIndex = -1;
		menu.upIcon = -1;
		menu.downIndex = -1;
		menu.downIcon = -1;

		boolean header = true;
		// index counts only added items, so focusIndex matches positions in the vector.
		int index = 0;
		for( int i = 0; i < items.length; i++ ) {
			// tableHeight is reused as the row's type code.
			tableHeight = items[ i ][ 0 ];
			Component item = null;

			Rect ownerInfo =
				new Rect(
					menu.bounds[ 0 ],
					menu.bounds[ 1 ] + menu.height,
					menu.bounds[ 2 ],
					-1 );

			switch( tableHeight ) {
			case 100:
				{
					item = new Mover(
						menu,
						ownerInfo,
						items[ i ] );
					break;
				}
			case 102:
				{
					item = new HealthBar(
						menu,
						ownerInfo,
						items[ i ] );
					break;
				}
			case 50:
				{
					// Bar items get width and height -1 so they size themselves from the screen
					// and font.
					ownerInfo =
						new Rect(
							menu.bounds[ 0 ],
							menu.bounds[ 1 ] + menu.height,
							-1,
							-1 );

					item = new BarItem(
						menu,
						ownerInfo,
						items[ i ] );
					break;
				}
			case 101:
				{
					item = new TextItem(
						menu,
						ownerInfo,
						items[ i ] );
					break;
				}
			// Types 2 and 3 only set the down or up footer icon and its index; they add no item.
			case 2:
				{
					menu.downIcon = items[ i ][ 1 ];
					menu.downIndex = items[ i ][ 2 ];
					break;
				}
			case 3:
				{
					menu.upIcon = items[ i ][ 1 ];
					menu.upIndex = items[ i ][ 2 ];
					break;
				}
			case 104:
				{
					String title = AudioControl.getDialogText( items[ i ][ 1 ] );

					item = new MessageBox(
						menu,
						ownerInfo,
						header,
						title,
						items[ i ][ 1 ] );

					// Only the first message box of either type is kept; later ones are built and
					// then dropped.
					if( !header ) {
						item = null;
					}

					header = false;
					break;
				}
			case 103:
				{
					item = new MessageBox(
						menu,
						ownerInfo,
						header,
						items[ i ],
						items[ i ][ 1 ] );

					if( !header ) {
						item = null;
					}

					header = false;
					break;
				}
			case 203:
				{
					item = new SpacerItem(
						items[ i ] );

					// Spacer height is subtracted here and added back below, so a spacer joins the
					// list without pushing later items down.
					int height = item
						.getOwnerHeight();
					menu.height -= height;
					break;
				}
			}

			if( item != null ) {
				menu.height += item.getOwnerHeight();
				data.addElement( item );

				// Initial focus goes to the first item with flag 1; -1 means nothing is focusable.
				if( menu.focusIndex == -1 ) {
					if( item.hasFlag( 1 ) ) {
						menu.focusIndex = index;
					}
				}

				index++;
			}
		}

		menu.scroll = 0;
		menu.items = data;

		return menu;
	}

	public final Component getFocused() {
		if( focusIndex >= 0 ) {
			return (Component) items.elementAt( focusIndex );
		}

		return null;
	}

	public final int getFocusIndex() {
		return focusIndex;
	}

	public final void setClip( Graphics g ) {
		g.setClip(
			bounds[ 0 ],
			bounds[ 1 ],
			bounds[ 2 ],
			bounds[ 3 ] );
	}

	public final void paint( Graphics g ) {
		if( scrollTarget != scroll ) {
			// Scroll moves 20% of the remaining distance per paint, at least 1: going from 0
			// toward -50 it reaches -10, then -18.
			int scrollSpeed = Math.abs( ( scrollTarget - scroll ) * 20 ) / 100;

			if( scrollTarget > scroll ) {
				scroll += Math.max( 1, scrollSpeed );
			} else {
				scroll -= Math.max( 1, scrollSpeed );
			}
		}

		int s = items.size();
		for( int i = 0; i < s; i++ ) {
			Component item = (Component) items.elementAt( i );

			if( item.hasFlag( 4 ) ) {
				continue;
			}

			item.paint( g );
		}

		Graphics canvas = g;
		Menu menu = this;
		int drawUp = menu.upIcon;
		int drawDown = menu.downIcon;
		// Without explicit icons, the up slot shows the focused item's index and the down slot
		// shows cell 0 when there are several screens.
		if( drawUp == -1 ) {
			if( menu.focusIndex >= 0 ) {
				drawUp = menu.getFocused()
					.getIndex();
			}
		}

		if( drawDown == -1 ) {
			if( AudioControl.hasMultipleScreens() ) {
				drawDown = 0;
			}
		}

		int currentIndex;
		currentIndex = menu.focusIndex;
		g.setClip( 0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight );

		int frameIndex = 90;
		int y = SpriteStore.screenHeight;
		int width = SpriteStore.getWidth( frameIndex );
		int height = SpriteStore.getHeight( frameIndex );
		int gap = 24;

		// Footer icons sit half a frame-90 width plus 12 in from each side edge.
		width >>= 1;
		width += gap >> 1;

		if( drawUp >= 0 ) {
			SpriteStore.drawFrameMasked(
				canvas,
				width, y, frameIndex,
				drawUp );
		}

		if( drawDown >= 0 ) {
			SpriteStore.drawFrameMasked(
				canvas,
				SpriteStore.screenWidth - width, y, frameIndex,
				drawDown );
		}

		// Focus is moved temporarily to test for a next or previous focusable item. Because the
		// moves wrap, an arrow shows only when that neighbor lies further forward (cell 8) or
		// further back (cell 7); with focusable items 1 and 3 and focus on 3, only the back arrow
		// appears.
		if( currentIndex >= 0 ) {
			menu.focusNext();
		}
		if( menu.focusIndex > currentIndex ) {
			SpriteStore.drawFrameMasked(
				canvas,
				( SpriteStore.screenWidth >> 1 ) + ( height >> 1 ), y, frameIndex,
				8 );
		}

		menu.focusIndex = currentIndex;
		if( currentIndex >= 0 ) {
			menu.focusPrev();
		}
		if( menu.focusIndex < currentIndex ) {
			SpriteStore.drawFrameMasked(
				canvas,
				( SpriteStore.screenWidth >> 1 ) - ( height >> 1 ), y, frameIndex,
				7 );
		}

		// Restoring focus here means painting leaves no lasting focus change.
		menu.focusIndex = currentIndex;
	}

	private void focusNext() {
		// Loops until it finds a flag-1 item, wrapping at the ends; callers require focusIndex >=
		// 0, which implies such an item exists, so the loop ends.
		do {
			int size = items.size();

			if( ++focusIndex >= size ) {
				focusIndex = 0;
			}
		} while( !( (Component) items.elementAt( focusIndex ) )
			.hasFlag( 1 ) );
	}

	private void focusPrev() {
		do {
			int size = items.size();
			if( --focusIndex < 0 ) {
				focusIndex = size - 1;
			}
		} while( !( (Component) items.elementAt( focusIndex ) )
			.hasFlag( 1 ) );
	}

	public final void moveNext() {
		if( focusIndex >= 0 ) {
			int old = focusIndex;

			focusNext();
			// The old item is told it lost focus only when focus actually moved.
			if( old != focusIndex ) {
				( (Component) items.elementAt( old ) )
					.onFocusLost();

				items.elementAt( focusIndex );
			}
		}
	}

	public final void movePrev() {
		if( focusIndex >= 0 ) {
			int old = focusIndex;

			focusPrev();
			if( old != focusIndex ) {
				( (Component) items.elementAt( old ) )
					.onFocusLost();

				items.elementAt( focusIndex );
			}
		}
	}

	public final void activate() {
		if( focusIndex >= 0 ) {
			( (Component) items.elementAt( focusIndex ) )
				.onSelect();
		}
	}

	public final void setScrollTarget( int value ) {
		// The target is how far the given value passes the content box bottom (top plus height),
		// stored as a non-positive offset: with bottom 220, value 300 gives -80 and value 100
		// gives 0.
		scrollTarget = -( value - ( bounds[ 3 ] + bounds[ 1 ] ) );
		if( scrollTarget > 0 ) {
			scrollTarget = 0;
		}
	}

}
