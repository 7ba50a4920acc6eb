/*
 * A menu row that shows and toggles an on/off setting held by GameMidlet, drawing a two-frame
 * sprite for the state and a text label beside it. While the row has focus, the label colour
 * pulses between two palette entries and the menu is asked to scroll to the row's bottom edge.
 * Losing focus resets the pulse and the label's scroll offset.
 */
import javax.microedition.lcdui.Graphics;

public final class HealthBar extends Component
{
	private int flagId;
	private TextLabel bar;
	private int pulse;
	private int pulseStep;

	/**
	 * Reads the setting id from index_text_flag[2] and the text index from [1]; a negative width
	 * means screen width and a negative height means one row height.
	 */
	public HealthBar(Menu menu, Rect rect, int[] index_text_flag)
	{
		flagId = index_text_flag[2];
		parent = menu;
		owner = rect;
		if (owner.width < 0)
			owner.width = getScreenWidth();
		if (owner.height < 0)
			owner.height = getScreenHeight();
		int inset = SpriteStore.getWidth(17 * 5 + 6) + 2;
		int barX = owner.width - inset;
		int barY = owner.height - 3;
		bar = new TextLabel(LocalizedText.getString(index_text_flag[1]), barX, barY, 3, 1052, 1052);
		setFlag(1);
		pulse = 0;
		pulseStep = 4;
	}

	/**
	 * Row height is the taller of a text line and the sprite, plus 3 pixels.
	 */
	protected final int getScreenHeight()
	{
		return Math.max(LocalizedText.getLineHeight(3), SpriteStore.getHeight(17 * 5 + 6)) + 3;
	}

	public final void paint(Graphics Graphics)
	{
		Menu menu;
		int rowY = owner.y + (menu = parent).scroll;
		parent.setClip(Graphics);
		boolean on = GameMidlet.isSettingOn(flagId);
		boolean selected = parent.getFocused() == this;
		int left = owner.x;
		// Frame 0 shows the setting on, frame 1 shows it off.
		SpriteStore.drawFrameMasked(Graphics, left, rowY + (owner.height >> 1), 17 * 5 + 6, on ? 0 : 1);
		int textX = left + (SpriteStore.getWidth(17 * 5 + 6) + 2);
		int textY = rowY + 3;
		if (selected)
		{
			int frame = MathUtil.blendColor(SpriteStore.getIndexValue(4), SpriteStore.getIndexValue(3), pulse);
			HealthBar self = this;
			// pulse bounces between 0 and 100 in steps of 4 and reverses at each end, for example
			// 96, 100, 100, 96, because the clamp repeats the end value.
			self.pulse += self.pulseStep;
			if (self.pulse < 0)
			{
				self.pulse = 0;
				self.pulseStep = -self.pulseStep;
			}
			else if (self.pulse > 100)
			{
				self.pulse = 100;
				self.pulseStep = -self.pulseStep;
			}
			bar.paint(Graphics, textX, textY, frame, frame, true);
			parent.setScrollTarget(owner.y + owner.height);
			return;
		}
		bar.paint(Graphics, textX, textY, SpriteStore.getIndexValue(3), SpriteStore.getIndexValue(4), false);
	}

	public final void onSelect()
	{
		boolean on;
		on = !GameMidlet.isSettingOn(flagId);
		GameMidlet.setSetting(flagId, on?1:0);
	}

	public final void onFocusLost()
	{
		pulse = 0;
		pulseStep = 4;
		TextLabel label;
		(label = bar).scrollOffset = 0;
	}
}
