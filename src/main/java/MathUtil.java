import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

/**
 * Integer maths, coordinate conversions, collision tests, progress saving and cheat codes.
 * Units: 1 tile = 24 px = 1024 fixed. Angles are degrees, compass-like: 0 = up, 90 = right.
 */
public final class MathUtil {

	public static final int[] origin = new int[2];
	public static final int[] point = new int[2];
	public static final int[] delta = new int[2];

	/** round(255 * sin(deg)) for 0..90 degrees. */
	private static final short[] SIN = { 0, 4, 9, 13, 18, 22, 27, 31, 35, 40, 44, 49, 53, 57, 62, 66, 70, 75, 79, 83,
			87, 91, 96, 100, 104, 108, 112, 116, 120, 124, 127, 131, 135, 139, 143, 146, 150, 153, 157, 160, 164, 167,
			171, 174, 177, 180, 183, 186, 190, 192, 195, 198, 201, 204, 206, 209, 211, 214, 216, 219, 221, 223, 225,
			227, 229, 231, 233, 235, 236, 238, 240, 241, 243, 244, 245, 246, 247, 248, 249, 250, 251, 252, 253, 253,
			254, 254, 254, 255, 255, 255, 255 };

	private static final Random rnd = new Random();
	private static final int[] boxA = new int[4];
	private static final int[] boxB = new int[4];

	/** Option bits; bit 2 = a saved game can be continued. */
	private static int options;
	private static int savedLevel;
	private static int savedScore;
	private static int savedLives;
	private static int savedCredits;

	// ---- conversions ----

	public static int toFixed(int px) {
		// A tile is 24 px = 1024 fixed; the result truncates, so 24 px gives 1024 and 1 px gives
		// 42.
		return (px << 10) / 24;
	}

	public static int half(int px) {
		// 24 px gives 512, half a tile.
		return toFixed(px) >> 1;
	}

	public static int fromFixed(int f) {
		// Adding 512 (half of 1024) rounds to the nearest pixel: 1024 gives 24, and 42 gives back
		// 1.
		return (f * 24 + 512) >> 10;
	}

	public static int toScreenX(int worldPx) {
		return worldPx - fromFixed(GameScene.getCameraX());
	}

	public static int tileToFixed(int tiles) {
		return tiles << 10;
	}

	public static int worldToUnits(int f) {
		// The arithmetic shift floors, so -1 fixed gives tile -1, not 0.
		return f >> 10;
	}

	// ---- random numbers ----

	public static int random(int n) {
		// Random.nextInt rejects a bound of 0 or less, so such n yields 0.
		if (n <= 0) {
			return 0;
		}
		return rnd.nextInt(n);
	}

	public static int random(int lo, int hi) {
		// Both ends are inclusive. If hi < lo the result is lo.
		return lo + random(hi - lo + 1);
	}

	// ---- angles ----

	private static int norm(int deg) {
		// Java % keeps the sign, so this maps -30 to 330.
		return ((deg % 360) + 360) % 360;
	}

	public static int sin(int deg) {
		deg = norm(deg);
		// Each quadrant is folded onto the 0..90 table; results lie in -255..255.
		if (deg <= 90) {
			return SIN[deg];
		}
		if (deg <= 180) {
			return SIN[180 - deg];
		}
		if (deg <= 270) {
			return -SIN[deg - 180];
		}
		return -SIN[360 - deg];
	}

	public static int cos(int deg) {
		// cos(0) = sin(90) = 255.
		return sin(deg + 90);
	}

	/** Compass heading of (x, y) on a y-down screen. */
	private static int heading(int x, int y) {
		long ax = Math.abs((long) x);
		long ay = Math.abs((long) y);
		int a = 0;
		long best = Long.MAX_VALUE;
		for (int i = 0; i <= 90; i++) {
			// This picks the whole degree i from the vertical at which ax * cos i matches ay * sin
			// i. On a tie the smaller angle wins. (0, 0) ends up as 180.
			long d = Math.abs(ax * SIN[90 - i] - ay * SIN[i]);
			if (d < best) {
				best = d;
				a = i;
			}
		}
		// y < 0 is up on screen: (1, -1) gives 45 and (1, 1) gives 135.
		if (x >= 0) {
			return norm(y < 0 ? a : 180 - a);
		}
		return norm(y < 0 ? 360 - a : 180 + a);
	}

	/** Clockwise angle in [0,360) from vector 1 to vector 2. */
	public static int angleBetween(int x1, int y1, int x2, int y2) {
		// A zero second vector gives 0 whatever the first is.
		if (x2 == 0 && y2 == 0) {
			return 0;
		}
		return norm(heading(x2, y2) - heading(x1, y1));
	}

