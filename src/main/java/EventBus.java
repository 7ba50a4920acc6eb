import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/*
 * Level-script engine: trigger table, handler table, running scripts and the event queue.
 *
 * Byte formats (big-endian; s8/s16 signed, u8 unsigned, text = s8 bank + s16 index).
 * Read from the level stream right after the placed units (Unit.loadInto):
 *
 *   triggers:  u8 n; n x { u8 code; s16 entity; s16 a; s16 b; s16 handler }   (9 bytes each)
 *              entity: -1 any source, else index into world.entities (MapUnits, then Units, file order)
 *              a, b:   -1 any value, else must equal the event's a / b
 *              code 6 (player moved) matches only when the tile changed ((a,b) != (c,d)).
 *   handlers:  u8 n; n x { s16 len; u8[len] script }     (handler id = index in this table)
 *   A level with no triggers and no handlers is two zero bytes. Stage scripts use the same
 *   script bytes (MapLevel reads them after the handlers).
 *
 * Events (code: source, a, b, c, d): 1 title card done / unit died (dying unit, unit type; deaths
 * only through find) - 2 map revealed - 3 bars timer done - 4 bars gone - 5 camera arrived -
 * 6 player moved (player, tile x, y, old tile x, y) - 7 menu closed - 8 object touched (MapUnit) -
 * 10 HUD slid - 11 score counted / life lost - 13 one-second clock - 14 object destroyed
 * (MapUnit, template) - 15 timer second (-, timer id, ms) - 104 path end (the sprite).
 *
 * Script: opcodes of one byte followed by fixed operands; running past the end = END.
 * "entity": -1 self (the event source or the dispatched unit), -2 the player, >=0 world.entities.
 *   00 END                                             script done, isBusy() turns false
 *   01 WAIT          s16 ms                            resume after ms (60 ms per frame)
 *   02 WAIT_EVENT    u8 code                           resume when code is posted
 *   10 GROUP_NEW                                       new formation group g of the stage
 *   11 SPAWN         u8 type, u8 count                 count units of type, added to g and the stage
 *   12 GROUP_ARRANGE s8 column, s8 row, u8 formation   g.arrange (1 file, 2 line, 3 grid, 4 staggered, 5 wedge)
 *   13 GROUP_START   u8 state                          g.setState (first state = base state)
 *   14 GROUP_SPEED   s16 lo, s16 hi                    g.setRange (before GROUP_START)
 *   15 GROUP_FIREMASK s16 mask                         g.setFireMask (weapon enable bits)
 *   16 GROUP_PARAMS  s8 nextState, s16 overrideChance, s16 encounterChance, u8 retreat
 *   17 GROUP_TABLE   u8 n, n x 6 s16                  g.stateTable: chance/2000, max player distance (tiles),
 *                                                      state, speed (-1 keep), fire mask, hold ms (-1 stay)
 *   19 GROUP_TINT    s8 tint                           setVariant(tint) on every unit of g (-1 random each)
 *   18 GROUP_STATE   u8 index, u8 state                group index of the stage (if alive) setState
 *   20 LEVEL_STATE   u8 state, s16 endTimer            world.endTimer = endTimer (0 unless state 4/5);
 *                                                      state 2 title card -> 1, 3 reveal -> 2,
 *                                                      4 (endTimer < 0) -> 3, 5 (endTimer > 0) -> 4
 *   21 BEGIN_PLAY                                      world.checkRestart(), end of an intro
 *   22 END_LEVEL     u8 ok                             world.endLevel(ok != 0), runs the outro
 *   23 ADVANCE                                         MapLevel.advanceLevel(), end of an outro
 *   24 SHOW_RESULTS                                    world.showResults(), closing it posts 7
 *   25 STAGE_DELAY   s16 ms                            pause before the next stage once this one is clear
 *   26 TIMER         u8 id, u8 reset                   start timer id (posts 15 each second), reset != 0 zeroes it
 *   30 DIALOG        text, u8 mode, s16 ms             text box (bank < 0 hides it; ms <= 0 stays)
 *   31 MESSAGE       text                              one-line menu, closing it posts 7
 *   32 HUD           s8 dir                            ScoreHud slide in (1) / out (-1), posts 10
 *   33 CAMERA        s16 entity, u8 snap               camera target, posts 5 on arrival unless snap
 *   34 SHAKE                                           shake the screen
 *   35 SOUND         u8 id                             play sound id
 *   36 SCENE         u8 scene                          GameMidlet.setScene (22 freeze, 21 play)
 *   40 OBJ_SET       s16 entity, u8 key, s16 value     setAttribute(key, value)
 *   41 OBJ_ACTIVATE  s16 entity                        activate() (a Unit also starts its handler)
 *   42 OBJ_MOVE      s16 entity, s16 x, s16 y          moveTo the centre of tile x, y, posts 104
 *   43 OBJ_FIRE      s16 entity, u8 weapon             setFlag(weapon, true)
 *   44 OBJ_RESET     s16 entity                        onReset() (back to the placed position)
 *   51 PROGRESS      u8 slot, s16 value                world.setProgress(slot, value)
 *
 * flush() runs once per frame: it delivers the queued events (wakes WAIT_EVENT, starts the handler
 * of every matching trigger) and then steps every running script. A handler still running is not
 * started again.
 */
