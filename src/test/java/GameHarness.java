import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.log.Logger;

/**
 * Runs a MIDlet in MicroEmulator 2.0.4 inside the test JVM, headless, on the BlackBerry stand-in device
 * (stubs/device/blackberry.xml) with in-memory RMS. One MIDlet per JVM: start() again does nothing.
 * Keys go through the emulator's input method, as the device button that carries the key code.
 */
public class GameHarness {

	/** Real time a press or release is held so that the game's 60 ms loop sees it. */
	public static final int KEY_WAIT = 150;

	/** Key codes of the device buttons. CLICK is the trackball click; ZERO (the 0 key) pauses play. */
	public static final int UP = 1, DOWN = 6, LEFT = 2, RIGHT = 5, CLICK = -8, ZERO = 3145728;
	public static final int A = 4259840, D = 4456448, E = 4521984, W = 5701632, X = 5767168;
	public static final int ESCAPE = 1769472, END = 1179648, SEND = 1114112, MENU = 268566528;

	public static MIDlet midlet;
	/** The running MIDlet's Display: its event thread runs the game's frames, the key events and the paints in turn. */
	static Display gameDisplay;
	static Common common;
	static final NoUiDisplayComponent display = new NoUiDisplayComponent();
	/** Run on the event thread after each paint of the screen, that is between two frames of the game (waitUntil). */
	static final List<Runnable> afterPaint = new CopyOnWriteArrayList<Runnable>();

	public static void start(String jadPath) {
		start(jadPath, "GameMidlet");
	}

	public static synchronized void start(String jadPath, String midletClass) {
		if (midlet != null) {
			return;
		}
		// Must be set before the emulator touches AWT, since images are drawn with no screen.
		System.setProperty("java.awt.headless", "true");
		// Every paint runs the pending checks. The copy-on-write list lets waitUntil add and
		// remove checks while a paint is iterating them.
		display.addDisplayRepaintListener(image -> afterPaint.forEach(Runnable::run));
		Logger.setLocationEnabled(false);
		EmulatorContext context = new EmulatorContext() {
			InputMethod inputMethod = new J2SEInputMethod();
			DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return display;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				// Loads through the current MIDlet's class, so resources come from the emulator's
				// class loader, including after restart().
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		common = new Common(context);
		ArrayList params = new ArrayList();
		params.add("--classpath");
		// The game classes and the device file are looked up under the stubs directory.
		params.add(new File("stubs").toURI().toString());
		params.add("--device");
		params.add("device/blackberry.xml");
		params.add("--propertiesjad");
		params.add(new File(jadPath).getAbsolutePath());
		params.add("--rms");
		params.add("memory");
		params.add(midletClass);
		// The default entry is only a fallback; --device selects the BlackBerry file.
		common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		common.initMIDlet(true);
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		// Fails at once if the emulator started no MIDlet or a different one, rather than letting
		// later reflection fail.
		if (m == null || !m.getClass().getName().equals(midletClass)) {
			throw new IllegalStateException("MIDlet " + midletClass + " did not start");
		}
		midlet = m;
		gameDisplay = Display.getDisplay(m);
	}

	/**
	 * Starts the MIDlet again in the same emulator, as a user starts it after an exit: a new class loader (so fresh
	 * static state) and the same in-memory record stores.
	 */
	public static synchronized void restart() {
		common.initMIDlet(true);
		// isDestroyed compares against this field, so it must be updated to the new MIDlet.
		midlet = MIDletBridge.getCurrentMIDlet();
		gameDisplay = Display.getDisplay(midlet);
	}

	/** The device button that delivers keyCode to the Canvas. */
	static J2SEButton button(int keyCode) {
		Enumeration e = DeviceFactory.getDevice().getButtons().elements();
		while (e.hasMoreElements()) {
			J2SEButton b = (J2SEButton) e.nextElement();
			if (b.getKeyCode() == keyCode) {
				return b;
			}
		}
		throw new IllegalArgumentException("no device button for key code " + keyCode);
	}

	static J2SEInputMethod input() {
		return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
	}

	/** Presses the key; returns once the game has run a frame with it held. */
	public static void press(int keyCode) {
		input().buttonPressed(button(keyCode), '\0');
		// Holds the key long enough to span a 60 ms game frame, then waits for a frame to run with
		// it held.
		sleep(KEY_WAIT);
		nextFrame();
	}

	/** Releases the key; returns once the game has run a frame since. */
	public static void release(int keyCode) {
		input().buttonReleased(button(keyCode), '\0');
		sleep(KEY_WAIT);
		nextFrame();
	}

	/** Returns once the game has run a whole frame after the events put before this call (or the MIDlet ended). */
	static void nextFrame() {
		if (onEventThread()) {
			// frameCount cannot change while the event thread waits here, so waiting would only
			// run into the timeout.
			throw new IllegalStateException("no frame runs while the game's event thread waits for one");
		}
		// Read between frames, so the next change means a whole frame ran after the key events
		// queued so far.
		int frame = betweenFrames(() -> (Integer) get("GameMidlet", "frameCount"));
		waitUntil(() -> isDestroyed() || (Integer) get("GameMidlet", "frameCount") != frame, 60000);
	}

	public static void tap(int keyCode) {
		press(keyCode);
		release(keyCode);
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Checks the condition after each frame of the game, on its event thread once the frame's paint is done (so never
	 * part-way through a frame or a paint); returns whether it held before timeoutMs ran out.
	 */
	public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
		return waitUntil(() -> {}, condition, timeoutMs);
	}

