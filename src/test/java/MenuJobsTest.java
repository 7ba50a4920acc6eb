import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start-up and main-menu jobs, walked as a user walks them: one game start, the tests run in name order
 * (j01 and j02 see the start-up, j23 ends the MIDlet; the others start and end on the main menu).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {

	@BeforeClass
	public static void startGame() {
		GameHarness.start("game.jad");
	}

	/**
	 * A size of 1 means only the main menu is open.
	 */
	static int stackSize() {
		return ((Vector) GameHarness.get("AudioControl", "stack")).size();
	}

	static int[] imageSize() {
		Image image = (Image) GameHarness.get("GameMidlet", "image");
		return new int[] {image.getWidth(), image.getHeight()};
	}

	static boolean pixelIs(int x, int y, int rgb) {
		int[] p = GameHarness.screenPixels();
		// Pixels are null before the first frame; the mask drops the alpha byte.
		return p != null && (p[y * 320 + x] & 0xFFFFFF) == rgb;
	}

	/**
	 * Released in finally so that a failed wait leaves no key held for the next tests.
	 */
	static boolean holdUntil(int key, BooleanSupplier condition) {
		GameHarness.press(key);
		try {
			return GameHarness.waitUntil(condition, 3000);
		} finally {
			GameHarness.release(key);
		}
	}

	/** Goes back to the main menu if a test before left a page open, moves its focus to this item and opens it. */
	static void openMainItem(String text) {
		// At most four Escapes, stopping once only the root menu is left.
		for (int i = 0; i < 4 && stackSize() > 1; i++) {
			GameHarness.tap(GameHarness.ESCAPE);
		}
		assertEquals(0, GameHarness.menuState());
		GameHarness.activate(text, 6);
	}

	@Test
	public void j01_splashesThenLoadingBar() {
		// P splash: P00.png (240x160, inner colour 0x1C2C5C) centred on the screen; a key skips each splash
		assertTrue(GameHarness.waitUntil(() -> GameHarness.scene() == 2 && pixelIs(160, 120, 0x1C2C5C), 3000));
		assertArrayEquals(new int[] {240, 160}, imageSize());
		GameHarness.tap(GameHarness.X);
		// L image with the loading bar, which fills to 100 % (colour 20 = 0x40C040 at its right end)
		assertTrue(GameHarness.waitUntil(() -> GameHarness.scene() == 3, 5000));
		assertArrayEquals(new int[] {160, 80}, imageSize());
		// Right end of the bar, coloured only once it is full.
		assertTrue(GameHarness.waitUntil(() -> pixelIs(193, 198, 0x40C040), 20000));
		// A splash
		assertTrue(GameHarness.waitUntil(() -> GameHarness.scene() == 4 && pixelIs(160, 120, 0x304870), 5000));
		assertArrayEquals(new int[] {240, 160}, imageSize());
		GameHarness.tap(GameHarness.X);
		assertTrue(GameHarness.waitUntil(() -> GameHarness.scene() == 5, 1000));
	}

	@Test
	public void j02_soundPromptNoIsSaved() {
		assertTrue(GameHarness.waitUntil(() -> GameHarness.scene() == 5 && GameHarness.menuShown(), 3000));
		assertEquals(5, GameHarness.menuState());
		assertEquals(Arrays.asList("Enable sound?", "Yes", "No"), GameHarness.menuTexts());
		// The prompt opens with Yes focused.
		assertEquals("Yes", GameHarness.focusedText());
		GameHarness.tap(GameHarness.DOWN);
		assertEquals("No", GameHarness.focusedText());
		GameHarness.tap(GameHarness.CLICK);
		// music, effects, vibration: sound off, vibration untouched
		assertArrayEquals(new byte[] {0, 0, 1}, GameHarness.readRecord("RECSTR1", 1));
		// then the G splash and the main menu
		assertTrue(GameHarness.waitUntil(() -> GameHarness.scene() == 6 && pixelIs(160, 120, 0x284028), 2000));
		GameHarness.tap(GameHarness.X);
		assertTrue(GameHarness.waitUntil(() -> GameHarness.scene() == 7 && GameHarness.menuShown(), 5000));
		assertEquals(0, GameHarness.menuState());
	}

	@Test
	public void j03_mainMenuNavigation() {
		assertEquals(Arrays.asList("Play", "High score", "Options", "Help", "About", "Exit"), GameHarness.menuTexts());
		assertEquals("Play", GameHarness.focusedText());
		GameHarness.tap(GameHarness.DOWN);
		assertEquals("High score", GameHarness.focusedText());
		// X moves down and E moves up, like Down and Up; focus wraps between Play and Exit.
		GameHarness.tap(GameHarness.X);
		assertEquals("Options", GameHarness.focusedText());
		GameHarness.tap(GameHarness.UP);
		assertEquals("High score", GameHarness.focusedText());
		GameHarness.tap(GameHarness.E);
		assertEquals("Play", GameHarness.focusedText());
		GameHarness.tap(GameHarness.UP);
		assertEquals("Exit", GameHarness.focusedText());
		GameHarness.tap(GameHarness.DOWN);
		assertEquals("Play", GameHarness.focusedText());
		// Escape on the root menu does nothing
		GameHarness.tap(GameHarness.ESCAPE);
		assertEquals(0, GameHarness.menuState());
		assertEquals(1, stackSize());
		assertEquals("Play", GameHarness.focusedText());
		// Down pressed, released and pressed again 20 ms later, before the next frame, is a double press, which a menu
		// step (a single-press action) does not take: the focus stays
		GameHarness.betweenFrames(() -> {
			GameHarness.input().buttonPressed(GameHarness.button(GameHarness.DOWN), '\0');
			GameHarness.input().buttonReleased(GameHarness.button(GameHarness.DOWN), '\0');
			// Queued on the display thread, so the 20 ms pass between the release and the second
			// press, before the next frame.
			GameHarness.gameDisplay.callSerially(() -> GameHarness.sleep(20));
			GameHarness.input().buttonPressed(GameHarness.button(GameHarness.DOWN), '\0');
			return null;
		});
		// Released so that Down is not left held.
		GameHarness.release(GameHarness.DOWN);
		assertEquals("Play", GameHarness.focusedText());
	}

	@Test
	public void j08_helpPagesScroll() {
		openMainItem("Help");
		assertEquals(19, GameHarness.menuState());
		assertEquals(Arrays.asList("Help", "How to play", "Controls", "Objectives", "Power-ups"), GameHarness.menuTexts());
		GameHarness.tap(GameHarness.CLICK);
		assertEquals(20, GameHarness.menuState());
		assertTrue(GameHarness.menuTexts().contains("Destroyed enemies may leave power-ups."));
		GameHarness.tap(GameHarness.ESCAPE);
		assertEquals(19, GameHarness.menuState());
		GameHarness.tap(GameHarness.DOWN);
		GameHarness.tap(GameHarness.CLICK);
		assertEquals(21, GameHarness.menuState());
		assertTrue(GameHarness.menuTexts().contains("Pause / resume"));
		// the controls text is longer than the page: holding Down scrolls it to the end, holding Up back
		Object layout = GameHarness.field(GameHarness.topMenu(), "owner");
		// maxScroll is params[9] minus params[3]; params[4] is read as the scroll position, 0 at
		// the top.
		int[] params = (int[]) ((Object[]) GameHarness.field(layout, "rows"))[0];
		int maxScroll = params[9] - params[3];
		assertTrue(maxScroll > 0);
		assertTrue(holdUntil(GameHarness.DOWN, () -> params[4] == maxScroll));
		assertEquals(21, GameHarness.menuState());
		assertTrue(holdUntil(GameHarness.UP, () -> params[4] == 0));
		// End leaves the page at once, back to the Help list.
		GameHarness.tap(GameHarness.END);
		assertEquals(19, GameHarness.menuState());
		GameHarness.tap(GameHarness.ESCAPE);
		assertEquals(0, GameHarness.menuState());
	}

	@Test
	public void j09_aboutShowsJadVersion() throws Exception {
		String version = null;
		BufferedReader jad = new BufferedReader(new FileReader("game.jad"));
		for (String line; (line = jad.readLine()) != null;) {
			if (line.startsWith("MIDlet-Version:")) {
				// 15 is the length of "MIDlet-Version:"; the last such line wins.
				version = line.substring(15).trim();
			}
		}
		jad.close();
		openMainItem("About");
		assertEquals(3, GameHarness.menuState());
		assertEquals(Arrays.asList("About", "\u00a9 2010,", "Example Games Ltd.", "Star Shooter", version), GameHarness.menuTexts());
		GameHarness.tap(GameHarness.ESCAPE);
		assertEquals(0, GameHarness.menuState());
	}

	@Test
	public void j10_highScorePageShowsAndResetsBestScore() throws Exception {
		// bestScore is a public static int, set through reflection.
		GameHarness.gameClass("GameScene").getField("bestScore").setInt(null, 4321);
		openMainItem("High score");
		assertEquals(8, GameHarness.menuState());
		assertEquals(Arrays.asList("High score", "Best score: ", "4321"), GameHarness.menuTexts());
		// Menu key: "Reset the best score?", then Send = OK rebuilds the page
		GameHarness.tap(GameHarness.MENU);
		assertEquals(12, GameHarness.menuState());
		GameHarness.tap(GameHarness.SEND);
		assertEquals(8, GameHarness.menuState());
		assertEquals(Arrays.asList("High score", "Best score: ", "0"), GameHarness.menuTexts());
		// The best score is the big-endian int at byte 16 of record 1.
		assertEquals(0, ByteBuffer.wrap(GameHarness.readRecord("RECSTR2", 1)).getInt(16));
		GameHarness.tap(GameHarness.ESCAPE);
		assertEquals(0, GameHarness.menuState());
		assertEquals(1, stackSize());
	}

	@Test
	public void j23_exitShowsEndSplashThenDestroys() {
		openMainItem("Exit");
		assertEquals(17, GameHarness.menuState());
		assertEquals(Arrays.asList("Exit", "Do you really want to exit?"), GameHarness.menuTexts());
		GameHarness.tap(GameHarness.ESCAPE);
		assertEquals(0, GameHarness.menuState());
		openMainItem("Exit");
		GameHarness.tap(GameHarness.SEND);
		assertTrue(GameHarness.waitUntil(() -> GameHarness.scene() == 8 && pixelIs(160, 120, 0x482828), 2000));
		// The MIDlet stays alive while the end splash shows; a key ends it.
		assertFalse(GameHarness.isDestroyed());
		GameHarness.tap(GameHarness.X);
		assertTrue(GameHarness.waitUntil(GameHarness::isDestroyed, 1000));
		assertEquals(9, GameHarness.scene());
	}
}