	/** Clockwise rotation on screen. */
	public static int[] rotate(int x, int y, int deg) {
		int s = sin(deg);
		int c = cos(deg);
		// Dividing by 255 undoes the table scale. rotate(0, -100, 90) gives (100, 0): up turns to
		// right.
		return new int[] { (x * c - y * s) / 255, (x * s + y * c) / 255 };
	}

	/** Index of the nearest of count directions (0 = up, clockwise). */
	public static int wrap(int deg, int count) {
		if (count <= 1) {
			return 0;
		}
		// Adding 180 rounds to the nearest direction. With 8 directions, 30° gives 1, 20° gives 0,
		// and 350° gives 8 % 8 = 0.
		return ((norm(deg) * count + 180) / 360) % count;
	}

	public static int wrap(int v, int min, int max) {
		int range = max - min;
		// min is inclusive and max exclusive; max must differ from min. wrap(-1, 0, 8) = 7.
		return ((v - min) % range + range) % range + min;
	}

	public static int angleToFrame(int deg, int spriteId) {
		return wrap(deg, SpriteStore.getEntryValue(spriteId, 2));
	}

	/** The heading snapped to the direction of the sprite row actually drawn. */
	public static int combineAngle(int heading, int spriteId) {
		int n = SpriteStore.getEntryValue(spriteId, 2);
		if (n <= 1) {
			return norm(heading);
		}
		// With 8 rows, heading 100 snaps to row 2, which is 90°.
		return wrap(heading, n) * 360 / n;
	}

	// ---- vectors and misc ----

	public static void subtract(int[] a, int[] b, int[] out) {
		out[0] = a[0] - b[0];
		out[1] = a[1] - b[1];
	}

	public static int length(int[] v) {
		// Squares are taken in long to avoid int overflow. The root is rounded down.
		return (int) lsqrt((long) v[0] * v[0] + (long) v[1] * v[1]);
	}

	public static void scaleTo(int[] v, int len, int[] out) {
		long l = length(v);
		if (l == 0) {
			out[0] = 0;
			out[1] = 0;
			return;
		}
		// The multiply is done in long before dividing, so large len * v does not overflow.
		out[0] = (int) (v[0] * (long) len / l);
		out[1] = (int) (v[1] * (long) len / l);
	}

	private static long lsqrt(long n) {
		if (n <= 0) {
			return 0;
		}
		long r = n;
		// Newton steps from n until the estimate stops shrinking, which leaves floor(sqrt(n)): 10
		// gives 3.
		long next = (r + 1) >> 1;
		while (next < r) {
			r = next;
			next = (r + n / r) >> 1;
		}
		return r;
	}

	public static int sqrt(int n) {
		return (int) lsqrt(n);
	}

	public static int clamp(int v, int lo, int hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}

	public static int blendColor(int c0, int c1, int pct) {
		return SpriteStore.blendColor(c0, c1, pct, 100);
	}

	public static int pack(int lo, int hi) {
		// lo is masked so a negative lo cannot overwrite hi's bits.
		return (hi << 16) | (lo & 0xFFFF);
	}

	public static short high(int v) {
		return (short) (v >> 16);
	}

	public static short low(int v) {
		return (short) v;
	}

	public static int toByte(int v) {
		return (byte) v;
	}

	// Font metrics: bits 0-7 x offset, 8-15 y offset, 16-23 line height.

	public static int packOffsetX(int x, int packed) {
		return (packed & ~0xFF) | (x & 0xFF);
	}

	public static int packOffsetY(int y, int packed) {
		return (packed & ~0xFF00) | ((y & 0xFF) << 8);
	}

	public static int packHeight(int h, int packed) {
		return (packed & ~0xFF0000) | ((h & 0xFF) << 16);
	}

	/** Line height. */
	public static int unpackHeight(int packed) {
		return (packed >> 16) & 0xFF;
	}

	/** Glyph x offset. */
	public static int unpackOffsetX(int packed) {
		// The byte cast sign-extends, so offsets range over -128..127, while the height is
		// unsigned 0..255.
		return (byte) packed;
	}

	/** Glyph y offset. */
	public static int unpackOffsetY(int packed) {
		return (byte) (packed >> 8);
	}

	public static void setScreenSize(int w, int h) {
		SpriteStore.screenWidth = w;
		SpriteStore.screenHeight = h;
	}

	// ---- collision ----

