import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Shared steps for the tests that play levels (PowerUpTest, ObjectivesTest, BossTest): device key codes, the way
 * into World 1, flying the ship, and game state read from the emulator's classes by reflection (fields only).
 */
class LevelPlay {
	static final int ENTER = -8, LEFT = 2, RIGHT = 5, DOWN = 6, PAUSE = 3145728, A = 4259840;
	static final int TILE = 1024;

	/** Splashes, sound prompt, Play, World 1; holds the click through level 0's title card until play. */
	static void startWorldOne() {
		GameHarness.start("game.jad");
		long end = System.currentTimeMillis() + 40000;
		while (scene() < 13 && System.currentTimeMillis() < end) {
			GameHarness.tap(ENTER);
		}
		GameHarness.waitUntil(() -> scene() == 18, 20000);
		skipCards();
	}

	/** Closes the results and cuts the title card, so that the next level is played. */
	static void skipCards() {
		if (scene() == 19 && (Boolean) GameHarness.get("GameScene", "menuOpen")) {
			GameHarness.tap(ENTER);
			GameHarness.waitUntil(() -> scene() != 19, 5000);
		}
		if (scene() == 14 || scene() == 18) {
			GameHarness.waitUntil(() -> scene() == 18, 15000);
			GameHarness.press(ENTER);
			GameHarness.waitUntil(() -> scene() != 18, 15000);
			GameHarness.release(ENTER);
			GameHarness.waitUntil(() -> scene() == 21, 8000);
		}
	}

	/** Picks a word from the cheat list: pause with 0, A ten times, the item-th word (display order). */
	static void cheat(int item) {
		GameHarness.tap(PAUSE);
		GameHarness.waitUntil(() -> (Boolean) GameHarness.get("GameMidlet", "paused"), 3000);
		for (int i = 0; i < 10; i++) {
			GameHarness.tap(A);
		}
		GameHarness.waitUntil(() -> (Integer) GameHarness.get("AudioControl", "state") == 28, 3000);
		for (int i = 0; i < item; i++) {
			GameHarness.tap(DOWN);
		}
		GameHarness.tap(ENTER);
		GameHarness.waitUntil(() -> !(Boolean) GameHarness.get("GameMidlet", "paused") && scene() == 21, 5000);
	}

	/** One short move toward x (fixed point) when the ship is more than tolerance away. */
	static void steerTo(int x, int tolerance) {
		int dx = x - i(player(), "posX");
		if (Math.abs(dx) > tolerance) {
			int key = dx < 0 ? LEFT : RIGHT;
			GameHarness.press(key);
			GameHarness.release(key);
		}
	}

	/** Whether the player's side part of the given type is there (pick-ups 9 and 10 bring it back). */
	static boolean pod(int partType) {
		for (Object part : (Object[]) f(player(), "parts")) {
			if (i(f(part, "def"), "minLevel") == partType) {
				return b(part, "visible") && i(part, "timer") > 0;
			}
		}
		throw new AssertionError("no part of type " + partType);
	}

	/** x of a unit, with its formation group's offset. */
	static int unitX(Object u) {
		Object g = f(u, "target");
		return i(u, "posX") + (g == null ? 0 : i(g, "offsetX"));
	}

	static int scene() {
		return (Integer) GameHarness.get("GameMidlet", "scene");
	}

	static Object world() {
		return GameHarness.get("GameScene", "world");
	}

	static Object player() {
		return GameHarness.get("GameScene", "player");
	}

	static int[][] objectives() {
		return (int[][]) f(world(), "objectives");
	}

	static List pending() {
		Object w = world();
		Vector v = w == null ? null : (Vector) f(w, "pendingEvents");
		return v == null ? new ArrayList() : new ArrayList(v);
	}

	static List list(String gameSceneField) {
		return new ArrayList((Vector) GameHarness.get("GameScene", gameSceneField));
	}

	/** The lines of the in-game list (results, pause screen). */
	static List menuLines() {
		return new ArrayList((Vector) ((Object[]) f(GameHarness.get("GameScene", "menuList"), "rows"))[1]);
	}

	static int i(Object o, String name) {
		return ((Number) f(o, name)).intValue();
	}

	static boolean b(Object o, String name) {
		return (Boolean) f(o, name);
	}

	static Object f(Object o, String name) {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field.get(o);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}
}
