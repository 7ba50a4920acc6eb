/**
 * Keeps 20 input slots and a fixed table of rows that watch them, and routes each update to pause,
 * audio, paused-mode or gameplay handling. setSlotUse maps an input id to a slot and records a
 * press, a repeat within 100 ms or a queued release. updateStates folds each row's slots into a
 * row state, turns presses into held and applies queued releases. isUnlocked reads a row state
 * through the row's flag bits. All state is static and shared by every caller.
 */
public final class Achievements {
	// Each row: [0] flag bits, [1] state bits, [2..] slot indices
	private static byte[][] tables = new byte[][] { { 2, 0, 0, 7 }, { 2, 0, 3, 13 }, { 2, 0, 1, 9 },
		{ 2, 0, 2, 11 }, { 2, 0, 4, 10 }, { 1, 0, 18, 10, 4 }, { 2, 0, 0, 7 }, { 2, 0, 3, 13 }, { 1, 0, 9 }, { 1, 0, 11 },
		{ 1, 0, 16 }, { 6, 0, 0, 7 }, { 6, 0, 3, 13 }, { 6, 0, 1, 9 }, { 6, 0, 2, 11 }, { 2, 0, 4, 10 }, { 1, 0, 17 }, { 1, 0, 18 },
		{ 1, 0, 0, 7 }, { 1, 0, 3, 13 }, { 1, 0, 1, 9 }, { 1, 0, 2, 11 }, { 1, 0, 4, 10 }, { 1, 0, 17 }, { 1, 0, 18 }, { 1, 0, 5 } };
	private static int tableCount = tables.length;
	
	/**
	 * Row states are 0 none, 1 pressed, 2 repeated and 3 held. Slot states are 1 idle, 2 pressed,
	 * 3 repeated and 4 held.
	 */
	private static byte[] states = new byte[tableCount];
	private static byte[] slotState = new byte[20];
	/**
	 * Releases wait here until updateStates has evaluated the rows, so a press and release between
	 * two updates is still seen.
	 */
	private static byte[] slotPending = new byte[20];
	private static long[] slotTime = new long[20];
	
	public static void setSlotUse(final int slotTypeId, final boolean used) {
		int slotIndex = -1;
		// Ids not listed leave slotIndex at -1, so the call does nothing.
		switch (slotTypeId) {
		case -8:
			slotIndex = 4;
			break;

		case 1:
			slotIndex = 0;
			break;

		case 2:
			slotIndex = 1;
			break;

		case 5:
			slotIndex = 2;
			break;

		case 6:
			slotIndex = 3;
			break;

		case 1114112:
			slotIndex = 18;
			break;

		case 1179648:
			slotIndex = 17;
			break;

		case 1769472:
			slotIndex = 17;
			break;

		case 3145728:
			slotIndex = 5;
			break;

		case 4259840:
			slotIndex = 16;
			break;

		case 4390912:
			slotIndex = 14;
			break;

		case 4456448:
			slotIndex = 10;
			break;

		case 4521984:
			slotIndex = 7;
			break;

		case 4587520:
			slotIndex = 11;
			break;

		case 5308416:
			slotIndex = 15;
			break;

		case 5373952:
			slotIndex = 8;
			break;

		case 5439488:
			slotIndex = 9;
			break;

		case 5701632:
			slotIndex = 6;
			break;

		case 5767168:
			slotIndex = 13;
			break;

		case 5898240:
			slotIndex = 12;
			break;

		case 268566528:
			slotIndex = 18;
			break;
		}
		if (used) {
			if ((slotIndex >= 0)
					&& (GameScene.pendingLoad == null)) {
				if (GameMidlet.splashTimer > 0) {
					GameMidlet.startTime = 0L;
					GameMidlet.splashTimer = 0;
					return;
				}
				final long t = System.currentTimeMillis();
				// Example: a press at 1000 ms sets slotTime to 1100; another press at 1050 gives
				// -50, so the slot becomes 3, a repeat.
				if (t - slotTime[slotIndex] <= 0L) {
					slotState[slotIndex] = 3;
				} else {
					slotState[slotIndex] = 2;
					slotTime[slotIndex] = t + 100L;
				}
				slotPending[slotIndex] = 0;
			}
		} else if (slotIndex >= 0) {
			slotPending[slotIndex] = 1;
		}
	}
	
	// Reset slot states
	public static void resetSlots() {

		for (int i = 0; i < 20; i++) {
			slotState[i] = 1;
			slotPending[i] = 0;
		}
	}
	