	/**
	 * Like waitUntil(condition, timeoutMs), with step run over and over on this thread (where it may press keys)
	 * meanwhile. What the condition throws, a failed assertion too, is thrown here.
	 */
	public static boolean waitUntil(Runnable step, BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		AtomicReference<Object> outcome = new AtomicReference<Object>();	// TRUE once the condition held, or what it threw
		Runnable check = () -> {
			try {
				// Once the condition has held it is not evaluated again. compareAndSet keeps only
				// the first outcome.
				if (outcome.get() == null && condition.getAsBoolean()) {
					outcome.set(Boolean.TRUE);
				}
			} catch (Throwable t) {
				outcome.compareAndSet(null, t);
			}
		};
		afterPaint.add(check);
		try {
			while (true) {
				step.run();
				Object o = outcome.get();
				// After the MIDlet ends nothing paints, so the condition is checked here instead.
				if (o == null && isDestroyed() && condition.getAsBoolean()) {	// no frames left: checked here
					o = Boolean.TRUE;
				}
				if (o instanceof Throwable) {
					throw rethrow((Throwable) o);
				} else if (o != null) {
					return true;
				} else if (System.currentTimeMillis() > end) {
					return false;
				}
				sleep(20);
			}
		} finally {
			// Removed even on a throw, so later paints do not run a check that nobody is waiting
			// on.
			afterPaint.remove(check);
		}
	}

	/** waitUntil while the game plays on: a pause the game made by itself after a stall is undone meanwhile. */
	public static boolean playOn(BooleanSupplier condition, long timeoutMs) {
		return waitUntil(GameHarness::unstall, condition, timeoutMs);
	}

