/*
 * Runs one game session on level 0 through GameHarness. The game is started once in start(), and
 * the tests run in name order, each continuing from the state the previous one left. Frozen play
 * is detected by reading the world's tick before and after a 300 ms sleep, and resumed play by
 * waiting for that tick to grow. The helpers read game fields by reflection and count screen
 * pixels that differ from a sampled background colour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J12 (pause) and J13 (the in-game menu) on level 0, one game, in order: pause and resume, then the menu's Resume,
 * Restart level, Options, Help and Main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseMenuTest {

	@BeforeClass
	public static void start() {
		GameHarness.start("game.jad");
		assertTrue(GameHarness.playFirstLevel());
	}

	@Test
	public void a_j12_zeroPausesWithTheObjectivesAndHaltedSoundsThenResumes() {
		// Undoes any stall pause first, so the 0 tap toggles the player's pause from running play.
		GameHarness.unstall();
		GameHarness.tap(GameHarness.ZERO);
		assertTrue(GameHarness.paused());
		assertTrue("sounds halted", (Boolean) GameHarness.get("GameMidlet", "soundsHalted"));
		assertTrue("objectives list", (Boolean) GameHarness.get("GameScene", "menuOpen"));
		// Element 1 of the menu list's rows array is a Vector whose first element is the list
		// heading.
		assertEquals("Objectives", ((Vector) ((Object[]) GameHarness.field(GameHarness.get("GameScene", "menuList"), "rows"))[1]).elementAt(0));
		int tick = tick();
		GameHarness.sleep(300);
		assertEquals("frozen", tick, tick());
		// "Paused" at the top, the objectives box below it, "Press 0" at the bottom, on the pause background
		int[] px = GameHarness.screenPixels();
		// Samples the screen centre, x 160 and y 120 in a 320-wide buffer, so the index is 120 *
		// 320 + 160 = 38560.
		int background = px[120 * 320 + 160];
		// More than 20 off-background pixels in rows 10 to 31 means something is drawn in that
		// band.
		assertTrue("Paused", differing(px, background, 10, 32) > 20);
		assertTrue("objectives box", differing(px, background, 40, 80) > 20);
		assertTrue("Press 0", differing(px, background, 190, 225) > 20);

		// the list scrolls one step per frame while paused, as in play
		GameHarness.press(GameHarness.DOWN);
		// Read while Down is still held, because the speed is only set during the press.
		int speed = (Integer) GameHarness.get("GameScene", "menuScrollSpeed");
		GameHarness.release(GameHarness.DOWN);
		assertTrue("scroll speed " + speed, speed > 0 && speed <= 5);

		GameHarness.tap(GameHarness.ZERO);
		assertFalse(GameHarness.paused());
		assertFalse("sounds resumed", (Boolean) GameHarness.get("GameMidlet", "soundsHalted"));
		// Passes only once the tick moves beyond the value frozen during the pause.
		assertTrue(GameHarness.waitUntil(() -> tick() > tick, 1000));
	}

	@Test
	public void b_j13_escapeOpensTheInGameMenuOverTheFrozenGameAndResumeClosesIt() {
		GameHarness.unstall();
		GameHarness.tap(GameHarness.ESCAPE);
		assertTrue(GameHarness.menuShown());
		// State 4 is the in-game menu, the state openMenuItem also requires.
		assertEquals(4, GameHarness.menuState());
		assertEquals(Arrays.asList("Resume", "Restart level", "Options", "Help", "Main menu"), GameHarness.menuTexts());
		int tick = tick();
		GameHarness.sleep(300);
		assertEquals("frozen", tick, tick());
		GameHarness.tap(GameHarness.ESCAPE);	// the right soft key resumes
		assertFalse(GameHarness.menuShown());
		assertTrue(GameHarness.waitUntil(() -> tick() > tick, 1000));
		GameHarness.tap(GameHarness.ESCAPE);
		assertEquals("Resume", GameHarness.focusedText());
		GameHarness.tap(GameHarness.CLICK);
		assertFalse(GameHarness.menuShown());
		assertTrue(GameHarness.waitUntil(() -> tick() > tick, 1000));
	}

	@Test
	public void c_j13_restartLevelAsksThenReloadsTheSameLevelWithTheScoreReset() {
		// A score above 0 is needed first, so that the reset to 0 after the restart can be
		// observed.
		assertTrue("a kill scores", GameHarness.playOn(() -> score() > 0, 15000));
		// Kept so that assertNotSame can show the restart built a new world.
		Object world = GameHarness.get("GameScene", "world");
		openMenuItem("Restart level");
		assertEquals(16, GameHarness.menuState());
		GameHarness.tap(GameHarness.ESCAPE);	// cancel: back to the menu, the level goes on afterwards
		assertEquals(4, GameHarness.menuState());
		assertTrue(score() > 0);
		GameHarness.tap(GameHarness.CLICK);
		assertEquals(16, GameHarness.menuState());
		GameHarness.tap(GameHarness.SEND);
		// Either scene is accepted, since loading may already be over when the check first runs.
		assertTrue(GameHarness.waitUntil(() -> GameHarness.scene() == 14 || GameHarness.scene() == 18, 3000));
		assertFalse(GameHarness.menuShown());
		assertEquals(0, score());
		assertEquals(0, ((Number) GameHarness.field(GameHarness.player(), "level")).intValue());
		assertTrue(GameHarness.waitUntil(() -> GameHarness.scene() == 18, 10000));
		assertNotSame(world, GameHarness.get("GameScene", "world"));
		assertEquals("Level 1", GameHarness.field(GameHarness.get("GameScene", "world"), "mapName"));
		// Holding the click cuts the title card short; it is released once play (scene 21) starts.
		GameHarness.press(GameHarness.CLICK);
		assertTrue(GameHarness.playOn(() -> GameHarness.scene() == 21, 20000));
		GameHarness.release(GameHarness.CLICK);
		assertEquals(0, (int) (Integer) GameHarness.get("ScoreHud", "displayedScore"));
	}

	@Test
	public void d_j13_optionsAndHelpOpenFromTheMenuAndGoBackToIt() {
		openMenuItem("Options");
		assertEquals(2, GameHarness.menuState());
		assertEquals("Options", GameHarness.menuTexts().get(0));
		GameHarness.tap(GameHarness.ESCAPE);
		assertEquals(4, GameHarness.menuState());
		// The items run Resume, Restart level, Options, Help and Main menu, and focus stays on
		// Options after Back, so one Down reaches Help.
		GameHarness.tap(GameHarness.DOWN);
		assertEquals("Help", GameHarness.focusedText());
		GameHarness.tap(GameHarness.CLICK);
		assertEquals(19, GameHarness.menuState());
		GameHarness.tap(GameHarness.ESCAPE);
		assertEquals(4, GameHarness.menuState());
		assertTrue(GameHarness.menuShown());
		// Scene 21 still holds, so the level stays open underneath the menu.
		assertEquals(21, GameHarness.scene());
	}

	@Test
	public void e_j13_mainMenuAsksThenLeavesTheLevel() {
		openMenuItem("Main menu");
		assertEquals(18, GameHarness.menuState());
		GameHarness.tap(GameHarness.ESCAPE);
		assertEquals(4, GameHarness.menuState());
		GameHarness.tap(GameHarness.CLICK);
		GameHarness.tap(GameHarness.SEND);
		assertTrue(GameHarness.waitUntil(() -> GameHarness.scene() == 7, 2000));
		assertEquals(0, GameHarness.menuState());
		assertTrue(GameHarness.menuShown());
		assertEquals(null, GameHarness.get("GameScene", "world"));
		assertEquals("Play", GameHarness.focusedText());
	}

	// ---- helpers

	/** Opens the in-game menu if it is not open and activates the item with this text. */
	static void openMenuItem(String text) {
		// Escape is tapped only when the menu is hidden, because in an open menu it resumes the
		// game instead.
		if (!GameHarness.menuShown()) {
			GameHarness.unstall();
			GameHarness.tap(GameHarness.ESCAPE);
		}
		assertEquals(4, GameHarness.menuState());
		GameHarness.activate(text, 5);
	}

	static int differing(int[] px, int background, int top, int bottom) {
		int n = 0;
		// Scans from row top up to, but not including, row bottom; for 10 and 32 that is 22 rows,
		// or 7040 pixels.
		for (int i = top * 320; i < bottom * 320; i++) {
			n += px[i] != background ? 1 : 0;
		}
		return n;
	}

	static int score() {
		return ((Number) GameHarness.field(GameHarness.player(), "score")).intValue();
	}

	static int tick() {
		return ((Number) GameHarness.field(GameHarness.get("GameScene", "world"), "tick")).intValue();
	}
}
