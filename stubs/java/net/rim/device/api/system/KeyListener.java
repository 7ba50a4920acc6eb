/* Stand-in for the BlackBerry API interface net.rim.device.api.system.KeyListener (members GameView implements). */
package net.rim.device.api.system;

public interface KeyListener {
	boolean keyChar( char key, int status, int time );

	boolean keyDown( int keycode, int time );

	boolean keyRepeat( int keycode, int time );

	boolean keyStatus( int keycode, int time );

	boolean keyUp( int keycode, int time );
}
