import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Progress, one flow in name order: a first game from World 1 through the boss level 2 (invulnerable by a cheat),
 * the program ended by the phone during level 3, a new start that reads the progress back (worlds, best score,
 * saved game), the overwrite prompt, Continue, and New game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest extends ProgressSteps {
	/**
	 * The progress record as saved during level 3; tests d and e compare against it.
	 */
	static int[] saved;

	@BeforeClass
	public static void startGame() {
		GameHarness.start("game.jad");
	}

	@Test
	public void a_j04_firstStartListsWorldOneOnlyWhichStartsLevelZero() {
		toMainMenu();
		// No RECSTR2 record exists before the first game.
		assertNull(progress());
		GameHarness.activate("Play", 10);
		assertEquals(Arrays.asList("Campaign", "World 1"), GameHarness.menuTexts());
		GameHarness.activate("World 1", 10);
		assertTrue(GameHarness.waitUntil(() -> GameHarness.scene() == 18, 10000));
		assertEquals(0, player("level"));
	}

	@Test
	public void b_j11_cheatWhilePausedVaderStopsDamage() {
		GameHarness.openCheats();
		GameHarness.tap(GameHarness.ESCAPE); // no way back to the menus behind the game: a word must be picked
		assertEquals(Arrays.asList("HANSOLO", "R2D2", "YODA", "DEATHSTAR", "VADER", "SKYWALKER", "C3PO", "OBIWAN"), GameHarness.menuTexts());
		int tier = player("tier");
		GameHarness.activate("DEATHSTAR", 10); // no field of the game is left for it: not accepted
		assertTrue(GameHarness.waitUntil(() -> !GameHarness.paused(), 1000));
		// blinkFrames stays 0 for a word that is not accepted and becomes 10 for one that is.
		assertEquals(0, gameInt("GameScene", "blinkFrames"));
		assertEquals(tier, player("tier"));
		GameHarness.cheat("VADER");
		assertEquals(10, gameInt("GameScene", "blinkFrames"));
		assertTrue((Boolean) GameHarness.get("GameScene", "noDamage"));
	}

	@Test
	public void c_j04_beatingBossLevelTwoUnlocksWorldTwoAndSavesTheGameAtEachLevelStart() {
		int[] lives = {player("lives")};
		assertTrue(playUntil(() -> {
			// Rewards may raise the lives, but under the cheat they must never drop.
			assertTrue("no hit costs a life", player("lives") >= lives[0]);
			lives[0] = player("lives");
			return player("level") == 3;
		}, 150000));
		// Index 6 is the saved level; the save may follow the level start by a moment.
		assertTrue(GameHarness.waitUntil(() -> progress()[6] == 3, 1000));
		assertEquals(2, gameInt("GameScene", "worldMask"));
		saved = progress();
		int score = player("score");
		assertTrue(score > 0);
		// In a first game the best score equals the current score.
		assertArrayEquals(new int[] {2, score, 4, 3, score, lives[0], player("credits")}, new int[] {saved[0], saved[4], saved[5], saved[6], saved[7], saved[8], saved[9]});
	}

	@Test
	public void d_j05_j10_afterARestartTheProgressIsReadBackAndContinueResumesTheSavedLevel() throws Exception {
		// the phone ends the program during level 3
		MIDletBridge.getMIDletAccess(GameHarness.midlet).destroyApp(true);
		// restart needs the old MIDlet to be fully destroyed first.
		assertTrue(GameHarness.waitUntil(GameHarness::isDestroyed, 2000));
		GameHarness.restart();
		toMainMenu();
		GameHarness.activate("High score", 10);
		assertEquals(Arrays.asList("High score", "Best score: ", "" + saved[4]), GameHarness.menuTexts());
		GameHarness.tap(GameHarness.ESCAPE);
		GameHarness.activate("Play", 10);
		assertEquals(Arrays.asList("Campaign", "Continue", "World 1", "World 2", "New game"), GameHarness.menuTexts());
		// a new game would overwrite the saved one: the game asks; Cancel keeps it
		GameHarness.activate("World 2", 10);
		assertEquals(Arrays.asList("This overwrites your saved game. Continue?"), GameHarness.menuTexts());
		GameHarness.tap(GameHarness.ESCAPE);
		// State 26 is the Campaign list again, and the cancelled prompt has left the record
		// unchanged.
		assertEquals(26, GameHarness.menuState());
		assertArrayEquals(saved, progress());
		GameHarness.activate("Continue", 10);
		assertTrue(GameHarness.waitUntil(() -> GameHarness.scene() == 18, 10000));
		// Continue restores the level, score, lives and continues from the record.
		assertArrayEquals(new int[] {3, saved[7], saved[8], saved[9]}, new int[] {player("level"), player("score"), player("lives"), player("credits")});
	}

	@Test
	public void e_j06_newGameZeroesTheProgressAndStartsLevelZero() {
		GameHarness.unstall();
		GameHarness.tap(GameHarness.ESCAPE);
		GameHarness.activate("Main menu", 10);
		// SEND confirms the quit prompt.
		GameHarness.tap(GameHarness.SEND);
		assertTrue(GameHarness.waitUntil(() -> GameHarness.scene() == 7 && GameHarness.menuState() == 0, 2000));
		GameHarness.activate("Play", 10);
		// Unlike in test d, the list has no Continue item here.
		assertEquals(Arrays.asList("Campaign", "World 1", "World 2", "New game"), GameHarness.menuTexts());
		GameHarness.activate("New game", 10);
		assertEquals(13, GameHarness.menuState());
		GameHarness.tap(GameHarness.SEND);
		assertTrue(GameHarness.waitUntil(() -> GameHarness.scene() == 18, 10000));
		assertEquals(0, player("level"));
		// New game zeroes the first six ints except the best score, which it keeps.
		assertArrayEquals(new int[] {0, 0, 0, 0, saved[4], 0}, Arrays.copyOf(progress(), 6));
	}
}
