import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Vector;

/** Steps shared by ProgressTest and GameOverTest: the main menu, play and the game state, read by reflection. */
class ProgressSteps {

	static int gameInt(String className, String field) {
		return ((Number) GameHarness.get(className, field)).intValue();
	}

	/** A field of the player, or -1 when there is no player. */
	static int player(String field) {
		Object player = GameHarness.get("GameScene", "player");
		return player == null ? -1 : ((Number) GameHarness.field(player, field)).intValue();
	}

	/** RECSTR2 as ints: worldMask, rewards, bonus lives, bonus continues, best score, options, level, score, lives, continues. */
	static int[] progress() {
		byte[] record = GameHarness.readRecord("RECSTR2", 1);
		if (record == null) {
			return null;
		}
		// Each 4-byte big-endian group of the record becomes one int; any trailing bytes short of
		// 4 are dropped.
		int[] ints = new int[record.length / 4];
		ByteBuffer.wrap(record).asIntBuffer().get(ints);
		return ints;
	}

	/** Skips the splashes (W is no action), answers the sound prompt and waits for the main menu. */
	static void toMainMenu() {
		for (int i = 0; i < 80 && !(GameHarness.scene() == 7 && GameHarness.menuShown() && GameHarness.menuState() == 0); i++) {
			// CLICK is tapped only on scene 5, the sound prompt, and W everywhere else; at most 80
			// taps are made.
			GameHarness.tap(GameHarness.scene() == 5 ? GameHarness.CLICK : GameHarness.W);
		}
		assertEquals(0, GameHarness.menuState());
	}

	/**
	 * Plays on until the condition holds: undoes a stall pause, skips title cards, closes result lists, steers under
	 * the nearest enemy.
	 */
	static boolean playUntil(java.util.function.BooleanSupplier condition, long ms) {
		return GameHarness.waitUntil(() -> {
			GameHarness.unstall();
			// CLICK closes the title card (scene 18) and the outro's results list (scene 19 with
			// its menu open).
			if (GameHarness.scene() == 18 || GameHarness.scene() == 19 && (Boolean) GameHarness.get("GameScene", "menuOpen")) {
				GameHarness.tap(GameHarness.CLICK);
			}
			Object world = GameHarness.get("GameScene", "world"), enemy = null;
			if (GameHarness.scene() == 21 && world != null && GameHarness.field(world, "pendingEvents") != null) {
				// Iterates over a copy, since the game thread changes pendingEvents while this
				// loop runs.
				for (Object e : new ArrayList((Vector) GameHarness.field(world, "pendingEvents"))) {
					if ((Boolean) GameHarness.field(e, "active") && (enemy == null || num(e, "posY") > num(enemy, "posY"))) {
						enemy = e; // the lowest on the screen
					}
				}
			}
			if (enemy != null) {
				// with its formation's offset, under its first arm left (heading 180 mirrors the part's x)
				Object group = GameHarness.field(enemy, "target");
				int x = num(enemy, "posX") + (group == null ? 0 : num(group, "offsetX"));
				Object[] parts = (Object[]) GameHarness.field(enemy, "parts");
				for (int k = 1; k < parts.length; k++) {
					if ((Boolean) GameHarness.field(parts[k], "visible")) {
						// Part x is converted to posX units at 24 px to 1024; a part at x 24 moves
						// the aim by 1024.
						x -= num(parts[k], "x") * 1024 / 24;
						break;
					}
				}
				// Within 150 units no key is tapped, so the ship does not jitter around its
				// target.
				if (Math.abs(x - player("posX")) > 150) {
					GameHarness.tap(x > player("posX") ? GameHarness.RIGHT : GameHarness.LEFT);
				}
			}
		}, condition, ms);
	}

	static int num(Object o, String field) {
		return ((Number) GameHarness.field(o, field)).intValue();
	}
}