public final class EventBus {
	/**
	 * These start empty so that flush, find and runningOf work before any level is loaded.
	 */
	private static int[][] triggers = new int[0][];
	private static byte[][] handlers = new byte[0][];
	private static Vector queue = new Vector();
	static Vector running = new Vector();

	/**
	 * The identity of this array is what runningOf compares: two scripts on the same handler array
	 * count as the same script.
	 */
	private final byte[] code;
	private int pc;
	private int waitMs;
	/**
	 * -1 means not waiting for an event. Event codes read by WAIT_EVENT are u8, so 0..255.
	 */
	private int waitCode = -1;
	private boolean ended;
	private Sprite self;
	private FormationGroup group;

	private EventBus(byte[] code) {
		this.code = code;
	}

	public static void reset() {
		triggers = new int[0][];
		handlers = new byte[0][];
		queue = new Vector();
		running = new Vector();
	}

	public static void loadTriggers(DataInputStream dis) throws IOException {
		// Each row is code, entity, a, b, handler, which are indices 0..4 as matches() and flush()
		// read them.
		triggers = new int[dis.readUnsignedByte()][5];
		for (int i = 0; i < triggers.length; i++) {
			triggers[i][0] = dis.readUnsignedByte();
			for (int j = 1; j < 5; j++) {
				triggers[i][j] = dis.readShort();
			}
		}
	}

	public static void loadHandlers(DataInputStream dis) throws IOException {
		handlers = new byte[dis.readUnsignedByte()][];
		for (int i = 0; i < handlers.length; i++) {
			handlers[i] = new byte[dis.readShort()];
			dis.readFully(handlers[i]);
		}
	}

	/**
	 * Starts a script; it runs from the next flush().
	 * @param entity self object (see "entity"), -1 = the cause's source
	 * @param again false returns the running instance of the same script instead of a second one
	 */
	public static EventBus startScript(byte[] code, int entity, MapEvent cause, boolean again) {
		EventBus script;
		// An instance that is already running is returned unchanged; its self is not replaced.
		if (!again && (script = runningOf(code)) != null) {
			return script;
		}
		script = new EventBus(code);
		// With entity -1 and no cause, self is null.
		script.self = entity == -1 ? (cause != null ? cause.src : null) : script.entity(entity);
		running.addElement(script);
		return script;
	}

	public static void startEvent(int handlerId, int entity, MapEvent cause, boolean again) {
		startScript(handlers[handlerId], entity, cause, again);
	}

	public static void post(int code, Sprite src) {
		post(code, src, 0, 0, 0, 0, false);
	}

	public static void post(int code, Sprite src, int a, int b, int c, int d, boolean flag) {
		queue.addElement(new MapEvent(code, src, a, b, c, d, flag));
	}

	/** Returns a new instance of the first matching trigger's handler that is not running, or null. */
	public static EventBus find(int code, Sprite src, int a, int b, int c, int d, boolean flag) {
		MapEvent e = new MapEvent(code, src, a, b, c, d, flag);
		for (int i = 0; i < triggers.length; i++) {
			byte[] h;
			// The new instance is not added to running here; dispatch() adds it.
			if (matches(triggers[i], e) && runningOf(h = handlers[triggers[i][4]]) == null) {
				return new EventBus(h);
			}
		}
		return null;
	}

