import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J18, taking hits and losing lives, on one game in order: level 0 with the ship's guns switched off, so that the
 * enemies and their shots reach it. Parts: 0 body (30 HP), 1 thrust (no HP), 2 and 3 the side pods (10 HP, hidden
 * until picked up). The rule tests move enemy shots onto the ship (field writes) to hit it when they need to.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HitsTest {
	/**
	 * Indexes screenPixels, whose rows are 320 pixels wide.
	 */
	static final int HUD_LIVES_X = 272, HUD_LIVES_Y = 234;	// middle of the HUD's life digit (frames 90, 83)

	@BeforeClass
	public static void start() {
		GameHarness.start("game.jad");
		assertTrue(GameHarness.playFirstLevel());
		// Without guns the ship cannot destroy the enemies before they and their shots reach it.
		GameHarness.set(GameHarness.player(), "fireMask", (short) 0);	// no guns
	}

	@Test
	public void a_j18_hitsDrainTheShipThenALifeIsLostTheScreenShakesAndTheShipFliesInBlinking() {
		// While cooldown runs the ship takes no damage (see the next test), so the drain only
		// starts at 0.
		assertTrue(play(() -> cooldown() == 0, 6000));	// the intro's blink is over
		int lives = lives(), y = playerInt("posY"), hud = hudLives();
		// The shake is seen as cameraX leaving this resting value.
		int centre = (Integer) GameHarness.get("GameScene", "cameraMinX");
		boolean[] shook = new boolean[1];
		assertTrue("a life lost", play(() -> {
			int hp = hp(0);
			// Only checked for the current life; a lost life rebuilds the parts.
			if (lives() == lives) {
				// Body HP steps 30, 20, 10, 0 and never goes below zero.
				assertTrue("HP off in steps of the shot and contact damage (10)", hp % 10 == 0 && hp >= 0);
			}
			shook[0] |= shaking(centre);
			return lives() < lives;
		}, 20000));
		play(() -> shook[0] |= shaking(centre), 600);	// the part may break in the frame that costs the life
		assertEquals(lives - 1, lives());
		assertEquals("parts rebuilt", 30, hp(0));
		// A fresh respawn starts a long blink, above 2000.
		assertTrue("respawn blink", cooldown() > 2000);
		assertTrue("flies in from below", playerInt("posY") > y);
		// posY grows downward, so the ship comes up from below to its old height.
		assertTrue(play(() -> playerInt("posY") == y, 3000));
		assertTrue(cooldown() > 0);
		assertTrue("HUD life digit", play(() -> hudLives() != hud, 1000));
		assertTrue("screen shake", shook[0]);
	}

	@Test
	public void b_theRespawnBlinkBlocksDamageAndDamageComesBackAfterIt() {
		int lives = lives();
		boolean[] tried = new boolean[1];
		play(() -> {
			tried[0] |= shootShip() > 0;
			assertEquals("hurt while blinking", 30, hp(0));
			// Stops with about 200 left so that no moved shot lands after the blink within this
			// wait.
			return cooldown() < 200;
		}, 5000);
		assertTrue("enemy shots moved onto the blinking ship", tried[0]);
		// At least, not equal: an objective's reward may add a life meanwhile.
		assertTrue("no life lost", lives() >= lives);	// (an objective's reward may add one)
		assertTrue("hurt after the blink", play(() -> {
			shootShip();
			return hp(0) < 30 || lives() < lives;
		}, 60000));
	}

	@Test
	public void c_thePodsTakeTheHitsFirstAndALifeIsLostOnlyWhenAllPartsAreGone() {
		Object[] parts;
		int[] lives = new int[1];
		// Parts arrays are compared by identity; a new level means a new array and another try.
		do {	// again if a level ends meanwhile (a new level builds new parts)
			assertTrue(play(() -> GameHarness.scene() == 21 && cooldown() == 0 && hp(0) > 0, 20000));
			parts = parts();
			lives[0] = lives();
			for (int i = 2; i < 4; i++) {	// as pick-ups 9 and 10 restore them
				GameHarness.set(parts[i], "visible", true);
				GameHarness.set(parts[i], "health", 10);
			}
			Object[] own = parts;
			int body = hp(0);
			assertTrue("pods shot off", play(() -> {
				shootShip();
				boolean pods = (Boolean) GameHarness.field(own[2], "visible") || (Boolean) GameHarness.field(own[3], "visible");
				// The rules hold only while the pods picked up above are still the player's parts.
				if (pods && parts() == own) {
					assertEquals("body hit while a pod stood", body, hp(0));
					assertTrue("life lost while a pod stood", lives() >= lives[0]);
				}
				return !pods || parts() != own;
			}, 15000));
		} while (parts() != parts);
		assertTrue("no life lost for the pods", lives() >= lives[0]);
		assertTrue("then the body", play(() -> {
			shootShip();
			// A rewarded life raises the mark, so only a real loss ends the wait.
			lives[0] = Math.max(lives[0], lives());
			return lives() < lives[0];
		}, 60000));
	}

	// ---- helpers

	/** The camera stands off the map centre while the shake timer runs. */
	static boolean shaking(int centre) {
		// Both are needed: the timer alone may run while the camera is back at centre.
		return (Integer) GameHarness.get("GameScene", "shakeTimer") > 0 && (Integer) GameHarness.get("GameScene", "cameraX") != centre;
	}

	/** Waits for the condition while the game plays on: a results screen is passed with Enter, a stall pause undone. */
	static boolean play(BooleanSupplier condition, long ms) {
		return GameHarness.waitUntil(() -> {
			GameHarness.unstall();
			// Scene 19 is the results and 18 the title card; a click passes both.
			if (GameHarness.scene() == 19 || GameHarness.scene() == 18) {
				GameHarness.tap(GameHarness.CLICK);
			}
		}, condition, ms);
	}

	/** Moves every visible enemy shot onto the ship; returns how many. */
	static int shootShip() {
		Object player = GameHarness.player();
		// Shots are only moved during level play, scene 21.
		if (GameHarness.scene() != 21) {
			return 0;
		}
		int n = 0;
		// Copied so that the game's own changes to the Vector do not disturb the loop.
		List shots = new ArrayList((Vector) GameHarness.get("GameScene", "itemEntities"));
		for (Object shot : shots) {
			Object owner = GameHarness.field(shot, "owner");
			// An owner that is set and is not the player marks an enemy shot; the ship's own shots
			// and spent shots are skipped.
			if (owner != null && owner != player && (Boolean) GameHarness.field(shot, "visible") && (Boolean) GameHarness.field(shot, "active")) {
				GameHarness.set(shot, "posX", GameHarness.field(player, "posX"));
				GameHarness.set(shot, "posY", GameHarness.field(player, "posY"));
				n++;
			}
		}
		return n;
	}

	static int playerInt(String name) {
		return ((Number) GameHarness.field(GameHarness.player(), name)).intValue();
	}

	static int lives() {
		return playerInt("lives");
	}

	static int cooldown() {
		return playerInt("cooldown");
	}

	static Object[] parts() {
		return (Object[]) GameHarness.field(GameHarness.player(), "parts");
	}

	static int hp(int part) {
		return (Integer) GameHarness.field(parts()[part], "health");
	}

	static int hudLives() {
		return GameHarness.screenPixels()[HUD_LIVES_Y * 320 + HUD_LIVES_X];
	}
}
