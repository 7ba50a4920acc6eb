import javax.microedition.lcdui.Graphics;

/**
 * A weapon mounted on a sprite. State 0 is idle or reloading, 1 is a delay before firing, and 2 is
 * an active beam (class 1 only). The timer drops by 50 each tick.
 */
public final class Actor
{
	protected ItemDef spec;
	private Sprite owner;
	protected Actor next;
	protected byte state;
	protected int timer;
	private int x;
	private int y;
	private int layer;
	private int angle;
	protected int baseAngle;
	private boolean mirrored;

	/**
	 * Only a non-null spec sets owner and the timers. With a null spec, owner stays unset.
	 */
	public Actor(Sprite owner, ItemDef spec)
	{
		this.spec = spec;
		Sprite ownerCopy = owner;
		Actor self = this;
		if (self.spec != null)
		{
			self.owner = ownerCopy;
			self.baseAngle = self.spec.angle;
			// The first reload adds a random extra from reloadRandom on top of reloadTime, so
			// mounted actors don't all fire on the same tick.
			self.timer = self.spec.reloadTime + MathUtil.random(self.spec.reloadRandom);
			self.mirrored = false;
		}
	}

	/**
	 * Recomputes position, layer and firing angle from the owner. Spread adds a fresh random
	 * offset on every call, so two calls in one tick can give different angles.
	 */
	private void updatePosition()
	{
		x = owner.getPosX();
		y = owner.getPosY();
		layer = owner.getHeight() + spec.layerOffset;
		angle = 0;
		if (spec.partIndex >= 0)
		{
			// Part offsets are rotated by heading and then passed through toFixed. The spec.x and
			// spec.y offsets below are rotated but added without conversion.
			int[] is = MathUtil.rotate(owner.getPartX(spec.partIndex), owner.getPartY(spec.partIndex), owner.heading);
			x += MathUtil.toFixed(is[0]);
			y += MathUtil.toFixed(is[1]);
		}
		int[] is = MathUtil.rotate(spec.x, spec.y, owner.heading);
		x += is[0];
		y += is[1];
		angle = baseAngle + owner.heading;
		if (spec.spread != 0)
			angle += MathUtil.random(-spec.spread, spec.spread);
	}

	public final void tick()
	{
		switch (spec.classId)
		{
		case 1:
			switch (state)
			{
			// The beam hits only while active and while the owner is on screen. It runs to the
			// chained actor's mount or, with no chain, twice the larger screen side along the
			// angle. A 240x320 screen gives a span of 640 before toFixed, and cos and sin are
			// scaled by 255.
			case 2:
				if (owner.isOnScreen(owner.getFrameId()))
				{
					updatePosition();
					int targetX;
					int targetY;
					if (next != null)
					{
						next.updatePosition();
						targetX = next.x;
						targetY = next.y;
					}
					else
					{
						int span = MathUtil.toFixed(Math.max(SpriteStore.screenWidth, SpriteStore.screenHeight) << 1);
						targetX = x + MathUtil.cos(angle) * span / 255;
						targetY = y - MathUtil.sin(angle) * span / 255;
					}
					int count = GameScene.enemyEntities.size();
					while (--count >= 0)
						MathUtil.hitLine(this, (Sprite) GameScene.enemyEntities.elementAt(count), x, y, targetX, targetY);
				}
				break;
			}
			break;
		}
		// The countdown also runs while idle, so the timer goes negative there. isIdle accepts any
		// value of 0 or below.
		if ((timer -= 50) <= 0)
			switch (state)
			{
			case 1:
				switch (spec.classId)
				{
				case 0:
					complete();
					return;
				// When the delay expires, the actor switches to the beam phase for beamTime.
				case 1:
					state = 2;
					timer = spec.beamTime;
					GameMidlet.playSound(spec.soundIndex);
					return;
				}
				return;
			// When the beam time runs out, the whole chain is reset starting from this actor.
			case 2:
				resetChain();
				break;
			}
	}

	public final boolean isIdle()
	{
		if (state == 0 && timer <= 0)
			return true;
		return false;
	}