	/** Runs this handler now, up to its first wait, with s as self. */
	public final void dispatch(Sprite s) {
		// It is added before run(), so runningOf sees this script while it executes and a second
		// start of it returns this instance.
		self = s;
		running.addElement(this);
		run();
		// A script that stopped at a wait stays in running and is resumed by flush().
		if (ended) {
			running.removeElement(this);
		}
	}

	public final boolean isBusy() {
		return !ended;
	}

	public static void flush() {
		// Both vectors are taken once: if reset() replaces the statics during this flush, this
		// pass keeps working on the old ones.
		Vector events = queue;
		Vector list = running;
		// The count is fixed here, so events posted by scripts stepped below are delivered on the
		// next flush.
		for (int n = events.size(); --n >= 0; ) {
			MapEvent e = (MapEvent) events.elementAt(0);
			events.removeElementAt(0);
			// Every script waiting on this code wakes, not just the first. It then runs in the
			// step loop of this same flush.
			for (int i = list.size(); --i >= 0; ) {
				EventBus script = (EventBus) list.elementAt(i);
				if (script.waitCode == e.code) {
					script.waitCode = -1;
				}
			}
			for (int i = 0; i < triggers.length; i++) {
				if (matches(triggers[i], e)) {
					// again is false, so a trigger whose handler is still running does not start a
					// second copy. self becomes the event source.
					startScript(handlers[triggers[i][4]], -1, e, false);
				}
			}
		}
		// Scripts started above by this flush's events run in this pass. Ones appended while
		// stepping lie past n and first run on the next flush.
		for (int i = 0, n = list.size(); i < n; i++) {
			EventBus script = (EventBus) list.elementAt(i);
			// WAIT 100 skips one flush (100 - 60 = 40) and resumes on the second (-20), so about
			// 120 ms. A WAIT of 0 or less resumes on the next flush.
			if ((script.waitMs > 0 && (script.waitMs -= 60) > 0) || script.waitCode >= 0) {
				continue;
			}
			script.run();
			if (script.ended) {
				// Removing shifts the later scripts down, so i and n are both lowered to avoid
				// skipping one.
				list.removeElementAt(i--);
				n--;
			}
		}
	}

	private static boolean matches(int[] t, MapEvent e) {
		// Trigger entity, a and b are compared only when they are >= 0; a negative value matches
		// anything.
		return t[0] == e.code
			&& (t[1] < 0 || GameScene.world.entities.elementAt(t[1]) == e.src)
			&& (t[2] < 0 || t[2] == e.a)
			&& (t[3] < 0 || t[3] == e.b)
			&& (e.code != 6 || e.a != e.c || e.b != e.d);
	}

	private static EventBus runningOf(byte[] code) {
		for (int i = running.size(); --i >= 0; ) {
			EventBus script = (EventBus) running.elementAt(i);
			if (script.code == code) {
				return script;
			}
		}
		return null;
	}

	private int u8() {
		return code[pc++] & 0xFF;
	}

	private int s16() {
		pc += 2;
		// The high byte stays signed and the low byte is masked, giving a signed 16-bit value.
		return (code[pc - 2] << 8) | (code[pc - 1] & 0xFF);
	}

	private int text() {
		// The bank is signed, so a bank < 0 makes the whole id negative, which DIALOG treats as
		// hide. The index is masked so its sign cannot reach the bank bits.
		int bank = code[pc++];
		return (bank << 16) | (s16() & 0xFFFF);
	}

	private Sprite entity(int n) {
		return n == -1 ? self : n == -2 ? GameScene.player : (Sprite) GameScene.world.entities.elementAt(n);
	}