	/**
	 * Runs task on the game's event thread between two of its frames and returns its result; what it throws, a
	 * failed assertion too, is thrown here. Runs it at once on that thread itself, and once the MIDlet has ended.
	 */
	static <T> T betweenFrames(Supplier<T> task) {
		FutureTask<T> future = new FutureTask<T>(task::get);
		// On the event thread, callSerially would wait on itself; after destroy, nothing serves
		// the queue.
		if (isDestroyed() || onEventThread()) {
			future.run();
		} else {
			gameDisplay.callSerially(future);
		}
		while (true) {
			try {
				return future.get(20, TimeUnit.MILLISECONDS);
			} catch (TimeoutException e) {
				// cancel(false) succeeds only if the task never started, so it runs here exactly
				// once. Otherwise get() still returns its result.
				if (isDestroyed() && future.cancel(false)) {	// the event thread ended with the MIDlet
					return task.get();
				}
			} catch (ExecutionException e) {
				throw rethrow(e.getCause());
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	static boolean onEventThread() {
		// The event thread is recognised only by the emulator's thread name.
		return Thread.currentThread().getName().equals(EventDispatcher.EVENT_DISPATCHER_NAME);
	}

	/** Throws t, which a condition or task threw on the event thread (an Error or a RuntimeException), here. */
	static RuntimeException rethrow(Throwable t) {
		if (t instanceof Error) {
			throw (Error) t;
		}
		// Anything that is neither an Error nor a RuntimeException fails here with a
		// ClassCastException.
		throw (RuntimeException) t;
	}

	/** A copy of the device screen (320x240) as last painted, or null before the first paint. */
	public static BufferedImage screen() {
		return betweenFrames(GameHarness::copyScreen);
	}

	static BufferedImage copyScreen() {
		J2SEMutableImage image = (J2SEMutableImage) display.getDisplayImage();
		if (image == null) {
			return null;
		}
		BufferedImage src = (BufferedImage) image.getImage();
		// A copy, so later paints do not change the returned image.
		BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
		copy.getGraphics().drawImage(src, 0, 0, null);
		return copy;
	}

	public static int[] screenPixels() {
		BufferedImage img = screen();
		if (img == null) {
			return null;
		}
		// Row-major with a stride of the image width: the pixel at (x, y) is at y * width + x.
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	/** Record recordId of the store, or null if the store or the record does not exist. */
	public static byte[] readRecord(String store, int recordId) {
		try {
			// false: a missing store is not created. The exception it throws makes the result
			// null.
			RecordStore rs = RecordStore.openRecordStore(store, false);
			try {
				return rs.getRecord(recordId);
			} finally {
				// Closes in finally so every open is balanced even when getRecord throws.
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A class of the running game. The emulator loads the MIDlet through its own class loader, so GameMidlet.class
	 * in test code is a second copy whose static fields the running game never touches; read them through this.
	 */
	public static Class gameClass(String name) throws ClassNotFoundException {
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	/** A static field of the running game, private ones too. */
	public static Object get(String className, String field) {
		try {
			Field f = gameClass(className).getDeclaredField(field);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The field called name in obj's class or a superclass, made accessible, or null if there is none. */
	static Field declaredField(Object obj, String name) {
		// getDeclaredField sees only one class, so the loop walks up the superclasses. obj must
		// not be null.
		for (Class c = obj.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		return null;
	}

	/** A field of obj (declared in its class or a superclass), or null if it has none. */
	public static Object field(Object obj, String name) {
		Field f = declaredField(obj, name);
		try {
			return f == null ? null : f.get(obj);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** Like field(obj, name), but a field obj does not have is an IllegalArgumentException instead of null. */
	public static Object requireField(Object obj, String name) {
		// Separates a missing field from a field whose value is null, which field() cannot tell
		// apart.
		if (declaredField(obj, name) == null) {
			throw new IllegalArgumentException(name);
		}
		return field(obj, name);
	}

	/** Sets a field of obj (declared in its class or a superclass). */
	public static void set(Object obj, String name, Object value) {
		Field f = declaredField(obj, name);
		if (f == null) {
			throw new IllegalArgumentException(name);
		}
		try {
			f.set(obj, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * From start-up into play on level 0, as a user gets there: the trackball click through the splashes, the sound
	 * prompt (Yes), Play and World 1, held over the title card. Returns whether scene 21 (playing) was reached.
	 */
	public static boolean playFirstLevel() {
		long end = System.currentTimeMillis() + 40000;
		// Taps through the splashes until scene 13, for at most 40 s.
		while (scene() < 13 && System.currentTimeMillis() < end) {
			tap(CLICK);
		}
		waitUntil(() -> scene() == 18, 15000);
		// Held over the title card. It is released in finally so the key is not left down after a
		// failure or timeout.
		press(CLICK);
		try {
			return playOn(() -> scene() == 21, 20000);
		} finally {
			release(CLICK);
		}
	}

	/** Moves the focus of the open menu down to the item with this text, in at most steps taps, and activates it. */
	public static void activate(String text, int steps) {
		// Stops as soon as the text is focused; the assertion below fails if steps ran out first.
		for (int i = 0; i < steps && !text.equals(focusedText()); i++) {
			tap(DOWN);
		}
		org.junit.Assert.assertEquals(text, focusedText());
		tap(CLICK);
	}

	/** Pauses with 0 (unless the game paused itself after a stall) and presses A ten times: the cheat list opens. */
	public static void openCheats() {
		if (!paused()) {
			tap(ZERO);
		}
		for (int i = 0; i < 10; i++) {
			tap(A);
		}
		org.junit.Assert.assertTrue(waitUntil(() -> menuState() == 28 && menuShown(), 1000));
		org.junit.Assert.assertEquals("HANSOLO", focusedText());
	}

	/** Whether the game is paused (GameMidlet.paused). */
	static boolean paused() {
		return (Boolean) get("GameMidlet", "paused");
	}

	/** Undoes a pause the game made by itself after a frame stall of more than 2 s (slow machines); true. */
	static boolean unstall() {
		if (paused()) {
			// ZERO toggles the pause, so it is tapped only while paused.
			tap(ZERO);
		}
		return true;
	}

	/** Picks the word from the list of cheat words; the game resumes. */
	public static void cheat(String word) {
		openCheats();
		activate(word, 10);
		org.junit.Assert.assertTrue(waitUntil(() -> !paused(), 1000));
	}

	/** The top menu screen of the running game (AudioControl's menu stack). */
	public static Object topMenu() {
		// An empty stack throws NoSuchElementException.
		return ((Vector) get("AudioControl", "stack")).lastElement();
	}

	/** The TextLabel a menu item draws its text with (TextItem and Mover: view, HealthBar and BarItem: bar), or null. */
	static Object label(Object item) {
		Object view = field(item, "view");
		return view != null ? view : field(item, "bar");
	}

	/** The texts the top menu screen is drawn from, in order: title, items, then the lines of its message box. */
	public static List<String> menuTexts() {
		Object menu = topMenu();
		List<String> texts = new ArrayList<String>();
		for (Object item : (Vector) field(menu, "items")) {
			Object label = label(item);
			if (label != null) {
				texts.addAll((Vector) field(label, "lines"));
			}
		}
		Object layout = field(menu, "owner");
		if (layout != null) {
			// rows[1] of the layout holds the message box's lines.
			texts.addAll((Vector) ((Object[]) field(layout, "rows"))[1]);
		}
		return texts;
	}

	/**
	 * The text of the focused item of the top menu, or null if the focused item has none. (Fields only: a method
	 * called often by reflection makes the JDK generate an accessor class that the emulator's class loader rejects.)
	 */
	public static String focusedText() {
		Object menu = topMenu();
		// Assumes focusIndex is within items.
		Object item = ((Vector) field(menu, "items")).elementAt(((Integer) field(menu, "focusIndex")).intValue());
		Object label = label(item);
		return label == null ? null : (String) ((Vector) field(label, "lines")).elementAt(0);
	}

	// ---- game state, read by reflection from the emulator's copy of the classes

	public static int scene() {
		return (Integer) get("GameMidlet", "scene");
	}

	/** The menu's state (AudioControl.state). */
	public static int menuState() {
		return (Integer) get("AudioControl", "state");
	}

	/** Whether a menu is up (AudioControl.flagPending). */
	public static boolean menuShown() {
		return (Boolean) get("AudioControl", "flagPending");
	}

	public static Object player() {
		return get("GameScene", "player");
	}

	public static Object world() {
		return get("GameScene", "world");
	}

	/** True once the MIDlet has called notifyDestroyed (the emulator then shows its launcher). */
	public static boolean isDestroyed() {
		// An identity test, so a restarted MIDlet is not destroyed once restart() has stored it.
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}
}