	/**
	 * Class 0 fires at once unless delayed. Class 1 first links the chained animator. If that
	 * link's part is not engaged, the shot is skipped, but next stays set and the fire animation
	 * below still plays.
	 */
	public final void start()
	{
		switch (spec.classId)
		{
		case 0:
			if (spec.delay != 0)
			{
				state = 1;
				timer = spec.delay;
			}
			else
				complete();
			break;
		case 1:
			if (spec.chainIndex != -1 && owner instanceof Unit)
			{
				Unit unit = (Unit) owner;
				next = unit.animators[spec.chainIndex];
				if (next.spec.partIndex != -1 && !unit.parts[next.spec.partIndex].isEngaged())
					break;
			}
			if (spec.delay != 0)
			{
				state = 1;
				timer = spec.delay;
				GameMidlet.playSound(16);
			}
			else
			{
				state = 2;
				timer = spec.beamTime;
				GameMidlet.playSound(spec.soundIndex);
			}
			// Only idle links are started, so the recursion stops at actors that are already
			// running.
			if (next != null && next.state == 0)
				next.start();
			break;
		}
		MapUnit self;
		SpriteSheet sheet;
		// A MapUnit owner with a fire animation restarts it on every call, whether or not a shot
		// began.
		if (owner instanceof MapUnit && (sheet = MapUnit.getTemplate((self = (MapUnit) owner).getType())).fireAnimId != -1)
			self.anim = Anim.create(sheet.fireAnimId, self.team);
	}

	/**
	 * Spawns the shot effect. For a LevelScreen owner, powerB adds side shots at plus and minus 15
	 * degrees: both at tier 1, otherwise only for animators 1 or 2. The main effect is chosen by
	 * powerA, then powerC, then powerB, else spec.effectType.
	 */
	private void complete()
	{
		updatePosition();
		if (owner instanceof LevelScreen)
		{
			boolean left = false;
			boolean right = false;
			LevelScreen screen = (LevelScreen) owner;
			if (screen.powerB)
			{
				int index = -1;
				int length = screen.animators.length;
				while (--length >= 0)
				{
					if (screen.animators[length] != this)
						continue;
					index = length;
					break;
				}
				if (screen.tier == 1)
					left = right = true;
				else
				{
					if (index == 1)
						left = true;
					if (index == 2)
						right = true;
				}
				if (left)
				{
					int fx = x;
					int fy = y;
					int layer = this.layer;
					int fxType = 17;
					int freq = angle - 15;
					int tier = 0;
					Sprite owner = this.owner;
					Effect.create(fx, fy, layer, fxType, freq, tier, owner);
				}
				if (right)
				{
					int fx = x;
					int fy = y;
					int layer = this.layer;
					int fxType = 18;
					int freq = angle + 15;
					int tier = 0;
					Sprite owner = this.owner;
					Effect.create(fx, fy, layer, fxType, freq, tier, owner);
				}
			}
			Effect fx;
			if (screen.powerA)
			{
				int fxx = x;
				int fy = y;
				int layer = this.layer;
				int fxType = 21;
				int freq = angle;
				int tier = 0;
				Sprite owner = this.owner;
				fx = Effect.create(fxx, fy, layer, fxType, freq, tier, owner);
			}
			else if (screen.powerC)
			{
				int fxx = x;
				int fy = y;
				int layer = this.layer;
				int fxType = 19;
				int freq = angle;
				int tier = 0;
				Sprite owner = this.owner;
				fx = Effect.create(fxx, fy, layer, fxType, freq, tier, owner);
			}
			else if (screen.powerB)
			{
				int fxx = x;
				int fy = y;
				int layer = this.layer;
				int fxType = 16;
				int freq = angle;
				int tier = 0;
				Sprite owner = this.owner;
				fx = Effect.create(fxx, fy, layer, fxType, freq, tier, owner);
			}
			else
			{
				int fxx = x;
				int fy = y;
				int layer = this.layer;
				int fxType = spec.effectType;
				int freq = angle;
				int tier = 0;
				Sprite owner = this.owner;
				fx = Effect.create(fxx, fy, layer, fxType, freq, tier, owner);
			}
			// powerA lengthens the reload by half, for example 400 becomes 600.
			timer = spec.reloadTime + MathUtil.random(spec.reloadRandom);
			if (screen.powerA)
				timer = timer * 3 / 2;
			if (screen.powerC)
				fx.setScatterMode(2);
		}
		else
		{
			Effect.create(x, y, layer, spec.effectType, angle, 0, owner);
			timer = spec.reloadTime + MathUtil.random(spec.reloadRandom);
		}
		// Sound 17 plays when the spec's sound index is not found.
		if (spec.soundIndex != -1)
		{
			if (GameMidlet.findSoundIndex(spec.soundIndex) != -1)
				GameMidlet.playSound(spec.soundIndex);
			else
				GameMidlet.playSound(17);
		}
		state = 0;
	}

