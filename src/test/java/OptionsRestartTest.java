import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Options (sound and vibration toggles; Send/Menu = OK saves, Escape = Cancel reverts) and the settings surviving an
 * exit and a new start of the MIDlet in the same emulator, with the same record stores. The tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsRestartTest {
	/** Checkbox frame 91: cell 0 (on) is filled with 0x40C040, cell 1 (off) is an empty box, black inside. */
	static final int ON = 0x40C040, OFF = 0;

	@BeforeClass
	public static void startGame() {
		GameHarness.start("game.jad");
	}

	static byte[] settings() {
		return (byte[]) GameHarness.get("GameMidlet", "settings");
	}

	/** W belongs to no action: it only skips the splashes. */
	static void skipSplashesUntil(int scene) {
		// Up to 60 taps, stopping once the scene shows its menu.
		for (int i = 0; i < 60 && !(GameHarness.scene() == scene && GameHarness.menuShown()); i++) {
			GameHarness.tap(GameHarness.W);
		}
		assertEquals(scene, GameHarness.scene());
	}

	/** Centre colour of the checkbox of Options row n (0 Sound, 1 Vibration), read from the screen. */
	static int checkbox(int n) {
		Object row = ((Vector) GameHarness.field(GameHarness.topMenu(), "items")).elementAt(2 + n);
		Object rect = GameHarness.field(row, "owner");
		// The checkbox centre is 8 px into the row, halfway down.
		int x = ((Integer) GameHarness.field(rect, "x")).intValue() + 8;
		int y = ((Integer) GameHarness.field(rect, "y")).intValue() + ((Integer) GameHarness.field(rect, "height")).intValue() / 2;
		return GameHarness.screenPixels()[y * 320 + x] & 0xFFFFFF;
	}

	static void assertCheckboxes(int sound, int vibration) {
		// Waits because the screen only changes on a later frame.
		assertTrue(GameHarness.waitUntil(() -> checkbox(0) == sound && checkbox(1) == vibration, 1000));
	}

	/** Moves the focus of the main menu to the item with this text and opens it. */
	static void openMainItem(String text) {
		assertEquals(0, GameHarness.menuState());
		GameHarness.activate(text, 6);
	}

	static void openOptions() {
		openMainItem("Options");
		assertEquals(2, GameHarness.menuState());
		assertEquals(Arrays.asList("Options", "Sound", "Vibration"), GameHarness.menuTexts());
	}

	@Test
	public void j07a_okSavesCancelReverts() {
		skipSplashesUntil(5);
		GameHarness.tap(GameHarness.CLICK); // "Enable sound?" Yes
		skipSplashesUntil(7);
		// Bytes are music, effects, vibration; Yes turns on only the effects.
		assertArrayEquals(new byte[] {0, 1, 1}, GameHarness.readRecord("RECSTR1", 1));
		openOptions();
		assertCheckboxes(ON, ON);
		// Toggles Sound, moves down, toggles Vibration; the settings change in memory at once, the
		// record only on OK.
		GameHarness.tap(GameHarness.CLICK);
		GameHarness.tap(GameHarness.DOWN);
		GameHarness.tap(GameHarness.CLICK);
		assertArrayEquals(new byte[] {0, 0, 0}, settings());
		assertCheckboxes(OFF, OFF);
		// Cancel: both toggles come back from the record store
		GameHarness.tap(GameHarness.ESCAPE);
		assertEquals(0, GameHarness.menuState());
		// Cancel reloads both toggles from RECSTR1.
		assertArrayEquals(new byte[] {0, 1, 1}, settings());
		assertArrayEquals(new byte[] {0, 1, 1}, GameHarness.readRecord("RECSTR1", 1));
		openOptions();
		assertCheckboxes(ON, ON);
		// OK saves
		GameHarness.tap(GameHarness.CLICK);
		GameHarness.tap(GameHarness.DOWN);
		GameHarness.tap(GameHarness.CLICK);
		GameHarness.tap(GameHarness.SEND);
		assertEquals(0, GameHarness.menuState());
		assertArrayEquals(new byte[] {0, 0, 0}, GameHarness.readRecord("RECSTR1", 1));
	}

	/** Exit from the main menu, through the E splash. */
	static void exit() {
		openMainItem("Exit");
		GameHarness.tap(GameHarness.SEND);
		assertTrue(GameHarness.waitUntil(() -> GameHarness.scene() == 8, 1000));
		GameHarness.tap(GameHarness.W);
		assertTrue(GameHarness.waitUntil(GameHarness::isDestroyed, 1000));
	}

	@Test
	public void j07b_settingsSurviveRestart() {
		exit();
		// The restart keeps the same record stores.
		GameHarness.restart();
		skipSplashesUntil(5);
		// read back from RECSTR1 at start-up
		assertArrayEquals(new byte[] {0, 0, 0}, settings());
		// "Yes" turns the effects on again (the game's rule), vibration stays off
		GameHarness.tap(GameHarness.CLICK);
		assertArrayEquals(new byte[] {0, 1, 0}, GameHarness.readRecord("RECSTR1", 1));
		skipSplashesUntil(7);
		openOptions();
		assertCheckboxes(ON, OFF);
	}

	@Test
	public void j07c_unreadableSettingsRecordStartsWithAllOff() throws Exception {
		// j07b ends on the Options page; Escape returns to the main menu first.
		GameHarness.tap(GameHarness.ESCAPE);
		exit();
		// the settings store is there, but its record reads as nothing
		RecordStore store = RecordStore.openRecordStore("RECSTR1", false);
		// Record 1 is kept but emptied, so it reads as zero bytes.
		store.setRecord(1, new byte[0], 0, 0);
		store.closeRecordStore();
		GameHarness.restart();
		skipSplashesUntil(5);
		assertArrayEquals(new byte[] {0, 0, 0}, settings());
	}
}