	/** Hit box i/r of s in fixed: centre x, y and half extents, placed as Sprite2's debug draw does. */
	private static boolean box(Sprite s, int part, Rect r, int[] out) {
		int x = 0;
		int y = 0;
		if (s instanceof Unit) {
			Sprite2 p = ((Unit) s).parts[part];
			// A disengaged part has no boxes; callers stop scanning that part's rects on false.
			if (!p.isEngaged()) {
				return false;
			}
			// The part offset is rotated by the heading snapped to the drawn row, so it lines up
			// with the frame. The rect offset below uses the raw heading.
			int[] o = rotate(p.x, p.y, combineAngle(s.heading, s.getFrameId()));
			x = o[0];
			y = o[1];
		}
		int[] c = rotate(r.x / 1000, r.y / 1000, s.heading);
		out[0] = s.getPosX() + toFixed(x + c[0]);
		out[1] = s.getPosY() + toFixed(y + c[1]);
		// Rect values are in thousandths of a pixel. Width and height act as half extents in the
		// overlap sums below.
		out[2] = toFixed(r.width / 1000);
		out[3] = toFixed(r.height / 1000);
		return true;
	}

	/** Tests the hit boxes of a and b; on the first overlap notifies a (and b if both). */
	public static boolean interact(Sprite a, Sprite b, boolean both) {
		if (a == null || b == null || a == b || !a.canCollide(b) || !b.canCollide(a)) {
			return false;
		}
		LevelEntry[] pa = a.getParts();
		LevelEntry[] pb = b.getParts();
		if (pa == null || pb == null) {
			return false;
		}
		for (int i = 0; i < pa.length; i++) {
			Vector ra = pa[i].children;
			for (int k = ra.size(); --k >= 0;) {
				// The break leaves only the remaining rects of part i; later parts are still
				// tested.
				if (!box(a, i, (Rect) ra.elementAt(k), boxA)) {
					break;
				}
				for (int j = 0; j < pb.length; j++) {
					Vector rb = pb[j].children;
					for (int l = rb.size(); --l >= 0;) {
						if (!box(b, j, (Rect) rb.elementAt(l), boxB)) {
							break;
						}
						// Using <= means touching edges count as an overlap.
						if (Math.abs(boxA[0] - boxB[0]) <= boxA[2] + boxB[2]
								&& Math.abs(boxA[1] - boxB[1]) <= boxA[3] + boxB[3]) {
							a.onEvent(i, b);
							// b is notified only if it is still active after a's onEvent.
							if (both && b.active) {
								b.onEvent(j, a);
							}
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/** Beam segment (fixed) against the target's hit boxes; the first box hit takes the owner's damage. */
	public static boolean hitLine(Actor beam, Sprite target, int x0, int y0, int x1, int y1) {
		Sprite owner = beam.getOwner();
		// A target on the owner's layer is never hit.
		if (target == owner || !target.active || target.getLayer() == owner.getLayer() || !target.canCollide(owner)) {
			return false;
		}
		LevelEntry[] parts = target.getParts();
		if (parts == null) {
			return false;
		}
		for (int i = 0; i < parts.length; i++) {
			Vector rects = parts[i].children;
			for (int k = rects.size(); --k >= 0;) {
				if (!box(target, i, (Rect) rects.elementAt(k), boxA)) {
					break;
				}
				// Liang-Barsky clip of the segment against the box, t in 1/65536
				long t0 = 0;
				// t runs from 0 to 1 << 16, which covers the whole segment.
				long t1 = 1 << 16;
				// The loop stops early once the interval is empty.
				for (int axis = 0; axis < 2 && t0 <= t1; axis++) {
					long s = axis == 0 ? x0 : y0;
					long d = axis == 0 ? x1 - x0 : y1 - y0;
					long lo = boxA[axis] - boxA[axis + 2] - s;
					long hi = boxA[axis] + boxA[axis + 2] - s;
					if (d == 0) {
						// A segment parallel to this axis and outside the slab misses, so the
						// interval is forced empty.
						if (lo > 0 || hi < 0) {
							t0 = 1;
							t1 = 0;
						}
					} else {
						// The shift comes before the divide to keep the fraction. For a negative
						// d, min and max swap entry and exit.
						long a = (lo << 16) / d;
						long b = (hi << 16) / d;
						t0 = Math.max(t0, Math.min(a, b));
						t1 = Math.min(t1, Math.max(a, b));
					}
				}
				// Only the first box crossed takes damage, and at most once per call.
				if (t0 <= t1) {
					target.takeHit(i, owner.getDamage());
					return true;
				}
			}
		}
		return false;
	}

	// ---- progress (record store 2) ----
	// Layout: worldMask, rewardMask, bonus lives, bonus credits, best score, options,
	// then the continue slot: level, score, lives, credits.

	private static void keepBest() {
		if (GameScene.player != null) {
			GameScene.bestScore = Math.max(GameScene.bestScore, GameScene.player.score);
		}
	}

	/** Writes the record; with no game running the continue slot is dropped. */
	public static void saveProgress() {
		if (GameScene.player == null) {
			// Saving with no game running drops the continue slot by clearing bit 2.
			options &= ~4;
		}
		GameMidlet.resetOutput();
		DataOutputStream out = GameMidlet.outStream;
		try {
			out.writeInt(GameScene.worldMask);
			out.writeInt(GameScene.rewardMask);
			out.writeInt(GameScene.bonusLives);
			out.writeInt(GameScene.bonusCredits);
			out.writeInt(GameScene.bestScore);
			out.writeInt(options);
			out.writeInt(savedLevel);
			out.writeInt(savedScore);
			out.writeInt(savedLives);
			out.writeInt(savedCredits);
		} catch (IOException e) {
			// If a write fails, nothing is saved.
			return;
		}
		// This field order must match the reads in setInitialMode.
		GameMidlet.saveRecord(2);
	}

	/** Resets the best score. */
	public static void resetBestScore() {
		GameScene.bestScore = 0;
		saveProgress();
	}

	/** Drops the continue slot. */
	public static void resetProgress() {
		options &= ~4;
		saveProgress();
	}

	/** The running score is about to be discarded: keep it as best score. */
	public static void clearLevel() {
		keepBest();
	}

	/** Level start: the player's state becomes the continue slot. */
	public static void saveContinue(int slot) {
		LevelScreen p = GameScene.player;
		savedLevel = p.level;
		savedScore = p.score;
		savedLives = p.lives;
		savedCredits = p.credits;
		enableOption(slot);
		saveProgress();
	}

	public static void enableOption(int bit) {
		options |= 1 << bit;
	}

	public static boolean isOptionEnabled(int bit) {
		return (options & (1 << bit)) != 0;
	}

	public static void setLevel(int level) {
		GameMidlet.level = level;
	}

	public static void setPhase(int state) {
		GameScene.world.setState(state);
	}

	/** Startup: sets the game mode and reads the saved progress. */
	public static void setInitialMode(int mode) {
		GameScene.mode = mode;
		GameMidlet.loadRecord(2);
		DataInputStream in = GameMidlet.inStream;
		// With no record, the current values stay.
		if (in == null) {
			return;
		}
		// If reading stops early, fields already read keep the new values and the rest keep the
		// old ones.
		try {
			GameScene.worldMask = in.readInt();
			GameScene.rewardMask = in.readInt();
			GameScene.bonusLives = in.readInt();
			GameScene.bonusCredits = in.readInt();
			GameScene.bestScore = in.readInt();
			options = in.readInt();
			savedLevel = in.readInt();
			savedScore = in.readInt();
			savedLives = in.readInt();
			savedCredits = in.readInt();
		} catch (IOException e) {
		}
	}

	/** Continue: the player is rebuilt from the continue slot. */
	public static void loadContinue(int slot) {
		// The level is set before the player is built. Without the slot bit, the current level and
		// the new player's own values are used.
		if (isOptionEnabled(slot)) {
			GameMidlet.level = savedLevel;
		}
		LevelScreen p = LevelScreen.newInstance();
		if (isOptionEnabled(slot)) {
			p.score = savedScore;
			p.lives = savedLives;
			p.credits = savedCredits;
		}
		GameScene.player = p;
	}

	/** Last life lost: keep the score, the continue resets it. */
	public static void onGameOver() {
		keepBest();
		saveProgress();
	}

	/** Game-over countdown ended: without credits the saved game is over too. */
	public static void onTimeout() {
		if (GameScene.player.credits <= 0) {
			resetProgress();
		}
	}

	/** Game completed. */
	public static void finishGame() {
		keepBest();
		resetProgress();
	}

	// ---- cheat codes (phone-keypad spellings) ----

	public static boolean checkCode() {
		long code = GameScene.cheatCode;
		LevelScreen p = GameScene.player;
		if (code == 82337L) { // VADER: no damage (LevelScreen.takeHit)
			GameScene.noDamage = true;
			return true;
		}
		if (code == 759925537L) { // SKYWALKER: all chapters
			// 0x1E sets bits 1..4 and leaves bit 0 as it is.
			GameScene.worldMask |= 0x1E;
			saveProgress();
			return true;
		}
		if (p == null) {
			return false;
		}
		if (code == 624926L) { // OBIWAN: lives neither lost nor gained
			p.livesFrozen = true;
		} else if (code == 4267656L) { // HANSOLO: credits neither spent nor gained
			p.creditsFrozen = true;
		} else {
			return false;
		}
		return true;
	}
}
