/*
 * Models one attachable part of a sprite. Its position is kept in polar form around a parent part
 * taken from the owning Unit's parts array, and a small byte state machine moves it. It takes hits
 * through takeDamage and is drawn at the owner's offset after rotation by the owner's heading.
 * setState runs exitState on the old state whenever the state changes, and exitState commits the
 * pose of a finished motion so the next state starts from it. Positions read the parent's current
 * x and y, so a child updated before its parent lags one update behind.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Sprite2 {
    /**
     * Static configuration for this part: rest angle and radius (distance, pathLength), pivot
     * offsets (width, height), kind, parent index and health limit.
     */
    LevelEntry def;
    /**
     * Sprite whose offset and heading place the drawing; when it is a Unit, its parts array
     * supplies the parent and sibling parts.
     */
    Sprite  owner;
    Anim    frame;
    int     health;
    boolean visible;
    /**
     * Colour selector 1 to 4, used by kind-6 drawing and as the animation palette; setTint draws a
     * random one for -1.
     */
    byte    tint;
    /**
     * Set by each accepted hit and cleared once drawAt shows the def.data hit frame; a parent's
     * kind-6 drawing reads it to flash.
     */
    private boolean hit;
    /**
     * Position relative to the owner before rotation by its heading; drawAt adds the owner's
     * offset afterwards.
     */
    int     x;
    int     y;
    /**
     * Polar offset around the parent pivot; in states 4 and 5 these hold oscillation phases
     * instead.
     */
    private int  angle;
    private int  radius;
    /**
     * Goal of a state-1 move; state 5 keeps phase rates here, and state 8 keeps a countdown in
     * targetAngle.
     */
    private int  targetAngle;
    private int  targetRadius;
    private byte state;
    /**
     * Guarding parts: while any of them is engaged this part ignores damage, and kind-6 rectangles
     * are drawn only while all of them are engaged.
     */
    public Vector children;

    public Sprite2(Sprite owner, LevelEntry def) {
        this.def   = def;
        this.owner = owner;
        load();
    }

    /**
     * Resets the part to its level definition; Anim.create reads the tint left from before, then
     * setTint overwrites the frame palette with def.maxLevel or a random colour.
     */
    public final void load() {
        this.health   = this.def.maxHealth;
        this.frame   = Anim.create(this.def.pathX, this.tint);
        this.visible = true;
        setTint(this.def.maxLevel);
        this.angle  = this.def.distance;
        this.radius = this.def.pathLength;
        this.x      = this.def.offsetX;
        this.y      = this.def.offsetY;
        // Kind 5 parts start hidden; restart shows them when they take over from their parent.
        switch (this.def.kind) {
            case 5:
                this.visible = false;
                break;
            default:
                break;
        }
        // Runs last so the state setup, such as state 4 zeroing angle, works on the freshly loaded
        // pose.
        setDefaultState();
    }

    /**
     * Walks up the parent chain while parts are idle. Returns true at the first part, itself
     * included, in a non-zero state, and false at an idle root, so an idle part follows its parent
     * only while an ancestor is moving.
     */
    private boolean isAttached() {
        Sprite2 p = this;
        for (;;)
            switch (p.state) {
                case 0:
                    if (p.def.parentIndex == -1) return false;
                    p = p.getParent();
                    break;
                default:
                    return true;
            }
    }

    /**
     * Angle and radius are targets for state 1, offsets for state 3 and a countdown for state 8;
     * re-entering the current state skips exitState.
     */
    public final void setState(byte newState, int angle, int radius) {
        if (this.state != newState) exitState();
        // Any state other than 0 and 8 stops the owning Unit's spin, unless the owner is also a
        // LevelScreen.
        if (this.owner instanceof Unit)
            switch (newState) {
                case 0:
                    break;
                case 8:
                    break;
                default:
                    if (!(this.owner instanceof LevelScreen))
                        ((Unit)this.owner).getDef().spinSpeed = 0;
                    break;
            }
        this.state = newState;
        switch (newState) {
            case 1:
                this.targetAngle  = angle;
                this.targetRadius = radius;
                break;
            // Returns to the rest pose by moving in state 1 toward def.distance and
            // def.pathLength; the nested call replaces the targets set here.
            case 2:
                this.targetAngle  = this.angle;
                this.targetRadius = this.radius;
                setState((byte)1, this.def.distance, this.def.pathLength);
                break;
            // Moves in state 1 to the rest pose shifted by the given amounts, e.g. distance 90 and
            // angle 20 aim at 110.
            case 3:
                this.targetAngle  = this.angle;
                this.targetRadius = this.radius;
                setState((byte)1, this.def.distance + angle, this.def.pathLength + radius);
                break;
            case 4:
                this.angle = 0;
                break;
            // Angle and radius become phases, and the targets become random phase rates that
            // update scales by 50/1000.
            case 5:
                this.angle        = 0;
                this.radius       = 0;
                this.targetAngle  = MathUtil.random(90, 150);
                this.targetRadius = MathUtil.random(100, 200);
                break;
            // Keeps the longer countdown when the part is already in state 8.
            case 8:
                this.targetAngle = Math.max(angle, this.targetAngle);
                break;
            default:
                break;
        }
    }

    /**
     * Kind 3 spins (state 6), kind 7 swings (state 4), and other kinds stay idle.
     */
    public final void setDefaultState() {
        switch (this.def.kind) {
            case 3:
                setState((byte)6, 0, 0);
                break;
            case 7:
                setState((byte)4, 0, 0);
                break;
            default:
                setState((byte)0, 0, 0);
                break;
        }
    }

    /**
     * Commits the pose of the state being left; only state 8 changes the state itself.
     */
    private void exitState() {
        int r = 0;
        switch (this.state) {
            case 1:
                this.angle  = this.targetAngle;
                this.radius = this.targetRadius;
                break;
            case 4:
                // Freezes the swing at def.distance plus sin(phase)*10/255, mirrored for negative
                // offsetX; a phase whose sine is 255 leaves the part 10 off rest.
                r           = MathUtil.sin(this.angle) * 10 / 255;
                if (this.def.offsetX < 0) r = -r;
                this.angle  = this.def.distance + r;
                break;
            case 5:
                r           = MathUtil.sin(this.radius) * 24 / 2 / 255;
                int a       = MathUtil.sin(this.angle) * 45 / 255;
                this.radius = this.def.pathLength + r;
                this.angle  = this.def.distance + a;
                break;
            case 8:
                // Hands back to the parent, which is restarted visible at full health plus this
                // part's remaining health.
                if (this.def.parentIndex != -1 && this.owner instanceof Unit) {
                    Unit      unit   = (Unit)this.owner;
                    Sprite2   sprite = unit.parts[this.def.parentIndex];
                    sprite.restart();
                    sprite.addHealth(this.health);
                    GameMidlet.playSound(15);
                }
                // Removes the owning Unit from its formation's finished list and drops the list
                // once it is empty.
                if (this.owner instanceof Unit && ((Unit)this.owner).target != null) {
                    Unit unit = (Unit)this.owner;
                    FormationGroup s    = unit.target;
                    if (s.finished != null) {
                        s.finished.removeElement(unit);
                        if (s.finished.isEmpty())
                            s.finished = null;
                    }
                }
                this.visible = false;
                this.health   = 0;
                // Assigned directly, since setState(0) while still in state 8 would call exitState
                // again.
                this.state   = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Runs one tick of the current state, then refreshes the kind-2 animation. A moving part's
     * position is parent position + (width, height) + (sin, -cos)(angle)*radius/255.
     */
    public final void update() {
        int angle;
        switch (this.state) {
            case 1:
                // Parts without a parent have no pivot and do not move.
                if (this.def.parentIndex == -1) break;
                // Steps of 2 clamp at the target, e.g. angle 10 heading toward 15 goes 12, 14, 15.
                if (this.angle < this.targetAngle) {
                    this.angle += 2;
                    if (this.angle > this.targetAngle)
                        this.angle = this.targetAngle;
                }
                if (this.angle > this.targetAngle) {
                    this.angle -= 2;
                    if (this.angle < this.targetAngle)
                        this.angle = this.targetAngle;
                }
                if (this.radius < this.targetRadius) {
                    this.radius += 2;
                    if (this.radius > this.targetRadius)
                        this.radius = this.targetRadius;
                }
                if (this.radius > this.targetRadius) {
                    this.radius -= 2;
                    if (this.radius < this.targetRadius)
                        this.radius = this.targetRadius;
                }
                this.x = getParent().x + this.def.width + MathUtil.sin(this.angle) * this.radius / 255;
                this.y = getParent().y + this.def.height - MathUtil.cos(this.angle) * this.radius / 255;
                // exitState leaves state 1 in place, so the part keeps tracking its parent at the
                // reached pose.
                if (this.angle == this.targetAngle && this.radius == this.targetRadius)
                    exitState();
                break;
            case 4:
                if (this.def.parentIndex == -1) break;
                // The phase advances 6 per tick, a full cycle every 60 ticks, swinging up to 10
                // either side of def.distance.
                this.angle += 6;
                this.angle %= 360;
                angle       = MathUtil.sin(this.angle) * 10 / 255;
                if (this.def.offsetX < 0) angle = -angle;
                this.x = getParent().x + this.def.width + MathUtil.sin(this.def.distance + angle) * this.radius / 255;
                this.y = getParent().y + this.def.height - MathUtil.cos(this.def.distance + angle) * this.radius / 255;
                break;
            case 5:
                // Rates are scaled by 50/1000, e.g. a rate of 120 advances 6 per tick; the angle
                // swing is mirrored when the owner is on the left half of the screen.
                this.radius += 50 * this.targetRadius / 1000;
                this.radius %= 360;
                this.angle += 50 * this.targetAngle / 1000;
                this.angle %= 360;
                int i = MathUtil.sin(this.radius) * 24 / 2 / 255;
                int y = MathUtil.sin(this.angle) * 45 / 255;
                if (MathUtil.toScreenX(MathUtil.fromFixed(((Sprite)this.owner).getPosX())) < SpriteStore.screenWidth / 2) y = -y;
                // A missing parent counts as position 0.
                Sprite2 sprite = getParent();
                this.x = ((sprite != null) ? sprite.x : 0) + this.def.width + MathUtil.sin(this.def.distance + y) * (this.def.pathLength + i) / 255;
                this.y = ((sprite != null) ? sprite.y : 0) + this.def.height - MathUtil.cos(this.def.distance + y) * (this.def.pathLength + i) / 255;
                break;
            case 6:
                if (this.def.parentIndex == -1) break;
                this.angle += 6;
                this.angle %= 360;
                this.x = getParent().x + this.def.width + MathUtil.sin(this.angle) * this.radius / 255;
                this.y = getParent().y + this.def.height - MathUtil.cos(this.angle) * this.radius / 255;
                break;
            case 7:
                if (this.def.parentIndex == -1) break;
                // Spins until within 6 of def.distance, then snaps there, e.g. distance 90 and
                // angle 86 gives 90.
                if (Math.abs(this.angle - this.def.distance) <= 6)
                    this.angle  = this.def.distance;
                else {
                    this.angle += 6;
                    this.angle %= 360;
                }
                this.x = getParent().x + this.def.width + MathUtil.sin(this.angle) * this.radius / 255;
                this.y = getParent().y + this.def.height - MathUtil.cos(this.angle) * this.radius / 255;
                if (this.angle == this.def.distance)
                    exitState();
                break;
            case 8:
                // counts down only while no enemy of the owner's type remains
                int unmatched = 1;
                for (int idx = GameScene.enemyEntities.size(); --idx >= 0;) {
                    Unit enemy = (Unit)GameScene.enemyEntities.elementAt(idx);
                    if (enemy.getDef().dockType == this.owner.getType()) {
                        unmatched = 0;
                        break;
                    }
                }
                // Each qualifying tick removes 50, so restart's 1000 lasts 20 such ticks unless a
                // larger count was left.
                if (unmatched != 0 && (this.targetAngle -= 50) <= 0)
                    exitState();
                break;
            default:
                // Idle parts are repositioned only while an ancestor moves; otherwise x and y keep
                // their last values.
                if (isAttached()) {
                    this.x = getParent().x + this.def.width + MathUtil.sin(this.angle) * this.radius / 255;
                    this.y = getParent().y + this.def.height - MathUtil.cos(this.angle) * this.radius / 255;
                }
                break;
        }
        // Kind 2 shows def.pathY instead of def.pathX once achievement 0 is unlocked; the Anim is
        // rebuilt only when the id changes, and a negative id leaves no frame, so nothing is
        // drawn.
        switch (this.def.kind) {
            case 2:
                int current = this.frame == null ? -1 : this.frame.animId;
                byte animId = this.def.pathX;
                if (Achievements.isUnlocked(0)) animId = this.def.pathY;
                if (current != animId) {
                    Anim anim = null;
                    if (animId >= 0) {
                        anim = new Anim();
                        anim.animId    = animId;
                        anim.baseIndex = animId * 3;
                        anim.palette   = 0;
                        anim.reset();
                    }
                    this.frame = anim;
                }
                break;
            default:
                break;
        }
    }

    public final void draw(Graphics g, int adjust, boolean pal) {
        drawAt(g, adjust, -1, -1, pal);
    }

    /**
     * Draws only in the pass whose pal equals def.flipped; when y is not -1 it overrides the high
     * nibble of the frame cell's palette.
     */
    public final void drawAt(Graphics g, int adjust, int x, int y, boolean pal) {
        if (isRunning() && this.frame != null && this.def.flipped == pal) {
            int rotation = MathUtil.combineAngle(this.owner.heading, this.owner.getFrameId());
            int[] pos = MathUtil.rotate(this.x, this.y, rotation);
            int i         = 0;
            switch (this.def.kind) {
                case 6:
                    int      count    = this.def.children.size();
                    int      baseX    = this.owner.offsetX + pos[0];
                    int      baseY    = this.owner.offsetY + pos[1];
                    // A 2000 ms cycle folded below into a ramp 0..1000..0, e.g. 1500 ms becomes
                    // 500.
                    int      pulse    = ((int)System.currentTimeMillis() & 0x7FFFFFFF) % 2000;
                    int      period   = 2000;
                    boolean  flashing = false;
                    if (this.children != null) {
                        int n = this.children.size();
                        while (--n >= 0) {
                            Sprite2 child = (Sprite2)this.children.elementAt(n);
                            flashing |= child.hit;
                            // Any guarding child that is not engaged hides the whole rectangle
                            // display.
                            if (!child.isEngaged()) return;
                        }
                    }
                    for (int idx = 0; idx < count; idx++) {
                        Rect rect = (Rect)this.def.children.elementAt(idx);
                        // Rect values are in thousandths; the rotated point is the centre, and
                        // width and height act as half sizes.
                        int[] corner = MathUtil.rotate(rect.x / 1000, rect.y / 1000, this.owner.heading);
                        int  halfW  = rect.width / 1000;
                        int  halfH  = rect.height / 1000;
                        switch (this.tint) {
                            case 1:
                                i   = 16776960;
                                break;
                            case 2:
                                i   = 16711680;
                                break;
                            case 3:
                                i   = 65280;
                                break;
                            case 4:
                                i   = 255;
                                break;
                            default:
                                i   = 0;
                                break;
                        }
                        if (pulse > period / 2) pulse = period - pulse;
                        // While any child was hit the plain colour shows; otherwise it is blended
                        // by the pulse.
                        g.setColor(flashing ? i : SpriteStore.blendColor(0, i, pulse, 1500));
                        g.fillRect(baseX + corner[0] - halfW, baseY + corner[1] - halfH, halfW << 1, halfH << 1);
                    }
                    return;
                case 8:
                    i       = 0;
                    Unit unit = (Unit)this.owner;
                    Actor active = null;
                    // Finds the non-idle animator bound to this part; its state gives a vertical
                    // draw offset.
                    for (int n = unit.animators.length; --n >= 0;) {
                        byte part = unit.animators[n].getSpec().partIndex;
                        if (part != -1 && unit.parts[part] == this && unit.animators[n].state != 0) {
                            active = unit.animators[n];
                            break;
                        }
                    }
                    if (active != null)
                        switch (active.state) {
                            case 1:
                                // The offset shrinks as the timer rises, e.g. a timer at half the
                                // delay gives (24-12)/4 = 3.
                                i = (24 - 24 * active.timer / active.getSpec().delay) / 4;
                                break;
                            case 2:
                                i = 6;
                                break;
                            default:
                                i = 0;
                                break;
                        }
                    break;
                default:
                    i = 0;
                    break;
            }
            // With no override given, the palette is derived from adjust wrapped to the animation
            // length.
            if (y == -1) y  = MathUtil.wrap(adjust, this.frame.getLength());
            Anim     anim      = this.frame;
            Graphics gfx       = g;
            int      drawX     = this.owner.offsetX + pos[0];
            int      drawY     = this.owner.offsetY + pos[1] + i;
            int      palette;
            int      forcedLow = -1;
            palette            = y;
            int cellY          = drawY;
            int cellX          = drawX;
            Graphics target    = gfx;
            Anim current       = anim;
            // The high half of the frame entry is the cell index, and a negative index draws
            // nothing; the next entry holds the x (low) and y (high) offsets.
            short cell         = MathUtil.high(Anim.frames[current.animId][current.frameIndex]);
            if (cell < 0) {
            } else {
                short info      = MathUtil.low(Anim.frames[current.animId][current.frameIndex]);
                int   low       = SpriteStore.lowNibble(info);
                int   high      = SpriteStore.highNibble(info);
                if (forcedLow >= 0) low = forcedLow;
                if (palette >= 0) high = palette;
                int packed      = SpriteStore.packNibbles(low, high);
                cellX += MathUtil.low(Anim.frames[current.animId][current.frameIndex + 1]);
                cellY += MathUtil.high(Anim.frames[current.animId][current.frameIndex + 1]);
                // Cells whose entry 12 exceeds 1 pick a sub-cell by adding the high nibble and
                // draw with high nibble 0.
                if (SpriteStore.getEntryValue(cell, 12) > 1) {
                    SpriteStore.drawFrameCell(target, cellX, cellY, cell + high, current.palette, SpriteStore.packNibbles(low, 0));
                } else {
                    SpriteStore.drawFrameCell(target, cellX, cellY, cell, current.palette, packed);
                }
            }
            if (this.frame.isFinished()) this.frame = Anim.create(this.def.pathX, this.tint);
            // The hit overlay shows once per accepted hit, then hit is cleared.
            if (this.hit && this.def.data != -1) {
                SpriteStore.drawFrame(g, this.owner.offsetX + pos[0], this.owner.offsetY + pos[1] + i, this.def.data);
                this.hit = false;
            }
        }
    }

    /**
     * True for parts with def.hasChildren false and for visible parts with it set; isEngaged
     * covers only the latter.
     */
    public final boolean isRunning() {
        return this.def.hasChildren && this.visible || !this.def.hasChildren;
    }

    public final boolean isEngaged() {
        return this.def.hasChildren && this.visible;
    }

    /**
     * Null when the part has no parent index or the owner is not a Unit.
     */
    private Sprite2 getParent() {
        return this.def.parentIndex != -1 && this.owner instanceof Unit ? ((Unit)this.owner).parts[this.def.parentIndex] : null;
    }

    public final void setTint(byte value) {
        if (value == -1) value = (byte)MathUtil.random(1, 4);
        if (this.frame != null) this.frame.palette = value;
        this.tint          = value;
    }

    /**
     * Ignores damage when the part is not running or a child is engaged. Returns true only when
     * this hit destroys it, which needs a positive maxHealth.
     */
    public final boolean takeDamage(int damage) {
        boolean alive = true;
        if (!isRunning()) alive = false;
        else if (this.children != null) {
            int n = this.children.size();
            while (--n >= 0)
                if (((Sprite2)this.children.elementAt(n)).isEngaged()) {
                    alive = false;
                    break;
                }
        }
        if (alive) {
            this.hit = true;
            if ((this.health -= damage) <= 0 && this.def.maxHealth > 0) {
                Sprite2 sprite = this;
                sprite.visible = false;
                // -2 matches no animator when the part is absent from the owner's parts array.
                int partIndex = -2;
                if (sprite.owner instanceof Unit) {
                    Unit unit  = (Unit)sprite.owner;
                    for (int n = unit.parts.length; --n >= 0;)
                        if (unit.parts[n] == sprite) {
                            partIndex = n;
                            break;
                        }
                    for (int n = unit.animators.length; --n >= 0;) {
                        Actor animator = unit.animators[n];
                        if (animator.getSpec().partIndex == partIndex) animator.resetChain();
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Used when a kind-5 part hands its remaining health back to its parent.
     */
    public final void addHealth(int amount) {
        this.health += amount;
    }

    /**
     * A kind-5 part hides its parent and starts the state-8 countdown, after which exitState
     * restores the parent.
     */
    public final void restart() {
        this.visible = true;
        this.health   = this.def.maxHealth;
        switch (this.def.kind) {
            case 5:
                if (this.def.parentIndex != -1 && this.owner instanceof Unit)
                    ((Unit)this.owner).parts[this.def.parentIndex].visible = false;
                setState((byte)8, 1000, 0);
                break;
            default:
                break;
        }
    }
}
