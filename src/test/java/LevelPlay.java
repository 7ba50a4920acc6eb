import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

/**
 * Shared steps for the tests that play levels (PlayLevelTest, PowerUpTest, ObjectivesTest, BossTest): the way into
 * World 1, flying the ship, and game state read from the emulator's classes by reflection (fields only).
 */
class LevelPlay {
	/**
	 * One tile is 24 px, which is 1024 in fixed point.
	 */
	static final int TILE = 1024;

	/** Splashes, sound prompt, Play, World 1; holds the click through level 0's title card until play. */
	static void startWorldOne() {
		GameHarness.start("game.jad");
		GameHarness.playFirstLevel();
	}

	/** Undoes a stall pause, closes the results and cuts the title card, so that the next level is played. */
	static void skipCards() {
		GameHarness.unstall();
		// menuOpen is checked as well, because the list opens and fills within one frame.
		if (GameHarness.scene() == 19 && (Boolean) GameHarness.get("GameScene", "menuOpen")) {
			GameHarness.tap(GameHarness.CLICK);
			GameHarness.waitUntil(() -> GameHarness.scene() != 19, 5000);
		}
		// Scene 14 leads to the title card 18; the click is held until the card goes, then play
		// (21) is awaited.
		if (GameHarness.scene() == 14 || GameHarness.scene() == 18) {
			GameHarness.waitUntil(() -> GameHarness.scene() == 18, 15000);
			GameHarness.press(GameHarness.CLICK);
			GameHarness.playOn(() -> GameHarness.scene() != 18, 15000);
			GameHarness.release(GameHarness.CLICK);
			GameHarness.playOn(() -> GameHarness.scene() == 21, 8000);
		}
	}

	/** One short move toward x (fixed point) when the ship is more than tolerance away. */
	static void steerTo(int x, int tolerance) {
		int dx = x - i(GameHarness.player(), "posX");
		// Tolerance is in fixed point, like x.
		if (Math.abs(dx) > tolerance) {
			int key = dx < 0 ? GameHarness.LEFT : GameHarness.RIGHT;
			GameHarness.press(key);
			GameHarness.release(key);
		}
	}

	/** Whether the player's side part of the given type is there (pick-ups 9 and 10 bring it back). */
	static boolean pod(int partType) {
		for (Object part : (Object[]) GameHarness.requireField(GameHarness.player(), "parts")) {
			// Parts are matched by their def's kind, not by their place in the array.
			if (i(GameHarness.requireField(part, "def"), "kind") == partType) {
				return b(part, "visible") && i(part, "health") > 0;
			}
		}
		throw new AssertionError("no part of type " + partType);
	}

	/** x of a unit, with its formation group's offset. */
	static int unitX(Object u) {
		Object g = GameHarness.requireField(u, "target");
		// target is null for a unit outside a formation group.
		return i(u, "posX") + (g == null ? 0 : i(g, "offsetX"));
	}

	static int[][] objectives() {
		return (int[][]) GameHarness.requireField(GameHarness.world(), "objectives");
	}

	static List pending() {
		Object w = GameHarness.world();
		Vector v = w == null ? null : (Vector) GameHarness.requireField(w, "pendingEvents");
		// A copy, and an empty list when there is no world.
		return v == null ? new ArrayList() : new ArrayList(v);
	}

	static List list(String gameSceneField) {
		return new ArrayList((Vector) GameHarness.get("GameScene", gameSceneField));
	}

	/** Whether the results are up; the game opens the list and fills it in one frame, so wait a few frames more. */
	static boolean resultsShown(BooleanSupplier meanwhile, long timeoutMs) {
		// meanwhile is called on every poll for its side effects only; "&& false" keeps it out of
		// the result.
		boolean shown = GameHarness.playOn(() -> meanwhile.getAsBoolean() && false || GameHarness.scene() == 19 && (Boolean) GameHarness.get("GameScene", "menuOpen"), timeoutMs);
		GameHarness.sleep(300);
		return shown;
	}

	/** The lines of the in-game list (results, pause screen). */
	static List menuLines() {
		// rows[1] holds the line texts; rows[2] holds their styles.
		return new ArrayList((Vector) ((Object[]) GameHarness.requireField(GameHarness.get("GameScene", "menuList"), "rows"))[1]);
	}

	static int i(Object o, String name) {
		return ((Number) GameHarness.requireField(o, name)).intValue();
	}

	static boolean b(Object o, String name) {
		return (Boolean) GameHarness.requireField(o, name);
	}
}
