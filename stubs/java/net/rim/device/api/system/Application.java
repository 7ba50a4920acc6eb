/*
 * Stand-in for the BlackBerry API class net.rim.device.api.system.Application,
 * which no registry serves. It holds only the members GameView calls: the game
 * registers its listeners here. Outside a BlackBerry handset no system events
 * arrive, so the listeners are kept and never called; MicroEmulator delivers
 * the keys through Canvas.keyPressed instead.
 */
package net.rim.device.api.system;

import java.util.Vector;

public class Application {

	private static final Application application = new Application();

	private final Vector listeners = new Vector();

	public static Application getApplication() {
		return application;
	}

	public void addKeyListener( KeyListener listener ) {
		listeners.addElement( listener );
	}

	public void addTrackwheelListener( TrackwheelListener listener ) {
		listeners.addElement( listener );
	}

	public void addGlobalEventListener( GlobalEventListener listener ) {
		listeners.addElement( listener );
	}
}