	/** Executes opcodes until WAIT, WAIT_EVENT or END. */
	private void run() {
		for (;;) {
			// Reading past the end yields 0, which is END.
			switch (pc < code.length ? code[pc++] : 0) {
			case 0x00:
				ended = true;
				return;
			case 0x01:
				// Each wait returns so flush() can resume the script later. An opcode not listed
				// consumes only its own byte.
				waitMs = s16();
				return;
			case 0x02:
				waitCode = u8();
				return;
			case 0x10:
				group = GameScene.world.addGroup();
				break;
			case 0x11: {
				int type = u8();
				// currentGroup stays set from here until GROUP_START clears it.
				GameScene.world.currentGroup = group;
				for (int n = u8(); --n >= 0; ) {
					GameScene.world.addEvent(Unit.create(type, 0, 0, 180, true));
				}
				break;
			}
			case 0x12:
				// Java evaluates arguments left to right, so the operands are read in their byte
				// order: column, row, formation.
				group.arrange(code[pc++], code[pc++], u8());
				break;
			case 0x13:
				GameScene.world.currentGroup = null;
				group.setState(u8());
				break;
			case 0x14:
				// Left-to-right evaluation reads lo before hi.
				group.setRange(s16(), s16());
				break;
			case 0x15:
				group.setFireMask(s16());
				break;
			case 0x16:
				group.nextState = code[pc++];
				group.overrideChance = s16();
				group.encounterChance = s16();
				group.retreat = u8() != 0;
				break;
			case 0x17:
				// The n x 6 values are read row by row through one flat index.
				group.stateTable = new int[u8()][6];
				for (int i = 0; i < group.stateTable.length * 6; i++) {
					group.stateTable[i / 6][i % 6] = s16();
				}
				break;
			case 0x19:
				// Every unit reads the same operand byte without moving pc.
				for (int i = group.actors.size(); --i >= 0; ) {
					((Unit) group.actors.elementAt(i)).setVariant(code[pc]);
				}
				// The tint byte is consumed once, even when the group has no units.
				pc++;
				break;
			case 0x18: {
				// Both operands are read before the null check, so pc stays aligned when the group
				// is gone.
				FormationGroup g = GameScene.world.getGroup(u8());
				int state = u8();
				if (g != null) {
					g.setState(state);
				}
				break;
			}
			case 0x20: {
				int state = u8();
				// endTimer is assigned before setState, because under LEVEL_STATE the resulting
				// state depends on its sign.
				GameScene.world.endTimer = s16();
				GameScene.world.setState(state);
				break;
			}
			case 0x21:
				GameScene.world.checkRestart();
				break;
			case 0x22:
				GameScene.world.endLevel(u8() != 0);
				break;
			case 0x23:
				MapLevel.advanceLevel();
				break;
			case 0x24:
				GameScene.world.showResults();
				break;
			case 0x25:
				GameScene.world.stageDelay = s16();
				break;
			case 0x26: {
				MapLevel w = GameScene.world;
				int id = u8();
				// The table grows to id + 1 and keeps its old values, so any u8 id is valid.
				if (w.timers.length <= id) {
					int[] flags = new int[id + 1];
					System.arraycopy(w.timers, 0, flags, 0, w.timers.length);
					w.timers = flags;
				}
				w.startTimer(id, u8() != 0);
				break;
			}
			case 0x30: {
				// All operands are read even when hiding, to keep pc aligned.
				int id = text();
				int mode = u8();
				int ms = s16();
				if (id < 0) {
					GameScene.hideDialog();
				} else {
					GameScene.showDialogById(id, mode, ms);
				}
				break;
			}
			case 0x31:
				GameScene.showMessage(text());
				break;
			case 0x32:
				ScoreHud.setSlideDirection(code[pc++]);
				break;
			case 0x33:
				GameScene.setCameraTarget(entity(s16()), u8() != 0);
				break;
			case 0x34:
				GameScene.shake(0, 0);
				break;
			case 0x35:
				GameMidlet.playSound(u8());
				break;
			case 0x36:
				GameMidlet.setScene(u8());
				break;
			case 0x40:
				// Key is read before value, following argument order.
				entity(s16()).setAttribute(u8(), s16());
				break;
			case 0x41:
				entity(s16()).activate();
				break;
			case 0x42:
				// 512 is half of the 1024 fixed units per tile, which gives the tile centre. Tile
				// 3 becomes 3584.
				entity(s16()).moveTo(MathUtil.tileToFixed(s16()) + 512, MathUtil.tileToFixed(s16()) + 512);
				break;
			case 0x43:
				entity(s16()).setFlag(u8(), true);
				break;
			case 0x44:
				entity(s16()).onReset();
				break;
			case 0x51:
				GameScene.world.setProgress(u8(), s16());
				break;
			}
		}
	}
}
