/*
 * Base class for world objects that move. It holds a fixed-point world position, a travel angle
 * and a separate facing heading, a speed, and a move mode that moveAlongPath advances toward a
 * target point, after a parent sprite or straight along the angle. updateHits reads a per-sprite
 * table of emitter rows and spawns Effects on countdown timers, at offsets rotated by the heading.
 * Numeric attribute indexes give generic get and set access, and the screen and view tests compare
 * the position with the camera and the map. Empty and constant methods are hooks for subclasses.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
	public int offsetX;
	public int offsetY;
	protected int speed;
	/**
	 * Holds one countdown per emitter row, parallel to effects. updateHits subtracts 60 per call,
	 * and Integer.MAX_VALUE parks a row because parked timers are never decremented.
	 */
	protected int[] hitTimers;
	protected Effect[] effects;
	protected int posX;
	protected int posY;
	protected int angle;
	public boolean active;
	public boolean hidden;
	protected int heading;
	protected int height;
	private int targetX;
	private int moveTimer;
	private int moveCounter;
	protected Sprite parent;
	protected FormationGroup target;
	/**
	 * Modes are 0 straight along angle, 1 follow parent, 2 go to the target and stay in 2, 4 go to
	 * the target then switch to 3, and 3 already arrived.
	 */
	protected int moveMode;
	private int targetY;
	protected int type;
	protected int targetSpeed;
	protected int flags;
	protected Anim anim;
	protected Anim onDoneAnim;
	public boolean visible = true;
	public int attackerId;

	/**
	 * Callers pass the x offset and then the y offset toward a target; the reference vector (0,
	 * -5000) is fixed.
	 */
	protected static int computeAngle(int angleY, int angleX) {
		return MathUtil.angleBetween(0, -5000, angleY, angleX);
	}

	public void activate() {
		this.active = true;
	}
	
	/**
	 * Initializes default state for a new sprite instance.
	 *
	 * @param kind the sprite's type identifier
	 */
	protected void initState(final int kind) {
		this.posX = 0;
		this.posY = 0;
		// Height starts at 110. Move mode, targets, parent, hit timers and animations are not
		// touched here.
		this.height = 5 * 20 + 10;
		this.offsetX = 0;
		this.offsetY = 0;
		this.angle = 0;
		this.heading = 0;
		this.active = true;
		this.hidden = false;
		this.speed = 0;
		this.flags = 0;
		this.type = kind;
	}
	
	public void onPause() {
	}

	public void onTick() {
	}

	public void onStart() {
	}

	/**
	 * Each row of hits holds [0] and [1] offset, [2] interval, [3] passed to Effect.create, [4]
	 * mode and [5] level. hits needs a row for each hitTimers index.
	 */
	protected final void updateHits(final int[][] hits) {
		if ((this.hitTimers != null) && (this.effects != null)) {
			for (int index = 0; index < this.hitTimers.length; index++) {
				if (this.hitTimers[index] != Integer.MAX_VALUE) {
					this.hitTimers[index] -= 60;
				}
				// If a firing row's mode condition fails, for example while hidden or slow, the
				// timer stays at or below 0 and fires on the next call where the condition holds.
				if (this.hitTimers[index] <= 0) {
					int[] offset;
					switch (hits[index][4]) {
					case 4:
						// Mode 4 keeps one Effect attached and moves it on every call, because the
						// timer is set to 1. When a Unit is no longer active2, the existing effect
						// explodes and the row is parked.
						if ((this instanceof Unit) && (!((Unit) this).active2)) {
							if (this.effects[index] != null) {
								this.effects[index].explode();
								this.hitTimers[index] = Integer.MAX_VALUE;
							}
							continue;
						}
						offset = MathUtil.rotate(hits[index][0], hits[index][1], this.heading);
						if (this.effects[index] == null) {
							this.effects[index] = Effect.create(this.getPosX() + offset[0], this.getPosY() + offset[1], this.height + 1, hits[index][3],
									0, 0);
							this.effects[index].setLevel((byte) hits[index][5]);
						} else {
							this.effects[index].posX = this.getPosX() + offset[0];
							this.effects[index].posY = this.getPosY() + offset[1];
						}
						this.hitTimers[index] = 1;
						break;
					case 3:
						offset = MathUtil.rotate(hits[index][0], hits[index][1], this.heading);
						// Mode 3 aims at the world's startAngle plus a random -10 to 10, ignoring
						// the sprite's heading.
						final int aimAngle = GameScene.world.startAngle + MathUtil.random(-10, 10);
						Effect.create(this.getPosX() + offset[0], this.getPosY() + offset[1], this.height + 2, hits[index][3],
								aimAngle, 0).setLevel((byte) hits[index][5]);
						this.hitTimers[index] = hits[index][2];
						break;
					case 9:
						if ((!this.hidden) && (Math.abs(this.speed) > 50)) {
							offset = MathUtil.rotate(hits[index][0], hits[index][1], this.heading);
							Effect.create(this.getPosX() + offset[0], this.getPosY() + offset[1],
									this.height - 1, hits[index][3], this.heading + MathUtil.random(-15, 15), 0).setLevel((byte) hits[index][5]);
							this.hitTimers[index] = hits[index][2];
						}
						break;
					case 2:
						if ((!this.hidden) && (Math.abs(this.speed) > 50)) {
							offset = MathUtil.rotate(hits[index][0], hits[index][1], this.heading);
							int sideAngle = 90;
							if (hits[index][0] < 0) {
								sideAngle = -90;
							}
							Effect.create(this.getPosX() + offset[0], this.getPosY() + offset[1],
									this.height - 1, hits[index][3], this.angle + sideAngle, 0).setLevel((byte) hits[index][5]);
							// Faster sprites emit more often. With [2] at 100, speed 100 gives 20
							// * 4 = 80 and speed 250 gives 20 * 1 = 20; from 300 up the timer is 0
							// or less and fires on every call.
							this.hitTimers[index] = (hits[index][2] / 5) * (6 - Math.abs(this.speed) / 50);
						}
						break;
					case 1:
						if (this.hidden) {
							continue;
						}
						offset = MathUtil.rotate(hits[index][0], hits[index][1], this.heading);
						Effect.create(this.getPosX() + offset[0], this.getPosY() + offset[1], this.height + 1, hits[index][3],
								this.heading + MathUtil.random(-15, 15), 0).setLevel((byte) hits[index][5]);
						this.hitTimers[index] = hits[index][2];
						break;
					default:
						break;
					}

				}
			}
		}
	}
	
	public void render(final Graphics i_g) {
	}
	
	public void updateLogic() {
	}

	/**
	 * Advances position relative to distance `l` according to the sprite's movement mode.
	 *
	 * @param l distance parameter used per movement mode to update position/heading
	 * @return `true` if the target was reached or movement is already finished
	 */
	protected final boolean moveAlongPath(final int l) {
		// l / 100 is the step per call, so any l below 100 gives a step of 0. Modes 1, 2 and 4 use
		// MathUtil's static origin, point and delta arrays as scratch, and point ends up holding
		// the step.
		switch (this.moveMode) {
		case 1:
			// Without a visible parent the sprite stays put and the call returns false.
			if ((this.parent == null) || (!this.parent.visible)) {
				break;
			}
			final int parentX = this.parent.posX;
			final int parentY = this.parent.posY;
			MathUtil.origin[0] = this.posX;
			MathUtil.origin[1] = this.posY;
			MathUtil.point[0] = parentX;
			MathUtil.point[1] = parentY;
			MathUtil.subtract(MathUtil.point, MathUtil.origin, MathUtil.delta);
			// Moves a full step while farther away than one step, then snaps onto the parent so
			// the equality test below can succeed.
			if (MathUtil.length(MathUtil.delta) > (l / 100)) {
				MathUtil.scaleTo(MathUtil.delta, l / 100, MathUtil.point);
				this.posX += MathUtil.point[0];
				this.posY += MathUtil.point[1];
			} else {
				this.posX = parentX;
				this.posY = parentY;
			}
			if ((this.posX == parentX) && (this.posY == parentY)) {
				return true;
			}
			this.angle = computeAngle(parentX - this.posX, parentY - this.posY);
			this.heading = this.angle;
			break;
		case 4:
			MathUtil.origin[0] = this.posX;
			MathUtil.origin[1] = this.posY;
			MathUtil.point[0] = this.targetX;
			MathUtil.point[1] = this.targetY;
			MathUtil.subtract(MathUtil.point, MathUtil.origin, MathUtil.delta);
			if (MathUtil.length(MathUtil.delta) > (l / 100)) {
				MathUtil.scaleTo(MathUtil.delta, l / 100, MathUtil.point);
				this.posX += MathUtil.point[0];
				this.posY += MathUtil.point[1];
			} else {
				this.posX = this.targetX;
				this.posY = this.targetY;
			}
			// On the arrival call mode 4 switches to 3 and returns false; the next call returns
			// true.
			if ((this.posX == this.targetX) && (this.posY == this.targetY)) {
				this.moveMode = 3;
				break;
			}
			this.angle = computeAngle(this.targetX - this.posX, this.targetY - this.posY);
			this.heading = MathUtil.combineAngle(this.angle, this.getFrameId());
			break;
		case 2:
			if (l == 0) {
				break;
			}
			MathUtil.origin[0] = this.posX;
			MathUtil.origin[1] = this.posY;
			MathUtil.point[0] = this.targetX;
			MathUtil.point[1] = this.targetY;
			MathUtil.subtract(MathUtil.point, MathUtil.origin, MathUtil.delta);
			if (MathUtil.length(MathUtil.delta) > (l / 100)) {
				MathUtil.scaleTo(MathUtil.delta, l / 100, MathUtil.point);
				this.posX += MathUtil.point[0];
				this.posY += MathUtil.point[1];
			} else {
				this.posX = this.targetX;
				this.posY = this.targetY;
			}
			// Mode 2 stays in 2 after arrival, so later calls with a nonzero l keep returning
			// true.
			if ((this.posX == this.targetX) && (this.posY == this.targetY)) {
				return true;
			}
			this.angle = computeAngle(this.targetX - this.posX, this.targetY - this.posY);
			this.heading = MathUtil.combineAngle(this.angle, this.getFrameId());
			break;
		case 0:
			if (l == 0) {
				break;
			}
			// Example: l 500 gives a step of 5; where MathUtil.sin gives 255, posX grows by 5 *
			// 255 / 255 = 5. The y part is subtracted, so a positive cos moves the sprite toward
			// smaller y.
			this.posX += ((l / 100) * MathUtil.sin(this.angle)) / 255;
			this.posY -= ((l / 100) * MathUtil.cos(this.angle)) / 255;
			break;
		case 3:
			return true;
		}
		return false;
	}
	
	public void onEvent(final int l, final Sprite a) {
	}
	
	public void setFlag(final int i, final boolean flag) {
	}
	
	public void onReset() {
	}
	
	public void takeHit(final int partIndex, final int damage) {
	}
	
	public int getPosX() {
		return this.posX;
	}
	
	public int getPosY() {
		return this.posY;
	}
	
	public final int getHeight() {
		return this.height;
	}

	/**
	 * The vertical test uses the screen offsetY, which updateScreenOffset refreshes. The
	 * horizontal test compares the world posX with the whole map width, so a sprite beside the
	 * camera but inside the map still passes.
	 */
	public final boolean isOnScreen(final int spriteId) {
		final int size = Math.max(SpriteStore.getWidth(spriteId), SpriteStore.getHeight(spriteId));
		final int worldSize = MathUtil.toFixed(size);
		return (this.offsetY + size > 0) && (this.offsetY - size < SpriteStore.screenHeight)
				&& (this.getPosX() + worldSize > 0) && (this.getPosX() - worldSize < MathUtil.tileToFixed(GameScene.world.mapWidth));
	}
	
	public int getLayer() {
		return 1;
	}

	/**
	 * Returns an attribute value for this sprite based on the provided index.
	 *
	 * @param i the attribute selector specifying which attribute to return
	 * @return the attribute value specific to the requested index; returns 0 for unsupported indexes
	 */
	public int getAttribute(final int i) {
		// Index 8 and every unlisted index give 0; positions are converted with worldToUnits.
		switch (i) {
		case 0:
			return MathUtil.worldToUnits(this.getPosX());
		case 1:
			return MathUtil.worldToUnits(this.getPosY());
		case 2:
			return this.height;
		case 5:
			return this.active ? 1 : 0;
		case 8:
			return 0;
		case 15:
			return this.hidden ? 1 : 0;
		}
		return 0;
	}

	public LevelEntry[] getParts() {
		return null;
	}

	protected final boolean isInView(final int spriteId) {
		final int viewW = MathUtil.toFixed(SpriteStore.screenWidth);
		final int viewH = MathUtil.toFixed(SpriteStore.screenHeight);
		final int camY = GameScene.getCameraY();
		final int camX = GameScene.getCameraX();
		final int viewRight = GameScene.getCameraX() + viewW;
		final int viewBottom = GameScene.getCameraY() + viewH;
		final int spriteHalfW = MathUtil.toFixed(SpriteStore.getWidth(spriteId)) >> 1;
		final int spriteHalfH = MathUtil.toFixed(SpriteStore.getHeight(spriteId)) >> 1;
		final int left = this.getPosX() - spriteHalfW;
		final int right = this.getPosX() + spriteHalfW;
		final int top = this.getPosY() - spriteHalfH;
		final int bottom = this.getPosY() + spriteHalfH;
		// The comparisons are inclusive, so edges that just touch the camera rectangle count as in
		// view.
		return (right >= camX) && (bottom >= camY) && (left <= viewRight) && (top <= viewBottom);
	}
	
	public boolean canCollide(final Sprite a) {
		if (!this.active) {
			return false;
		}
		return true;
	}
	
	public boolean isSolid() {
		return false;
	}
	
	public int getZ() {
		return 0;
	}
	
	public Sprite getOwner() {
		return null;
	}
	
	public int getDamage() {
		return 0;
	}
	
	public int getPartX(final int l) {
		return 0;
	}
	
	public int getPartY(final int l) {
		return 0;
	}
	
	public int getType() {
		return this.type;
	}
	
	public int getFrameId() {
		return -1;
	}
	
	public void setAttribute(final int i, final int value) {
		switch (i) {
		case 0:
			// Takes tile units and adds 512 to the fixed-point result. setPosition calls this,
			// unlike teleport, which stores raw world values.
			this.posX = MathUtil.tileToFixed(value) + 512;
			break;
		case 1:
			this.posY = MathUtil.tileToFixed(value) + 512;
			break;
		case 2:
			this.height = value;
			break;
		case 3:
			this.angle = value;
			this.heading = value;
			break;
		case 4:
			this.setSpeed(value);
			break;
		case 5:
			// Any nonzero value makes the sprite active, while hidden below needs exactly 1.
			this.active = (value != 0);
			break;
		case 6:
		case 8:
		case 9:
		case 10:
		case 14:
			break;
		case 15:
			this.hidden = (value == 1);
			break;
		}
	}

	/**
	 * Starts moving the sprite toward the given target coordinates.
	 *
	 * @param x the target X coordinate to move toward
	 * @param y the target Y coordinate to move toward
	 */
	public final void moveTo(final int x, final int y) {
		this.targetX = x;
		this.targetY = y;
		this.moveMode = 2;
	}
	
	public void setSpeed(final int i) {
		this.speed = i;
	}
	
	/**
	 * Set the sprite's movement angle.
	 *
	 * @param i the new movement angle
	 */
	public final void setAngle(final int i) {
		this.angle = i;
	}
	
	public final void resetHeading(final int value) {
		this.heading = 180;
	}

	/**
	 * Speed is stored directly, so a subclass override of setSpeed does not run here.
	 */
	public final void follow(final Sprite sprite, final int spd) {
		this.parent = sprite;
		this.moveMode = 1;
		this.moveTimer = 0;
		this.moveCounter = 0;
		this.speed = spd;
	}
	
	public final void setPosition(final int x, final int y) {
		this.setAttribute(0, x);
		this.setAttribute(1, y);
	}
	
	/**
	 * Immediately move the sprite to the specified world coordinates.
	 *
	 * @param x new x position in world coordinates
	 * @param y new y position in world coordinates
	 */
	public final void teleport(final int x, final int y) {
		this.posX = x;
		this.posY = y;
	}

	protected void updateScreenOffset() {
		this.offsetX = MathUtil.fromFixed(this.getPosX() - GameScene.getCameraX());
		this.offsetY = MathUtil.fromFixed(this.getPosY() - GameScene.getCameraY());
	}

	/**
	 * Scales a time value into a tick count using fixed factors.
	 *
	 * @param i the time value to scale
	 * @return the scaled tick count
	 */
	public static int toTicks(final int i) {
		// Each step truncates. 30 gives 63210 / 30 = 2107, then 105350 / 30 = 3511, then 3511 / 12
		// = 292. Above about 611,000 the multiply by 50 overflows int.
		return ((i * 2107) / 30 * 50 / 30) / 12;
	}

	/**
	 * Interpolate current speed toward the target speed.
	 */
	protected final void approachSpeed() {
		// Each call closes 5 plus 64% of the gap, capped at the gap so the speed never overshoots.
		// From 0 toward 100 the speed goes 69, 93, then 100.
		int i = Math.abs(this.targetSpeed - this.speed);
		int j = 5 + ((i << 6) / 100);
		if (j > i) {
			j = i;
		}
		if (this.speed > this.targetSpeed) {
			this.speed -= j;
		} else {
			this.speed += j;
		}
	}

	/**
	 * Transition to the next animation if the current animation has finished.
	 */
	protected final void advanceState() {
		if ((this.anim != null) && (this.anim.isFinished())) {
			// onDoneAnim is not cleared, so a null onDoneAnim leaves the sprite with no animation
			// once the current one finishes.
			this.anim = this.onDoneAnim;
		}
	}
}
