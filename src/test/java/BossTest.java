import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The first boss level, in order: World 1 with the VADER cheat (no damage) through levels 0 and 1, then level 2:
 * boss 19 comes down and patrols, its arms shield its body and are shot off one by one,
 * and beating it ends the level and unlocks World 2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest extends LevelPlay {
	static Object boss;
	/**
	 * Static because JUnit makes a new instance for each test; the tests share state and run in
	 * name order.
	 */
	static Set states = new HashSet();

	@BeforeClass
	public static void start() {
		startWorldOne();
		GameHarness.cheat("VADER");
	}

	@Test
	public void a_levelTwoIsTheBossLevelWithBossNineteenAlone() {
		assertTrue(GameHarness.waitUntil(() -> {
			skipCards();
			List units = pending();
			// Keeps the ship under the first pending unit so levels 0 and 1 get played through
			// while waiting for level 2.
			if (GameHarness.scene() == 21 && !units.isEmpty()) {
				steerTo(unitX(units.get(0)), 600);
			}
		}, () -> i(GameHarness.player(), "level") == 2 && GameHarness.scene() == 21, 90000));
		assertTrue(GameHarness.waitUntil(() -> !pending().isEmpty(), 5000));
		List units = pending();
		assertEquals(1, units.size());
		boss = units.get(0);
		assertEquals(19, i(boss, "type"));
		Object group = GameHarness.requireField(boss, "target");
		assertEquals(4, i(group, "baseState"));
		assertNotNull(GameHarness.requireField(group, "stateTable"));
		assertEquals(5, ((Object[]) GameHarness.requireField(boss, "parts")).length);
	}

	@Test
	public void b_theArmsShieldTheBodyUntilTheyAreShotOff() {
		Object[] parts = (Object[]) GameHarness.requireField(boss, "parts");
		int body = i(parts[0], "health");
		// fight returns true, and the method reference is used here as the Runnable step.
		assertTrue("arms shot off", GameHarness.waitUntil(BossTest::fight, () -> {
			boolean armsLeft = false;
			for (int k = 1; k < 5; k++) {
				armsLeft |= b(parts[k], "visible");
			}
			if (armsLeft) {
				// A failure here is thrown back out of waitUntil, so a hit on the body while an
				// arm is left fails the test.
				assertEquals("body shielded", body, i(parts[0], "health"));
			}
			return !armsLeft;
		}, 60000));
		for (int k = 1; k < 5; k++) {
			assertEquals(0, i(parts[k], "health"));
		}
		assertTrue(b(boss, "active"));
		// Once the arms are gone, the body's health must fall.
		assertTrue(GameHarness.waitUntil(BossTest::fight, () -> i(parts[0], "health") < body, 10000));
	}

	@Test
	public void c_beatingTheBossEndsTheLevelAndUnlocksWorldTwo() {
		// Bit 1 (value 2) of worldMask is World 2, clear before the boss is beaten.
		assertEquals(0, (Integer) GameHarness.get("GameScene", "worldMask") & 2);
		assertTrue(GameHarness.waitUntil(BossTest::fight, () -> !b(boss, "active"), 40000));
		assertTrue(resultsShown(() -> true, 10000));
		assertEquals(2, (Integer) GameHarness.get("GameScene", "worldMask") & 2);
		int[] kill = objectives()[0];
		assertEquals(3, kill[4]);
		// State 4 is the group's baseState, checked in the first test.
		assertTrue("the group moved the boss through its own states", states.contains(4) && (states.contains(15) || states.contains(17)));
		assertFalse(menuLines().toString().contains("{"));
	}

	/** Undoes a stall pause, keeps the ship under the boss's first arm left, else its body; records its group's states. */
	static boolean fight() {
		GameHarness.unstall();
		Object group = GameHarness.requireField(boss, "target");
		if (group != null) {
			states.add(i(group, "state"));
		}
		int x = unitX(boss);
		Object[] parts = (Object[]) GameHarness.requireField(boss, "parts");
		for (int k = 1; k < parts.length; k++) {
			if (b(parts[k], "visible")) {
				x -= i(parts[k], "x") * TILE / 24;	// heading 180 mirrors the part's x
				break;
			}
		}
		if (b(boss, "active")) {
			steerTo(x, 250);
		}
		// The value is not read; fight is also passed where a step is expected.
		return true;
	}
}
