/*
 * Base for menu items: each holds its rectangle and owning menu, offers empty paint, focus and
 * select hooks for subclasses to override, and keeps a set of bit flags.
 */
import javax.microedition.lcdui.Graphics;

public class Component
{
	protected Rect owner;
	protected Menu parent;
	private int flags;

	protected Component()
	{
	}

	public void paint(Graphics Graphics)
	{
	}

	public boolean consumeKeys()
	{
		return false;
	}

	public void onFocusLost()
	{
	}

	public void onSelect()
	{
	}

	public int getIndex()
	{
		return -1;
	}

	public int getOwnerHeight()
	{
		return owner.height;
	}

	protected int getScreenWidth()
	{
		return SpriteStore.screenWidth;
	}

	protected int getScreenHeight()
	{
		return SpriteStore.screenHeight;
	}

	public final void setFlag(int flag)
	{
		flags |= flag;
	}

	/**
	 * True only when every bit of flag is set, so a multi-bit mask needs all its bits.
	 */
	public final boolean hasFlag(int flag)
	{
		if ((flags & flag) == flag)
			return true;
		return false;
	}
}
