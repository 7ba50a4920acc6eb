/*
 * Starts the game and expects the settings record RECSTR1, record 1, to appear within 10 s and
 * hold 3 bytes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartupTest {

	@Test
	public void startupWritesSettingsRecord() {
		GameHarness.start("game.jad");
		assertTrue(GameHarness.waitUntil(() -> GameHarness.readRecord("RECSTR1", 1) != null, 10000));
		assertEquals(3, GameHarness.readRecord("RECSTR1", 1).length);
	}
}
