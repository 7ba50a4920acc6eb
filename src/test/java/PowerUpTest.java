import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J17 in World 1 (drop rate 30 %): the ship flies under the first pick-up that drops and takes it; the pick-up gives
 * its effect, the guns then fire that power's own shots, and the level's "no power-up" objective fails.
 */
public class PowerUpTest extends LevelPlay {

	@BeforeClass
	public static void start() {
		startWorldOne();
		GameHarness.cheat("VADER");	// no damage, so that no lost life resets the guns while the test watches them
		assertTrue((Boolean) GameHarness.get("GameScene", "noDamage"));
	}

	@Test
	public void j17_flyingIntoADroppedPickUpGivesItsEffect() {
		long end = System.currentTimeMillis() + 120000;
		while (System.currentTimeMillis() < end) {
			skipCards();
			List drops = list("npcEntities");
			if (drops.isEmpty()) {
				GameHarness.sleep(100);
				continue;
			}
			Object drop = drops.get(0);
			int type = i(drop, "type");
			Object p = GameHarness.player();
			int tier = i(p, "tier");
			// The three power flags and the two pods as they stood before the pick-up.
			boolean[] before = {b(p, "powerA"), b(p, "powerB"), b(p, "powerC"), pod(3), pod(4)};
			int[][] objectives = objectives();
			// the level may end (results, next level) with the drop still falling: then it is gone from the list
			GameHarness.waitUntil(() -> {
				skipCards();
				steerTo(i(drop, "posX"), 300);
			}, () -> !b(drop, "visible") || !list("npcEntities").contains(drop), end - System.currentTimeMillis());
			boolean[] after = {b(p, "powerA"), b(p, "powerB"), b(p, "powerC"), pod(3), pod(4)};
			// No change, or a new player object, means the drop was missed.
			if (GameHarness.player() != p || i(p, "tier") == tier && java.util.Arrays.equals(before, after)) {
				continue;	// missed it; wait for the next one
			}
			// the pick-up's own effect, and nothing else
			int[] changed = {14, 12, 13, 9, 10};
			for (int k = 0; k < 5; k++) {
				assertEquals("pick-up " + type + " changes flag " + k, changed[k] == type, before[k] != after[k]);
			}
			// Only type 11 raises the tier, by exactly one.
			assertEquals(type == 11 ? tier + 1 : tier, i(p, "tier"));
			for (int[] o : objectives) {
				// Objective type 5 is the no-power-up objective; after a pick-up its state must be
				// 2.
				if (o[0] == 5) {
					assertEquals("no-power-up objective failed", 2, o[4]);
				}
			}
			// Shot effect types fired after each power: A 21, B 16-18, C 19. Pods and tier have no
			// shot check.
			int[] shots = type == 14 ? new int[] {21} : type == 12 ? new int[] {16, 17, 18} : type == 13 ? new int[] {19} : null;
			if (shots != null) {
				for (int shot : shots) {
					assertTrue("shot " + shot, GameHarness.waitUntil(() -> playerShot(shot) != null, 3000));
				}
			}
			return;
		}
		throw new AssertionError("no pick-up collected");
	}

	static Object playerShot(int type) {
		for (Object e : list("itemEntities")) {
			if (GameHarness.requireField(e, "owner") == GameHarness.player() && i(e, "type") == type) {
				return e;
			}
		}
		return null;
	}
}
