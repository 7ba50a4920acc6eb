import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One play-through, in order: Play -> World 1, level 0 (stage 0: three scouts down the ship's column, stage 1: three
 * fighters in a line), its outro, then level 1. Each test continues where the one before left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayLevelTest extends LevelPlay {
	/**
	 * Test a fills these and test b reads them; they are static because JUnit makes a new instance
	 * for each test.
	 */
	static List firstWave, firstGroups = new ArrayList();

	@BeforeClass
	public static void start() {
		GameHarness.start("game.jad");
	}

	@Test
	public void a_j14_worldOneLoadsLevelZeroShowsItsTitleCardThenTheHudSlidesIn() {
		// Enter skips the splashes, answers the sound prompt, then picks Play and World 1 (first items)
		long end = System.currentTimeMillis() + 40000;
		// Taps until scene 13 or later; the 40 s limit stops a menu that never advances from
		// hanging the run.
		while (GameHarness.scene() < 13 && System.currentTimeMillis() < end) {
			GameHarness.tap(GameHarness.CLICK);
		}
		assertTrue("loading screen", GameHarness.waitUntil(() -> GameHarness.scene() == 14, 1000));
		// Waiting for fadeAlpha above 150 lets the title card fade in far enough for its pixels to
		// be read.
		assertTrue(GameHarness.playOn(() -> GameHarness.scene() == 18 && worldInt("fadeAlpha") > 150, 30000));
		assertEquals(0, playerInt("level"));
		assertEquals("Level 1", GameHarness.requireField(GameHarness.world(), "mapName"));
		assertEquals(2, worldInt("state"));
		int[] px = GameHarness.screenPixels();
		// The top-left corner of the title card is black; alpha is masked off, so only RGB is
		// compared.
		assertEquals(0, px[5 * 320 + 5] & 0xFFFFFF);
		boolean text = false;
		// Some pixel in rows 100-139 must have a blue channel above 100: the title text.
		for (int i = 100 * 320; i < 140 * 320; i++) {
			text |= (px[i] & 0xFF) > 100;
		}
		assertTrue("title text", text);
		assertTrue("HUD below the screen", (Integer) GameHarness.get("ScoreHud", "slideOffset") > 0);

		// holding the trackball click cuts the title card's hold; the intro then flies the ship in and starts play
		GameHarness.press(GameHarness.CLICK);
		// State 2 is the title card's hold; any other state means the intro has moved on.
		assertTrue(GameHarness.playOn(() -> worldInt("state") != 2, 30000));
		GameHarness.release(GameHarness.CLICK);
		assertTrue(GameHarness.playOn(() -> GameHarness.scene() == 21, 5000));
		// Column 5 plus 512 units, where the intro leaves the ship.
		assertEquals(5 * TILE + 512, playerInt("posX"));
		// The first wave is taken at once, before a kill can remove any of its units.
		firstWave = pending();
		for (Object unit : firstWave) {
			// target holds each unit's formation group; all three units must share one.
			firstGroups.add(GameHarness.requireField(unit, "target"));
		}
		assertTrue(GameHarness.playOn(() -> (Integer) GameHarness.get("ScoreHud", "slideOffset") == 0, 3000));
	}

	@Test
	public void b_j16_gunsFireByThemselvesEnemiesComeInFormationAndKillsScoreInTheHud() {
		// the first wave: three scouts of one formation group, in a file down the ship's column
		assertEquals(3, firstWave.size());
		for (Object unit : firstWave) {
			// In a file formation every unit has the same x.
			assertEquals(GameHarness.requireField(firstWave.get(0), "posX"), GameHarness.requireField(unit, "posX"));
		}
		assertNotNull(firstGroups.get(0));
		assertEquals(3, Collections.frequency(firstGroups, firstGroups.get(0)));
		assertTrue("shots", GameHarness.playOn(() -> playerShots() > 0, 2000));
		assertTrue("kill", GameHarness.playOn(() -> playerInt("score") >= 100, 8000));
		assertTrue("HUD count", GameHarness.playOn(() -> (Integer) GameHarness.get("ScoreHud", "displayedScore") == playerInt("score"), 10000));

		// D switches weapons among the world's (world 1 has one) and the guns go on firing
		GameHarness.tap(GameHarness.D);
		int index = ((Number) GameHarness.requireField(GameHarness.player(), "weaponIndex")).intValue();
		// The selected index must be a weapon that the world enables in weaponMask.
		assertTrue((playerInt("weaponMask") & 1 << index) != 0);
		assertTrue(GameHarness.playOn(() -> playerShots() > 0, 2000));
	}

	@Test
	public void c_playerShotsTakeTheirDamageOffTheEnemyPartTheyHit() {
		// flies under the first enemy left, so that the test does not hang on whether the guns meet one by themselves
		Object[] hit = new Object[1];
		int[] lost = new int[1], score = new int[1];	// as they stood when the hit was seen
		Runnable aim = () -> {
			GameHarness.unstall();
			// Follows the enemy that was hit once there is one; until then, the first active unit
			// of the pending wave.
			for (Object u : hit[0] != null ? Collections.singletonList(hit[0]) : pending()) {
				if ((Boolean) GameHarness.requireField(u, "active")) {
					steerTo(unitX(u), 300);
					break;
				}
			}
		};
		assertTrue(GameHarness.waitUntil(aim, () -> {
			if ((hit[0] = damagedEnemy()) != null) {
				Object part = ((Object[]) GameHarness.requireField(hit[0], "parts"))[0];
				// Damage taken is the part's max health minus its health when the hit is first
				// seen.
				lost[0] = (Integer) GameHarness.requireField(GameHarness.requireField(part, "def"), "maxHealth") - (Integer) GameHarness.requireField(part, "health");
				score[0] = playerInt("score");
			}
			return hit[0] != null;
		}, 10000));
		assertTrue(lost[0] > 0 && lost[0] % 10 == 0);	// shot damage 10
		assertTrue(GameHarness.waitUntil(aim, () -> !(Boolean) GameHarness.requireField(hit[0], "active"), 5000));
		assertTrue(playerInt("score") > score[0]);
		// Effect type 5 is the explosion left by a kill; it lives for 400 ms, so 1 s is enough to
		// catch it.
		assertTrue("explosion", GameHarness.playOn(() -> {
			boolean explosion = false;
			for (Object e : list("entities")) {
				explosion |= e.getClass().getName().equals("Effect") && (Integer) GameHarness.requireField(e, "type") == 5;
			}
			return explosion;
		}, 1000));
	}

	@Test
	public void d_aStageEndsOnlyOnceAllItsEnemiesAreGone() {
		// Waits for a wave with units, so that the stage checked below has enemies to lose.
		assertTrue(GameHarness.playOn(() -> GameHarness.scene() == 21 && !pending().isEmpty(), 10000));
		int stage = worldInt("stageIndex");
		List units = pending();
		assertTrue(GameHarness.playOn(() -> {
			// The stage is over when the outro (scene 19) begins or the stage index changes.
			boolean over = GameHarness.scene() == 19 || worldInt("stageIndex") != stage;
			boolean gone = true;
			for (Object u : units) {
				gone &= !(Boolean) GameHarness.requireField(u, "active");
			}
			// The assert is inside the condition, so a stage that ends too early fails on the
			// frame where it happens.
			assertTrue("stage ended while its enemies were alive", gone || !over);
			return over;
		}, 15000));
	}

	@Test
	public void e_j20_afterTheLastStageTheOutroShowsResultsThenLevelOneLoads() {
		Object world = GameHarness.world();
		// Scene 19 with its menu open is the outro's results list.
		assertTrue(GameHarness.playOn(() -> GameHarness.scene() == 19 && (Boolean) GameHarness.get("GameScene", "menuOpen"), 15000));
		// Level 0 has two stages, so its last stage has index 1.
		assertEquals(1, worldInt("stageIndex"));
		int score = playerInt("score");
		GameHarness.tap(GameHarness.CLICK);
		assertTrue(GameHarness.playOn(() -> GameHarness.scene() == 18, 5000));
		assertEquals(1, playerInt("level"));
		assertNotSame(world, GameHarness.world());
		assertEquals("Level 2", GameHarness.requireField(GameHarness.world(), "mapName"));
		// The score carries over into the next level.
		assertEquals(score, playerInt("score"));
	}

	@Test
	public void f_j15_shipMovesWithTheArrowsBanksAndStaysOnTheMap() {
		// Holding CLICK skips level 1's title card, as in test a.
		GameHarness.press(GameHarness.CLICK);
		assertTrue(GameHarness.playOn(() -> GameHarness.scene() == 21, 30000));
		GameHarness.release(GameHarness.CLICK);
		int x = playerInt("posX");
		GameHarness.press(GameHarness.LEFT);
		// While moving left, the ship banks with a negative angle.
		assertTrue(GameHarness.waitUntil(() -> playerInt("posX") < x && playerInt("angle") < 0, 1000));
		GameHarness.release(GameHarness.LEFT);
		assertTrue("levels out", GameHarness.waitUntil(() -> playerInt("angle") == 0, 1000));

		// The right edge of the map; the ship has to stop exactly there.
		int right = worldInt("mapWidth") * TILE;
		GameHarness.press(GameHarness.RIGHT);
		assertTrue(GameHarness.waitUntil(() -> playerInt("angle") > 0 && playerInt("posX") == right, 4000));
		// The key is held 300 ms longer, and the ship must not move past the edge.
		GameHarness.sleep(300);
		assertEquals(right, playerInt("posX"));
		GameHarness.release(GameHarness.RIGHT);

		int bottom = (worldInt("mapHeight") - 1) * TILE - 512;	// above the HUD bar
		GameHarness.press(GameHarness.DOWN);
		assertTrue(GameHarness.waitUntil(() -> playerInt("posY") == bottom, 3000));
		GameHarness.release(GameHarness.DOWN);
		int top = worldInt("mapHeight") * TILE - 5 * TILE;	// the middle of the 240-px screen
		GameHarness.press(GameHarness.UP);
		assertTrue(GameHarness.waitUntil(() -> playerInt("posY") == top, 3000));
		GameHarness.release(GameHarness.UP);
	}

	// ---- game state, read by reflection from the emulator's copy of the classes

	static int worldInt(String name) {
		return ((Number) GameHarness.requireField(GameHarness.world(), name)).intValue();
	}

	static int playerInt(String name) {
		return ((Number) GameHarness.requireField(GameHarness.player(), name)).intValue();
	}

	/**
	 * Counts the player's shots; only visible ones are counted.
	 */
	static int playerShots() {
		int n = 0;
		for (Object e : list("itemEntities")) {
			n += GameHarness.requireField(e, "owner") == GameHarness.player() && (Boolean) GameHarness.requireField(e, "visible") ? 1 : 0;
		}
		return n;
	}

	/** An enemy still flying with hit points off its body part. */
	static Object damagedEnemy() {
		for (Object u : list("enemyEntities")) {
			Object part = ((Object[]) GameHarness.requireField(u, "parts"))[0];
			// The player is skipped in case it appears in enemyEntities; only part 0, the body, is
			// checked.
			if (u != GameHarness.player() && (Boolean) GameHarness.requireField(u, "active") && (Integer) GameHarness.requireField(part, "health") < (Integer) GameHarness.requireField(GameHarness.requireField(part, "def"), "maxHealth")) {
				return u;
			}
		}
		return null;
	}
}
