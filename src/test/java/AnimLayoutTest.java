/*
 * Checks Anim's loader, frame stepping and frame marking against a hand-built stream of two
 * animations, and Layout's scroll range. Each Anim test reloads the stream, as the loader fills
 * static tables.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AnimLayoutTest {
	// anim 0: loops, 4 directions, 120 ms, frames {cell 5, pict 0x21, dx -3, dy 7}, {cell -1, pict 0, dx 0, dy 0}
	// anim 1: plays once, 1 direction, 60 ms, frames {cell 2, pict 0, dx 1, dy -2}, {cell 3, pict 1, dx 0, dy 0}
	private static void loadDd() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Per animation: shorts for loop flag, directions and delay in ms, a frame-count byte,
		// then per frame a short cell and bytes pict, dx, dy.
		out.writeShort(2);
		int[][] anims = {{1, 4, 120, 5, 0x21, -3, 7, -1, 0, 0, 0}, {0, 1, 60, 2, 0, 1, -2, 3, 1, 0, 0}};
		for (int a = 0; a < anims.length; a++) {
			int[] r = anims[a];
			out.writeShort(r[0]);
			out.writeShort(r[1]);
			out.writeShort(r[2]);
			out.writeByte(2);
			for (int k = 3; k < r.length; k += 4) {
				out.writeShort(r[k]);
				out.writeByte(r[k + 1]);
				out.writeByte(r[k + 2]);
				out.writeByte(r[k + 3]);
			}
		}
		Anim.loadAnimations(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
	}

	@Test
	public void ddLoaderPacksFramesAndTimings() throws IOException {
		loadDd();
		// Three timing entries per animation with the delay third, so anim 0's 120 ms is at index
		// 2.
		assertEquals(6, Anim.timings.length);
		assertEquals(120, Anim.timings[2]);
		// Two ints per frame: cell high and pict low in the first, dx low and dy high in the
		// second.
		assertEquals(4, Anim.frames[0].length);
		int[] f = Anim.frames[0];
		assertEquals(5, (short) (f[0] >> 16));
		assertEquals(0x21, (short) f[0]);
		assertEquals(-3, (short) f[1]);
		assertEquals(7, (short) (f[1] >> 16));
		assertEquals(-1, (short) (f[2] >> 16));
		assertEquals(-2, (short) (Anim.frames[1][1] >> 16));

		assertNull(Anim.create(-1, (byte) 0));
		Anim a = Anim.create(0, (byte) 3);
		assertEquals(0, a.baseIndex);
		assertEquals(3, a.palette);
		assertEquals(4, a.getLength());
		assertEquals(120, a.getFrameDelay());
		assertEquals(5, a.getSprite());
	}

	@Test
	public void isFinishedStepsByTickAndReportsOnlyOneShotEnds() throws IOException {
		loadDd();
		Anim loop = Anim.create(0, (byte) 0);
		assertFalse(loop.isFinished());
		// The loop never finishes; frameIndex steps by 2 ints per frame and wraps back to 0.
		assertEquals(0, loop.frameIndex);
		assertFalse(loop.isFinished());
		assertEquals(2, loop.frameIndex);
		assertFalse(loop.isFinished());
		assertFalse(loop.isFinished());
		assertEquals(0, loop.frameIndex);

		Anim once = Anim.create(1, (byte) 0);
		// The one-shot reports finished from its last frame, index 2, until reset rewinds it.
		assertFalse(once.isFinished());
		assertEquals(2, once.frameIndex);
		assertTrue(once.isFinished());
		assertEquals(2, once.frameIndex);
		assertTrue(once.isFinished());
		once.reset();
		assertEquals(0, once.frameIndex);
		assertFalse(once.isFinished());
	}

	@Test
	public void markFramesMarksEveryCellOfTheAnimation() throws IOException {
		loadDd();
		// Seventeen shorts per entry: offset 12 is the family size, offset 15 the mark that
		// getEntryValue reads.
		SpriteStore.frameData = new short[17 * 8];
		for (int i = 0; i < 8; i++)
			SpriteStore.frameData[i * 17] = (short) i;
		SpriteStore.frameData[5 * 17 + 12] = 2;	// cell 5 heads a family of 2 direction frames
		SpriteStore.frameData[4 * 17 + 15] = 4;
		// Anim 0 shows cell 5 (family of 2) and cell -1: cells 5 and 6 get bit 0, neighbours 4 and
		// 7 do not, and -1 marks nothing.
		Anim.markFrames(0, 0);
		Anim.markFrames(-1, 0);
		assertEquals(0, SpriteStore.getEntryValue(4, 15) & 1);
		assertEquals(1, SpriteStore.getEntryValue(5, 15));
		assertEquals(1, SpriteStore.getEntryValue(6, 15));
		assertEquals(0, SpriteStore.getEntryValue(7, 15));
		// The second argument picks the bit: 0 gave 1 above, 2 gives 4 here.
		Anim.markFrames(1, 2);
		assertEquals(4, SpriteStore.getEntryValue(2, 15));
		assertEquals(4, SpriteStore.getEntryValue(3, 15));
	}

	@Test
	public void layoutScrollsOnlyOverTheContentBelowTheBox() {
		// Max scroll is content height minus the box height of 50, floored at 0: 30 gives 0, 30 +
		// 40 = 70 gives 20.
		Layout layout = new Layout(100, 50, 0, -1);
		layout.add(new Integer(30), null);
		assertEquals(0, layout.getMaxScroll());
		layout.add(new Integer(40), null);
		assertEquals(20, layout.getMaxScroll());
		assertEquals(50, layout.getHeight());
		int[] params = (int[]) layout.rows[0];
		params[3] = params[9];	// GameScene.updateMenu shrinks the box to the content
		assertEquals(70, layout.getHeight());
		assertEquals(0, layout.getMaxScroll());
	}
}
