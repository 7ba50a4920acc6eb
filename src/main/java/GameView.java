/*
 * A full-screen canvas that forwards painting to GameMidlet.render. Every key and trackwheel press
 * or release becomes an Achievements.setSlotUse call, with true on press and false on release. The
 * constructor registers it with the BlackBerry Application for key, trackwheel and global events.
 * It pauses the midlet when hidden or when one specific global event arrives.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import net.rim.device.api.system.Application;
import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.system.TrackwheelListener;

public final class GameView extends Canvas implements GlobalEventListener,
		KeyListener, TrackwheelListener {

	public GameView() {
		setFullScreenMode( true );
		Application.getApplication().addKeyListener( this );
		Application.getApplication().addTrackwheelListener( this );
		Application.getApplication().addGlobalEventListener( this );
	}

	public final void eventOccurred(long guid, int data0, int data1, Object object0, Object object1) {
		// Any other global event is ignored.
		if( guid == 5961289116197897667L ) {
			GameMidlet.instance.pauseApp();
		}
	}
	
	protected final void paint( Graphics g ) {
		GameMidlet.render( g );
	}

	protected final void keyPressed( int keyCode ) {
		Achievements.setSlotUse( keyCode, true );
	}

	protected final void keyReleased( int keyCode ) {
		Achievements.setSlotUse( keyCode, false );
	}

	protected final void pointerPressed( int x, int y ) {

	}

	protected final void pointerReleased( int x, int y ) {

	}

	protected final void pointerDragged( int x, int y ) {

	}

	protected final void hideNotify() {
		GameMidlet.instance.pauseApp();
	}

	protected final void showNotify() {

	}

	protected final void sizeChanged( int width, int height ) {
		MathUtil.setScreenSize( width, height );
	}

	/**
	 * These listener callbacks return true, reporting each event as handled.
	 */
	public final boolean keyStatus( int keyCode, int time ) {
		return true;
	}

	public final boolean keyRepeat( int keyCode, int time ) {
		return true;
	}

	public final boolean keyUp( int keyCode, int time ) {
		Achievements.setSlotUse( keyCode, false );
		return true;
	}

	public final boolean keyDown( int keyCode, int time ) {
		Achievements.setSlotUse( keyCode, true );
		return true;
	}

	public final boolean keyChar( char key, int status, int time ) {
		return true;
	}

	/**
	 * The trackwheel click uses slot -8 as its key code.
	 */
	public final boolean trackwheelClick( int status, int time ) {
		Achievements.setSlotUse( -8, true );
		return true;
	}

	public final boolean trackwheelUnclick( int status, int time ) {
		Achievements.setSlotUse( -8, false );
		return true;
	}

	public final boolean trackwheelRoll( int amount, int status, int time ) {
		return true;
	}

}