	/**
	 * Flag 1 rows report only a fresh press (state 1). Bit 4 or 8 adds a repeat and bit 2 adds
	 * held, so row 11, with flags 6, is true for states 1, 2 and 3.
	 */
	public static boolean isUnlocked(final int tableIndex) {
		boolean unlocked = false;
		if (tableIndex >= 0) {
			final byte[] table = tables[tableIndex];
			if (states[tableIndex] == 1) {
				unlocked = true;
			} else if (states[tableIndex] == 2) {
				unlocked = (table[0] & 4) == 4;
				if (!unlocked) {
					unlocked = (table[0] & 8) == 8;
				}
			}
			if (!unlocked && (states[tableIndex] == 3)) {
				unlocked = (table[0] & 2) == 2;
			}
		}
		return unlocked;
	}

	static void updateStates() {
		for (int i = 0; i < tableCount; i++) {
			final byte[] table = tables[i];
			boolean failure = false;
			boolean done = false;
			boolean success = false;
			boolean invalid = false;
			final long now = System.currentTimeMillis();
			for (int slotIndex = 2; slotIndex < table.length; slotIndex++) {
				final byte slot = table[slotIndex];
				// With flag bit 8, a slot still inside its repeat window that is not itself a
				// repeat sets bit 1 of [1], clears every outcome except a repeat, and stops the
				// scan. After the window, that bit yields state 1 if nothing else happened.
				if ((table[0] & 8) == 8) {
					if (now - slotTime[table[slotIndex]] < 0L) {
						if (slotState[slot] != 3) {
							table[1] |= 0x1;
							invalid = false;
							done = false;
							failure = false;
							break;
						}
					} else if ((table[1] & 0x1) == 1) {
						invalid = true;
					}
				}
				if (slotState[slot] == 3) {
					// Zeroing the window makes the next press of this slot a fresh one rather than
					// another repeat.
					slotTime[table[slotIndex]] = 0L;
					success = true;
				} else if (slotState[slot] == 2) {
					done = true;
				} else if (slotState[slot] == 4) {
					failure = true;
				}
			}
			if (success) {
				states[i] = 2;
				table[1] = 0;
			} else if (done) {
				states[i] = 1;
			} else if (failure) {
				states[i] = 3;
			} else if (invalid) {
				states[i] = 1;
				table[1] = 0;
			} else if ((table[1] & 0x1) == 0) {
				states[i] = 0;
			}
		}
		// A press shows as 2 or 3 for one update only before becoming held.
		for (int slotIndex = 0; slotIndex < 20; slotIndex++) {
			if ((slotState[slotIndex] == 2)
					|| (slotState[slotIndex] == 3)) {
				slotState[slotIndex] = 4;
			}
			if ((slotPending[slotIndex] == 1)
					|| (slotPending[slotIndex] == 5)) {
				slotState[slotIndex] = 1;
				slotPending[slotIndex] = 0;
			}
		}
		// Row 25 watches slot 5 with flag 1, so each fresh press of that slot flips between
		// pausing and resuming.
		if (isUnlocked(25)) {
			if (GameMidlet.paused) {
				GameMidlet.resumeGame();
			} else {
				GameMidlet.instance.pauseApp();
			}
		}
		if (AudioControl.isPending()) {
			AudioControl.handleInput();
		} else if (GameMidlet.paused) {
			// While paused, a fresh press of slot 16 (row 10) resets every held slot and adds one
			// to cheatKeyCount for each. At 10 it pushes 28 through AudioControl.pushState and
			// toggles paused. Otherwise, with the menu open, navigateMenu runs once, on slot 0's
			// pass.
			for (int slotIndex = 0; slotIndex < 20; slotIndex++) {
				if (isUnlocked(10)) {
					if (slotState[slotIndex] == 4) {
						slotState[slotIndex] = 1;
						slotPending[slotIndex] = 0;
						++GameScene.cheatKeyCount;
					}
					if (GameScene.cheatKeyCount >= 10) {
						GameScene.cheatKeyCount = 0;
						AudioControl.pushState(28);
						AudioControl.setPending();
						GameMidlet.paused = !GameMidlet.paused;
					}
				} else if (GameScene.menuOpen && slotIndex == 0) {
					GameScene.navigateMenu();
				}
			}
		} else {
			GameScene.handleKeys();
		}
	}
	
	/**
	 * Reset all achievement states to 0.
	 */
	static void clearStates() {

		for (int i = 0, e = states.length; i < e; i++) {
			states[i] = 0;
		}
	}
}
