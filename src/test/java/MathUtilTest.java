/*
 * Checks MathUtil's fixed-point conversions, its compass-style trigonometry and its angle wrapping
 * against worked values and wide sweeps; the third test swaps in its own SpriteStore.frameData and
 * puts the shared array back when it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MathUtilTest {

	@Test
	public void conversionsRoundTripAndScale() {
		// 1 tile = 24 px = 1024 fixed
		assertEquals(1024, MathUtil.toFixed(24));
		assertEquals(MathUtil.tileToFixed(1), MathUtil.toFixed(24));
		assertEquals(4096, MathUtil.toFixed(96));
		// -3 px times 1024/24 is exactly -128, so negative pixels convert without rounding.
		assertEquals(-128, MathUtil.toFixed(-3));
		assertEquals(24, MathUtil.fromFixed(1024));
		// 3 tiles plus 1023 fixed units still gives 3, and -1 gives -1 rather than 0, so
		// worldToUnits rounds down, like a shift, for negative values too.
		assertEquals(3, MathUtil.worldToUnits(MathUtil.tileToFixed(3) + 1023));
		assertEquals(-1, MathUtil.worldToUnits(-1));
		// 120 px is 5120 fixed, so half(120) must be 2560.
		assertEquals(MathUtil.toFixed(120) >> 1, MathUtil.half(120));
		for (int px = -5000; px <= 5000; px++) {
			assertEquals(px, MathUtil.fromFixed(MathUtil.toFixed(px)));
		}
	}

	@Test
	public void trigConventions() {
		// compass on a y-down screen: 0 = up, 90 = right, clockwise; values are 255*sin
		assertEquals(0, MathUtil.sin(0));
		assertEquals(255, MathUtil.sin(90));
		assertEquals(-255, MathUtil.sin(270));
		assertEquals(-255, MathUtil.sin(-90));
		assertEquals(MathUtil.sin(30), MathUtil.sin(390));
		// 255 times sin 30 is 127.5, so any of 127 to 129 passes.
		assertEquals(128, MathUtil.sin(30), 1);
		assertEquals(-255, MathUtil.cos(180));
		assertEquals(MathUtil.sin(120), MathUtil.cos(30));
		for (int d = -720; d <= 720; d++) {
			int s = MathUtil.sin(d);
			int c = MathUtil.cos(d);
			// Rounding to whole numbers moves sin² + cos² off 65025; the sweep allows less than
			// 510 of drift at every degree.
			assertTrue(Math.abs(s * s + c * c - 255 * 255) < 2 * 255);
		}

		// The first vector points up; the result is the clockwise angle from it to the second
		// vector.
		assertEquals(0, MathUtil.angleBetween(0, -5000, 0, -7));
		assertEquals(90, MathUtil.angleBetween(0, -5000, 10, 0));
		assertEquals(180, MathUtil.angleBetween(0, -5000, 0, 3));
		assertEquals(270, MathUtil.angleBetween(0, -5000, -100000, 0));
		assertEquals(45, MathUtil.angleBetween(0, -5000, 50, -50));
		assertEquals(90, MathUtil.angleBetween(0, -1, 1, 0));
		// Swapping the vectors gives 360 minus the angle: right to up is 270, not 90.
		assertEquals(270, MathUtil.angleBetween(1, 0, 0, -1));

		int[] r = MathUtil.rotate(0, -100, 90);
		assertEquals(100, r[0]);
		assertEquals(0, r[1]);
		r = MathUtil.rotate(0, -100, 180);
		assertEquals(0, r[0]);
		assertEquals(100, r[1]);
		// a vector rotated by its own heading from "up" lands on it
		for (int a = 0; a < 360; a += 15) {
			r = MathUtil.rotate(0, -1000, a);
			assertEquals(a, MathUtil.angleBetween(0, -5000, r[0], r[1]));
			// rotate agrees with (1000 sin a / 255, -1000 cos a / 255) to within 1, since y grows
			// downward.
			assertEquals(r[0], 1000 * MathUtil.sin(a) / 255, 1);
			assertEquals(r[1], -1000 * MathUtil.cos(a) / 255, 1);
		}
	}

	@Test
	public void wrapAndFrames() {
		assertEquals(350, MathUtil.wrap(-10, 0, 360));
		assertEquals(5, MathUtil.wrap(725, 0, 360));
		assertEquals(0, MathUtil.wrap(123, 1));
		// With 8 sectors of 45 degrees each centred on its direction, the boundary sits at 22.5:
		// 22 falls in sector 0, 23 in sector 1, 350 wraps to 0 and -180 lands in 4.
		assertEquals(2, MathUtil.wrap(90, 8));
		assertEquals(0, MathUtil.wrap(350, 8));
		assertEquals(1, MathUtil.wrap(23, 8));
		assertEquals(0, MathUtil.wrap(22, 8));
		assertEquals(4, MathUtil.wrap(-180, 8));

		short[] saved = SpriteStore.frameData;
		try {
			SpriteStore.frameData = new short[17];
			SpriteStore.frameData[2] = 8; // sprite 0 has 8 direction rows
			// 265 degrees is nearest 270, sector 6 of 8, which combineAngle turns back into 6 * 45
			// = 270.
			assertEquals(6, MathUtil.angleToFrame(265, 0));
			assertEquals(270, MathUtil.combineAngle(265, 0));
			assertEquals(0, MathUtil.combineAngle(355, 0));
			// For sprite -1 the angle is only wrapped, 460 - 360 = 100, not snapped to a sector.
			assertEquals(100, MathUtil.combineAngle(460, -1));
		} finally {
			// Puts the shared array back so that later tests see the game's real frame data.
			SpriteStore.frameData = saved;
		}
	}
}
