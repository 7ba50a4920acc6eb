import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Game over and the end of the game, one flow in name order: all worlds unlocked by a cheat from the main menu,
 * World 5 lost three times (continue, continue, final game over), then won through levels 12-14 with no damage.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverTest extends ProgressSteps {

	@BeforeClass
	public static void startGame() {
		GameHarness.start("game.jad");
	}

	static int level;

	/** Plays on with no lives left, flying up into the enemies, until the game-over menu shows; returns its texts. */
	static Object gameOver() throws Exception {
		// Scene 21 is level play; the ship must be flying before lives are zeroed.
		assertTrue(playUntil(() -> GameHarness.scene() == 21, 20000));
		// With no lives left the next lost life ends the game; holding Up flies the ship into the
		// enemies so that it comes sooner.
		GameHarness.set(GameHarness.player(), "lives", 0);
		GameHarness.press(GameHarness.UP);
		assertTrue(playUntil(() -> GameHarness.scene() == 17, 60000));
		GameHarness.release(GameHarness.UP);
		// Kept for assertReplay, which expects the replay to start on this same level.
		level = player("level");
		Object dialog = GameHarness.get("GameScene", "dialogBox");
		assertEquals(Arrays.asList("GAME OVER"), GameHarness.field(dialog, "lines"));
		assertTrue(GameHarness.waitUntil(GameHarness::menuShown, 15000));
		return GameHarness.menuTexts();
	}

	/** The same level, score 0, lives refilled, one continue fewer; the record holds the same. */
	static void assertReplay(int continues) {
		assertTrue(GameHarness.waitUntil(() -> GameHarness.scene() == 18, 10000));
		// Lives refill to 4 plus the bonusLives kept from objective rewards.
		int lives = 4 + gameInt("GameScene", "bonusLives");
		int[] state = {level, 0, lives, continues};
		assertArrayEquals(state, new int[] {player("level"), player("score"), player("lives"), player("credits")});
		// Progress entries 6 to 9 hold level, score, lives and continues, in the same order as the
		// player's fields.
		assertArrayEquals(state, Arrays.copyOfRange(progress(), 6, 10));
		// Bit 4 of entry 5 is set while a saved game exists.
		assertEquals(4, progress()[5] & 4);
	}

	/** The count is drawn in yellow over icon 92, the 16x16 square at 152,103: part of the square is yellow, not all. */
	static boolean countSeen() {
		int yellow = 0;
		BufferedImage screen = GameHarness.screen();
		for (int y = 103; y < 119; y++) {
			for (int x = 152; x < 168; x++) {
				yellow += (screen.getRGB(x, y) & 0xFFFFFF) == 0xFFE000 ? 1 : 0;
			}
		}
		// No yellow means the count is not drawn yet; all 256 pixels yellow would be a fill, not
		// digits.
		return yellow > 0 && yellow < 256;
	}

	@Test
	public void a_j11_cheatInTheMainMenuUnlocksEveryWorld() {
		toMainMenu();
		GameHarness.cheat("SKYWALKER");
		assertEquals(0, GameHarness.menuState());
		assertEquals(30, progress()[0]);
		GameHarness.activate("Play", 10);
		assertEquals(Arrays.asList("Campaign", "World 1", "World 2", "World 3", "World 4", "World 5", "New game"), GameHarness.menuTexts());
	}

	@Test
	public void b_j21_continuesReplayTheLevelUntilNoneAreLeft() throws Exception {
		GameHarness.activate("World 5", 10);
		// Each pass spends one continue, so the last game over offers none.
		int continues = 2 + gameInt("GameScene", "bonusCredits");
		for (; continues > 0; continues--) {
			assertEquals(Arrays.asList("Continue?", "Use a continue and replay", "this level?", continues + " x"), gameOver());
			assertTrue(GameHarness.waitUntil(GameOverTest::countSeen, 2000));
			GameHarness.tap(GameHarness.SEND);
			assertReplay(continues - 1);
		}
		assertEquals(Arrays.asList("GAME OVER"), gameOver());
		assertEquals(10, GameHarness.menuState());
		GameHarness.tap(GameHarness.SEND);
		assertTrue(GameHarness.waitUntil(() -> GameHarness.scene() == 7 && GameHarness.menuState() == 0, 2000));
		assertEquals(0, progress()[5] & 4); // no saved game left
	}

	@Test
	public void c_j22_beatingLevelFourteenEndsTheGameAndKeepsTheProgress() {
		GameHarness.activate("Play", 10);
		assertFalse(GameHarness.menuTexts().contains("Continue"));
		GameHarness.activate("World 5", 10);
		assertTrue(GameHarness.waitUntil(() -> GameHarness.scene() == 18, 10000));
		GameHarness.cheat("VADER");
		// One-element arrays so the lambda can write them; maxima are kept because the level reads
		// -1 once the game has ended.
		int[] score = new int[1], level = new int[1];
		assertTrue(playUntil(() -> {
			score[0] = Math.max(score[0], player("score"));
			level[0] = Math.max(level[0], player("level"));
			return GameHarness.scene() == 7;
		}, 150000));
		assertEquals(14, level[0]);
		assertTrue(GameHarness.waitUntil(() -> GameHarness.menuShown() && GameHarness.menuState() == 0, 2000));
		assertEquals(-1, player("level"));
		int[] progress = progress();
		assertEquals(30, progress[0]);
		assertEquals(score[0], progress[4]);
		assertEquals(0, progress[5] & 4);
		GameHarness.activate("High score", 10);
		// The best score is the third text of the High score page.
		assertEquals("" + score[0], GameHarness.menuTexts().get(2));
	}
}
