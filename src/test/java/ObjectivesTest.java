/*
 * Plays World 1 once, from level 0 into level 1, and checks each objective's counter, outcome,
 * reward and how it is listed on the results and pause screens. The tests share one game and hand
 * their numbers on in static fields, so name order matters. From the asserts, an objective row
 * holds its type at 0, target at 2, colour at 3, state at 4 (1 running, 3 passed, 2 failed) and
 * count at 5.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J19 on one game, in order: level 0 (destroy 3 enemies for +1 life, finish without power-ups for +1 continue),
 * its results, then level 1 (destroy its 3 red ships for +1 continue, lose no life for +1 life) from its pause
 * screen to its results.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ObjectivesTest extends LevelPlay {
	/**
	 * Lives and continues as the previous step left them, the base for the next step's expected
	 * rewards.
	 */
	static int lives, continues;
	/**
	 * Set if a power-up was ever held on level 0, which decides the "without power-ups" outcome.
	 */
	static boolean powerUp;

	@BeforeClass
	public static void start() {
		startWorldOne();
	}

	@Test
	public void a_j19_killsCountUpToTheTargetThenTheObjectiveIsCompleteAndRewarded() {
		// The test reads this same array while the game runs, so its state and count change under
		// it.
		int[] kills = objectives()[0];
		assertEquals(Arrays.asList(0, 3, 1), Arrays.asList(kills[0], kills[2], kills[4]));
		Object p = GameHarness.player();
		int lives0 = i(p, "lives"), bonus = (Integer) GameHarness.get("GameScene", "bonusLives");
		assertEquals(0, (Integer) GameHarness.get("GameScene", "rewardMask") & 1);
		assertTrue(GameHarness.playOn(() -> {
			powerUp |= hasPowerUp();
			if (i(GameHarness.world(), "stageIndex") == 0 && kills[4] == 1) {
				// Scouts score 100 each, so 2 kills means a score of 200 while the objective runs.
				assertEquals("one count per kill (scouts score 100)", i(GameHarness.player(), "score") / 100, kills[5]);
			}
			return kills[4] != 1;
		}, 20000));
		assertEquals(3, kills[4]);
		assertEquals(3, kills[5]);
		assertEquals(lives0 + 1, i(p, "lives"));
		// the first reward of a level is also kept for good: a life more at every start
		assertEquals(bonus + 1, (int) (Integer) GameHarness.get("GameScene", "bonusLives"));
		assertEquals(1, (Integer) GameHarness.get("GameScene", "rewardMask") & 1);
		assertEquals(0x00FF00, (int) (Integer) GameHarness.get("GameScene", "dialogColor"));
		assertTrue(GameHarness.requireField(GameHarness.get("GameScene", "dialogBox"), "lines").toString().contains("Objective complete!"));
		lives = i(p, "lives");
		continues = i(p, "credits");
	}

	@Test
	public void b_j19_theResultsListEachObjectiveWithItsNumbersAndOutcome() {
		// Power-ups are still watched until the results appear, since one taken late still fails
		// the objective.
		assertTrue(resultsShown(() -> powerUp |= hasPowerUp(), 20000));
		int[][] o = objectives();
		Object p = GameHarness.player();
		// "finish without power-ups" is decided at the end: passed (+1 continue) unless one was taken
		assertEquals(powerUp ? 2 : 3, o[1][4]);
		assertEquals(continues + (powerUp ? 0 : 1), i(p, "credits"));
		List lines = menuLines();
		assertEquals(Arrays.asList("Objectives", "Destroy 3/3 enemies (+1 lives)", "Finish without power-ups (+1 continues)"), lines);
		// rows[2] holds one style array per line; its entry 5 is the line colour, green for passed
		// and red for failed.
		List styles = (List) ((Object[]) GameHarness.requireField(GameHarness.get("GameScene", "menuList"), "rows"))[2];
		assertEquals(0x00FF00, ((int[]) styles.get(1))[5]);
		assertEquals(powerUp ? 0xFF0000 : 0x00FF00, ((int[]) styles.get(2))[5]);
	}

	@Test
	public void c_j19_thePauseScreenListsTheObjectivesOfANonBossLevel() {
		// Closes level 0's results and cuts level 1's title card, so the pause below opens on
		// level 1.
		skipCards();
		assertEquals(1, i(GameHarness.player(), "level"));
		lives = i(GameHarness.player(), "lives");
		continues = i(GameHarness.player(), "credits");
		GameHarness.tap(GameHarness.ZERO);
		assertTrue(GameHarness.waitUntil(GameHarness::paused, 3000));
		List lines = menuLines();
		assertEquals("Objectives", lines.get(0));
		// The count depends on how far play has gone, hence the pattern.
		assertTrue(lines.toString(), ((String) lines.get(1)).matches("Destroy [0-3]/3 red ships \\(\\+1 continues\\)"));
		assertEquals("Do not lose a life (+1 lives)", lines.get(2));
		GameHarness.tap(GameHarness.ZERO);
		assertTrue(GameHarness.waitUntil(() -> !GameHarness.paused(), 3000));
	}

	@Test
	public void d_onlyRedKillsCountAndAnObjectiveNotMetFailsAtTheEnd() {
		int[] red = objectives()[0], noLoss = objectives()[1];
		assertEquals(Arrays.asList(1, 3, 2), Arrays.asList(red[0], red[2], red[3]));	// type, target, colour 2 red
		// One-element arrays, because the lambda cannot assign to captured locals.
		int[] minLives = {lives}, redAfterWave = {-1};
		assertTrue(GameHarness.playOn(() -> {
			for (Object u : pending()) {
				assertEquals("stage 0 is the red wave", i(GameHarness.world(), "stageIndex") == 0 ? 2 : 0, i(u, "variant"));
			}
			if (redAfterWave[0] < 0 && i(GameHarness.world(), "stageIndex") > 0) {
				// Freezes the red count when stage 0 ends; it must not grow afterwards.
				redAfterWave[0] = red[5];
			}
			minLives[0] = Math.min(minLives[0], i(GameHarness.player(), "lives"));
			return GameHarness.scene() == 19;
		}, 40000));
		assertEquals("kills of other colours do not count", redAfterWave[0], red[5]);
		// Three red kills pass the objective (state 3); fewer fail it (state 2).
		assertEquals(red[5] == 3 ? 3 : 2, red[4]);
		assertEquals(continues + (red[5] == 3 ? 1 : 0), i(GameHarness.player(), "credits"));
		boolean lost = minLives[0] < lives;
		assertEquals(lost ? 2 : 3, noLoss[4]);
		if (!lost) {
			assertEquals(lives + 1, i(GameHarness.player(), "lives"));
		}
	}

	static boolean hasPowerUp() {
		Object p = GameHarness.player();
		// A tier above 1, any of the three power flags or either side pod counts as a power-up.
		return i(p, "tier") > 1 || b(p, "powerA") || b(p, "powerB") || b(p, "powerC") || pod(3) || pod(4);
	}
}
