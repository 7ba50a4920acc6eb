import java.io.DataInputStream;
import java.io.IOException;

/**
 * Animation player. The animations come from resource "dd", big-endian:
 *
 *   s16 animCount
 *   per animation a:
 *     s16 t0        flags: bit 0 = loop (restart after the last frame); other bits 0
 *     s16 t1        number of direction rows: getLength(), the count Sprite2 spreads the
 *                   heading over (MathUtil.wrap); 0 or 1 = one direction
 *     s16 delayMs   time each frame shows, in ms (stepped by the 60 ms tick)
 *     u8  frameCount
 *     per frame:
 *       s16 cell    frame id in /gt, -1 = draw nothing
 *       u8  pict    column | row << 4 (Sprite2 replaces the row with the direction row)
 *       s8  dx      offset in screen px, added as it is
 *       s8  dy
 *
 * timings[3a .. 3a+2] = t0, t1, delayMs.
 * frames[a][2k] = (cell << 16) | pict, frames[a][2k+1] = (dy << 16) | (dx & 0xFFFF).
 * dx/dy are not scaled by 75/100: Sprite2 and MapUnit add them straight to screen offsets
 * of frames that are already drawn at screen size.
 * Animation ids are bytes; a negative id means no animation.
 */
public final class Anim {
	public static int[][] frames;
	public static int[] timings;

	public int animId;
	public int baseIndex;
	public byte palette;
	public int frameIndex;
	private int timer;

	public Anim() {
	}

	public static void loadAnimations(DataInputStream in) throws IOException {
		int count = in.readShort();
		frames = new int[count][];
		timings = new int[count * 3];
		for (int a = 0; a < count; a++) {
			timings[a * 3] = in.readShort();
			timings[a * 3 + 1] = in.readShort();
			timings[a * 3 + 2] = in.readShort();
			// Each frame takes two ints, so the array length is frameCount << 1 and frame k starts
			// at index 2k.
			int[] f = frames[a] = new int[in.readUnsignedByte() << 1];
			for (int k = 0; k < f.length; k += 2) {
				int cell = in.readShort();
				// The cell is shifted up with its sign, so a cell of -1 reads back as -1 through
				// >> 16. The pict byte is unsigned and fits in the low half.
				f[k] = cell << 16 | in.readUnsignedByte();
				int dx = in.readByte();
				// dx is masked to 16 bits so a negative dx cannot spill into dy's half. For
				// example dx = -3, dy = 2 gives 0x0002FFFD.
				f[k + 1] = in.readByte() << 16 | dx & 0xFFFF;
			}
		}
	}

	public static Anim create(int animId, byte palette) {
		if (animId < 0) return null;
		Anim anim = new Anim();
		anim.animId = animId;
		// Three timing shorts per animation, so baseIndex points at t0 and +1, +2 give t1 and
		// delayMs.
		anim.baseIndex = animId * 3;
		anim.palette = palette;
		anim.reset();
		return anim;
	}

	/**
	 * Marks every cell the animation shows (and the direction frames after a cell with
	 * /gt f12 > 1, which Sprite2 draws as cell + row) so that loadImages loads them.
	 */
	public static void markFrames(int animId, int palette) {
		if (animId < 0) return;
		int[] f = frames[animId];
		for (int k = 0; k < f.length; k += 2) {
			int cell = f[k] >> 16;
			int n = SpriteStore.getEntryValue(cell, 12);
			// do-while marks the cell itself even when its f12 is 0 or 1.
			do {
				// This adds this palette's bit to the mask the cell already has in entry 15.
				SpriteStore.setMask(cell, SpriteStore.getEntryValue(cell, 15) | 1 << palette);
				cell++;
			} while (--n > 0);
		}
	}

	public void reset() {
		frameIndex = 0;
		timer = 0;
	}

	/**
	 * Called once per 60 ms tick: steps to the next frame every getFrameDelay() ms and
	 * returns true once a non-looping animation has shown its last frame for its delay.
	 */
	public boolean isFinished() {
		int delay = timings[baseIndex + 2];
		// Time advances 60 ms per call. With a delay of 150 the first step comes on the third call
		// (timer 180).
		if ((timer += 60) < delay) return false;
		// The step is 2 because frames are stored as int pairs.
		if (frameIndex + 2 < frames[animId].length) frameIndex += 2;
		else if ((timings[baseIndex] & 1) != 0) frameIndex = 0;
		else return true;
		// Subtracting instead of zeroing carries the surplus (180 - 150 = 30), so the average rate
		// matches delayMs. A delay under 60 still gives only one step per call.
		timer -= delay;
		return false;
	}

	public int getLength() {
		return timings[baseIndex + 1];
	}

	public int getFrameDelay() {
		return timings[baseIndex + 2];
	}

	public int getSprite() {
		// The arithmetic shift keeps the sign, so -1 (draw nothing) comes back as -1.
		return frames[animId][frameIndex] >> 16;
	}
}
