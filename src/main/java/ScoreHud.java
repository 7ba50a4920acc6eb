/*
 * Static bottom-of-screen HUD drawing a tiled strip, a lives digit and a seven-digit score, all
 * shifted down by slideOffset. reset must run first, as it reads the player score and sprite
 * height. setSlideDirection starts an eased slide that update advances each frame, posting event
 * 10 when it settles. paint also draws black bars from the level's end timer and counts the shown
 * score up to the real score, posting event 11 when they meet.
 */
import javax.microedition.lcdui.Graphics;

public final class ScoreHud
{
	/**
	 * Added to the HUD's y position: 0 when slid in, baseOffset when slid out.
	 */
	private static int slideOffset;
	private static int slideOffsetAlt;
	/**
	 * Keeps its previous value when reset runs before frame data exists.
	 */
	private static int baseOffset;
	private static int slideState;
	static int active;
	private static int pulseAngle;
	private static int displayedScore;

	public static void reset()
	{
		if (SpriteStore.frameData != null)
			baseOffset = SpriteStore.getHeight(78 + 4);
		slideOffset = baseOffset;
		slideOffsetAlt = 0;
		slideState = 0;
		active = 0;
		displayedScore = GameScene.player.score;
	}

	public static void update()
	{
		if (slideState != 0)
		{
			if (slideState == 1)
			{
				if (slideOffset > 0)
				{
					// Each step removes a fifth of the remaining distance, at least 1 pixel, so 50
					// becomes 40, then 32.
					int step = (slideOffset << 1) / 10;
					if ((slideOffset -= Math.max(step, 1)) < 0)
						slideOffset = 0;
				}
				if (slideOffsetAlt < 0)
				{
					int step = (slideOffsetAlt << 1) / 10;
					if ((slideOffsetAlt -= Math.min(step, -1)) > 0)
						slideOffsetAlt = 0;
				}
				if (slideOffsetAlt == 0 && slideOffset == 0)
				{
					slideState = 0;
					EventBus.post(10, null);
				}
			}
			else if (slideState == -1)
			{
				int base = baseOffset;
				if (slideOffset < base)
				{
					int step = (base - slideOffset << 1) / 10;
					if ((slideOffset += Math.max(step, 1)) > base)
						slideOffset = base;
				}
				if (slideOffsetAlt > 0)
				{
					int step = (0 - slideOffsetAlt << 1) / 10;
					if ((slideOffsetAlt += Math.min(step, -1)) < 0)
						slideOffset = 0;
				}
				if (slideOffset == base && slideOffsetAlt == 0)
				{
					slideState = 0;
					EventBus.post(10, null);
				}
			}
		}
		if (active != 0 && (pulseAngle += 10) >= 360)
			pulseAngle -= 360;
	}

	public static void paint(Graphics graphics)
	{
		int startX = SpriteStore.screenWidth - (SpriteStore.getWidth(11 * 8 + 2) >> 1);
		int baseY = SpriteStore.screenHeight + slideOffset;
		int rowY = baseY;
		Graphics stripGraphics = graphics;
		for (int x = 0; x <= SpriteStore.screenWidth; x += SpriteStore.getWidth(10 * 8 + 2))
			SpriteStore.drawFrame(stripGraphics, x, rowY, 10 * 8 + 2);
		MapLevel level = GameScene.world;
		Graphics g = graphics;
		// Black bars grow inward from the top and bottom edges, each endTimer pixels tall.
		if (level.endTimer > 0)
		{
			g.setColor(0);
			g.setClip(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
			g.fillRect(0, 0, SpriteStore.screenWidth, level.endTimer);
			g.fillRect(0, SpriteStore.screenHeight - level.endTimer, SpriteStore.screenWidth, level.endTimer);
		}
		graphics.setClip(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
		SpriteStore.drawFrameMasked(graphics, startX, baseY, 11 * 8 + 2, 0);
		int afterX;
		int digitX = (afterX = startX - SpriteStore.getWidth(11 * 8 + 2)) - SpriteStore.getWidth(10 * 8 + 3);
		// Lives are shown as a single digit, so any count above 9 shows 9.
		SpriteStore.drawFrameMasked(graphics, digitX, baseY, 10 * 8 + 3, GameScene.player.lives < 10 ? GameScene.player.lives : 9);
		int secondX = digitX - SpriteStore.getWidth(10 * 8 + 3);
		SpriteStore.drawFrameMasked(graphics, secondX, baseY, 10 * 8 + 3, 10);
		SpriteStore.drawFrameMasked(graphics, secondX, baseY, 10 * 8 + 4, 0);
		if (displayedScore != GameScene.player.score && !GameMidlet.paused)
		{
			int target;
			// Adds 1000 while the gap exceeds 1000, then 100, 10 or 1 by the same rule; a gap of
			// 1500 goes to 500, then 400. The target is capped at 9999999, and a shown score above
			// the real one stays unchanged.
			if ((target = GameScene.player.score) > 9999999)
				target = 9999999;
			if (target < displayedScore)
				target = displayedScore;
			else if (target - displayedScore > 1000)
				displayedScore += 1000;
			else if (target - displayedScore > 100)
				displayedScore += 100;
			else if (target - displayedScore > 10)
				displayedScore += 10;
			else
				++displayedScore;
			if (displayedScore == target)
				EventBus.post(11, null);
		}

		// Digits are drawn at x from 7 down to 1 digit widths, lowest digit rightmost, and zeros
		// pad scores shorter than seven digits.
		int n = displayedScore;
		int digitRowY = baseY;
		Graphics g2 = graphics;
		int digitWidth = SpriteStore.getWidth(10 * 8 + 3);
		int value = 0 + digitWidth * 7;
		int remainingDigits = 7;

		// seven digits, drawn from the lowest one leftwards
		while (--remainingDigits >= 0)
		{
			int digit = n % 10;
			n /= 10;
			SpriteStore.drawFrameMasked(g2, value, digitRowY, 10 * 8 + 3, digit);
			value -= digitWidth;
		}
	}

	/**
	 * A negative dir slides the HUD out toward baseOffset; zero or positive slides it in toward 0.
	 */
	public static void setSlideDirection(int dir)
	{
		if(dir < 0)
		{
			slideState = -1;
		}
		else
		slideState = 1;

	}
}
