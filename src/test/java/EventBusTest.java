/*
 * Drives EventBus scripts and level triggers directly: a timed wait, a wait on an event code, and
 * triggers that start a handler script. Events posted between flushes are acted on only at the
 * next flush.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class EventBusTest {
	// WAIT 180 ms; END
	private static final byte[] WAIT_180 = { 0x01, 0x00, (byte) 0xB4, 0x00 };
	// WAIT_EVENT 7; END
	private static final byte[] WAIT_7 = { 0x02, 0x07, 0x00 };

	@Before
	public void setUp() {
		EventBus.reset();
	}

	@Test
	public void stageScriptWaitsThenEnds() {
		// The 180 ms wait holds over three flushes and ends on the fourth, which also drops the
		// script from running.
		EventBus script = EventBus.startScript(WAIT_180, -1, null, true);
		for (int frame = 0; frame < 3; frame++) {
			EventBus.flush();
			assertTrue(script.isBusy());
		}
		EventBus.flush();
		assertFalse(script.isBusy());
		assertEquals(0, EventBus.running.size());

		// An empty script counts as busy until its first flush.
		EventBus empty = EventBus.startScript(new byte[0], -1, null, true);
		assertTrue(empty.isBusy());
		EventBus.flush();
		assertFalse(empty.isBusy());
	}

	@Test
	public void waitEventWakesOnlyOnItsCodeAtFlush() {
		EventBus script = EventBus.startScript(WAIT_7, -1, null, true);
		EventBus.flush();
		EventBus.post(5, null);
		EventBus.flush();
		assertTrue(script.isBusy());
		EventBus.post(7, null);
		assertTrue(script.isBusy());
		EventBus.flush();
		assertFalse(script.isBusy());
	}

	@Test
	public void triggersStartHandlersOncePerRun() throws Exception {
		// trigger: code 14, any source, a == 3, any b -> handler 0 (WAIT_EVENT 7; END)
		byte[] level = {
			1, 14, -1, -1, 0, 3, -1, -1, 0, 0,
			1, 0, 3, 0x02, 0x07, 0x00,
			42 };
		// After a count byte, each trigger is a code byte and shorts for source, a, b and handler,
		// -1 matching anything; each handler is a length short and its script. The trailing 42
		// shows both loaders stop at their own bytes.
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(level));
		EventBus.loadTriggers(dis);
		EventBus.loadHandlers(dis);
		assertEquals(42, dis.readByte());

		assertNull(EventBus.find(14, null, 4, 0, 0, 0, false));
		assertNull(EventBus.find(13, null, 3, 0, 0, 0, false));
		assertNotNull(EventBus.find(14, null, 3, 9, 0, 0, false));

		EventBus.post(14, null, 4, 0, 0, 0, false);
		EventBus.flush();
		assertEquals(0, EventBus.running.size());

		EventBus.post(14, null, 3, 0, 0, 0, false);
		// Two matching posts in one flush start only one handler run.
		EventBus.post(14, null, 3, 1, 0, 0, false);
		EventBus.flush();
		assertEquals(1, EventBus.running.size());
		EventBus handler = (EventBus) EventBus.running.elementAt(0);
		assertTrue(handler.isBusy());
		// While its handler runs the trigger is not found, and startEvent adds no second copy.
		assertNull(EventBus.find(14, null, 3, 0, 0, 0, false));
		EventBus.startEvent(0, -1, null, false);
		assertEquals(1, EventBus.running.size());

		EventBus.post(7, null);
		EventBus.flush();
		assertFalse(handler.isBusy());
		assertEquals(0, EventBus.running.size());

		EventBus found = EventBus.find(14, null, 3, 0, 0, 0, false);
		found.dispatch(null);
		// The trigger found is itself the script that dispatch puts on running.
		assertSame(found, EventBus.running.elementAt(0));
		assertTrue(found.isBusy());
	}
}