	/**
	 * Follows next, returning each active link to idle with a fresh reload and unlinking it. It
	 * stops at the first idle link or at the end of the chain.
	 */
	public final void resetChain()
	{
		Actor traverse = this;
		while (true)
		{
			switch (traverse.state)
			{
			case 1:
			case 2:
				Actor parent = traverse.next;
				traverse.state = 0;
				traverse.timer = traverse.spec.reloadTime + MathUtil.random(traverse.spec.reloadRandom);
				traverse.next = null;
				if (parent != null)
				{
					traverse = parent;
					continue;
				}
				break;
			}
			break;
		}
	}

	/**
	 * The reload is rerolled only while idle. A pending or active shot keeps its timer.
	 */
	public final void resetTimer()
	{
		switch (state)
		{
		case 1:
		case 2:
			return;
		}
		timer = spec.reloadTime + MathUtil.random(spec.reloadRandom);
	}

	/**
	 * Only class 1 draws: a charge animation from sheet 71 while delayed, and the beam while
	 * active.
	 */
	public final void paint(Graphics Graphics)
	{
		switch (spec.classId)
		{
		case 1:
			if (state == 0)
				return;
			updatePosition();
			int sx = MathUtil.fromFixed(x - GameScene.getCameraX());
			int sy = MathUtil.fromFixed(y - GameScene.getCameraY());
			switch (state)
			{
			case 1:
				int cycle = SpriteStore.getEntryValue(71, 1);
				// The frame advances every 100 ms and wraps at cycle. Masking to 31 bits keeps the
				// value non-negative before the modulo.
				SpriteStore.drawFrameMasked(Graphics, sx, sy, 71,
						SpriteStore.packNibbles((int) (System.currentTimeMillis() & 0x7fffffffL) / 100 % cycle, 0));
				return;
			case 2:
				int count = MathUtil.random(2, 3);
				int tx;
				int ty;
				if (next != null)
				{
					next.updatePosition();
					tx = MathUtil.fromFixed(next.x - GameScene.getCameraX());
					ty = MathUtil.fromFixed(next.y - GameScene.getCameraY());
				}
				else
				{
					// Same end point as the hit test, but in screen pixels, so toFixed is not
					// applied.
					int span = Math.max(SpriteStore.screenWidth, SpriteStore.screenHeight) << 1;
					tx = sx + MathUtil.cos(angle) * span / 255;
					ty = sy - MathUtil.sin(angle) * span / 255;
				}
				// Draws 2 or 3 pairs of lines offset across the beam, and seg 0 draws the centre
				// line twice. shade runs from sin 0 to sin 90, so outer lines blend beamColor
				// toward white. count - 1 is never zero.
				for (int seg = 0; seg < count; ++seg)
				{
					int dx = seg == 0 ? 0 : MathUtil.cos(angle + 90) * seg / 255;
					int dy = seg == 0 ? 0 : MathUtil.sin(angle + 90) * seg / 255;
					int shade = MathUtil.sin(seg * 90 / (count - 1));
					int red = spec.beamColor >> 16 & 255;
					int green = spec.beamColor >> 8 & 255;
					int blue = spec.beamColor & 255;
					Graphics.setColor(red + (255 - red) * shade / 255 << 16 | green + (255 - green) * shade / 255 << 8 | blue
							+ (255 - blue) * shade / 255);
					Graphics.drawLine(sx + dx, sy + dy, tx + dx, ty + dy);
					Graphics.drawLine(sx - dx, sy - dy, tx - dx, ty - dy);
				}
				break;
			}
			break;
		}
	}

	public final Sprite getOwner()
	{
		return owner;
	}

	public final ItemDef getSpec()
	{
		return spec;
	}

	/**
	 * Returns null when the actor has no part or the owner is not a Unit.
	 */
	public final Sprite2 getTargetUnit()
	{
		if (spec.partIndex != -1 && owner instanceof Unit)
			return ((Unit) owner).parts[spec.partIndex];
		return null;
	}
}
