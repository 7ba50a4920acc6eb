/*
 * Moves a set of units as one formation, driven by a numbered state machine whose update() is
 * called once per tick, each call counting as 50 milliseconds in the timers. setState() sets up a
 * state and usually picks a movement mode through setMode(). advance() steps that mode and reports
 * when it is complete, and update() reacts by chaining to the next mode or state. Most movement
 * changes only the shared offsetX/offsetY pair, which applies to member positions until
 * commitPositions() folds it into each unit's posX/posY. While in its base state, rows of
 * stateTable may switch the group into a temporary state that holdTimer later reverts, and once
 * markDone() records a handed-over unit, update() does nothing more.
 */
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads the level, camera and player through static members of GameScene on almost every path, so
 * these must be set up before arrange(), setState() or update() run.
 */
public final class FormationGroup {
    /** All actors belonging to this group. */
    Vector actors = new Vector();
    /** Actors handed over by this group; once set, the group no longer updates. */
    Vector finished = null;
    /** Per-actor motion data for the orbiting and wandering states. */
    private Hashtable actorData;
    /**
     * Random state switches for the group.
     * Each entry has six fields:
     * 0: chance out of 2000; the roll is reduced by this value before the next entry is tried.
     * 1: maximum horizontal distance to the player for the entry to fire.
     * 2: state to enter.
     * 3: speed for the new state, or -1 to keep the current speed.
     * 4: fire mask applied to all actors of the group.
     * 5: duration in milliseconds before returning to the base state, or -1 to stay.
     */
    int[][] stateTable = null;
    /** The state the group started in; temporary states return to it. */
    int baseState = -1;
    /** Speed of the base state, restored when the group returns to it. */
    private int savedSpeed = -1;

    /** The current group state. */
    int state = -1;
    /** State entered after certain states finish, or -1 for the default. */
    int nextState = -1;
    /** Remaining time in milliseconds before a temporary state reverts to {@link #baseState}, or -1. */
    private int holdTimer = -1;
    /** Replaces the built-in random chances when not -1. */
    int overrideChance = -1;

    /** The current group speed. */
    private int speed = -1;
    /**
     * Lower end of the speed range; when both ends are set,
     * the group speed is taken from this range.
     */
    private int rangeLow = Integer.MIN_VALUE;
    /** Upper end of the speed range, see {@link #rangeLow}. */
    private int rangeHigh = Integer.MAX_VALUE;
    /** Fire mask (weapon enable bits) applied to all actors. */
    private int fireMask = 32767;

    /** Current movement mode within the state. */
    private int mode;
    /** General-purpose timeout in milliseconds. */
    private int timeout;

    /** Bounding box of the actors, updated by {@link #computeBounds()}. */
    private int minY;
    /** @see #minY */
    private int minX;
    /** @see #minY */
    private int maxX;
    /** @see #minY */
    private int maxY;
    /** Steering direction; for even-indexed actors in mode 11, and the phase of state 16. */
    int turnDirX;
    /** Steering direction for odd-indexed actors in mode 11. */
    private int turnDirY;
    /** Group X-offset, applied to actor positions until committed. */
    int offsetX;
    /** Group Y-offset, applied to actor positions until committed. */
    int offsetY;
    /** Target X-offset of the current move. */
    private int targetX;
    /** Target Y-offset of the current move. */
    private int targetY;
    /** Center X-axis point for circular motion. */
    private int centerX;
    /** Center Y-axis point for circular motion. */
    private int centerY;
    /** Start angle for circular motion, in hundredths of a degree. */
    private int angleFrom;
    /** Target angle for circular motion, in hundredths of a degree. */
    private int angleTo;
    /** Current angle on the circle during circular motion. */
    private int angle;
    /** Radius of the circular motion. */
    private int radius;
    /** Angle step per update of the circular motion. */
    private int angleStep;
    /** Chance out of 2000 per update that a member breaks off toward the player. */
    int encounterChance = 0;
    /** Whether actors face their direction of travel during moves. */
    boolean keepFacing;
    /** Whether off-screen actors are wrapped back to the top instead of removed. */
    boolean retreat;

    /**
     * Adds a unit to the group.
     * @param s unit
     */
    public final void addActor(Sprite s) {
        // Member order matters: several states treat index 0 or firstElement() specially, and
        // others split members into even and odd indices, so insertion order decides each unit's
        // role.
        this.actors.addElement(s);
        // The back-link is what state 11 reads (kid.target == null) to decide whether a newly
        // created unit still needs to join this group.
        s.target = this;
    }

    /**
     * Removes a unit from the group.
     * @param s unit
     */
    public final void removeActor(Sprite s) {
        // removeElement drops only the first occurrence; the link is cleared even when the unit
        // was not in this group, so call this only for a member.
        this.actors.removeElement(s);
        s.target = null;
    }

    /**
     * Marks an object as handed over by the group.
     * @param object handed over object
     */
    private void markDone(Object object) {
        // The vector is created on the first hand-over; from then on, while it stays non-null,
        // update() returns at once.
        if (finished == null) {
            finished = new Vector();
        }
        finished.addElement(object);
    }

    /**
     * Tests whether the unit has left the bottom of the map.
     * @param s unit
     * @return true if the unit is below the map
     */
    private static boolean isOffScreen(Sprite s) {
        // Compares the Y position, converted by worldToUnits, with the map height plus two, so a
        // unit counts as gone only once it is more than two units past the map height.
        return 
            MathUtil.worldToUnits(s.getPosY()) > GameScene.world.mapHeight + 2;
    }

    /**
     * Computes the bounding box of all actors in the group.
     */
    private void computeBounds() {
        // Starting from the opposite extremes lets the first member set all four bounds; with no
        // members they keep these sentinel values. Bounds come from getPosX/getPosY, so they
        // include the current group offset.
        this.minY = Integer.MAX_VALUE;
        this.minX = Integer.MAX_VALUE;
        this.maxX = Integer.MIN_VALUE;
        this.maxY = Integer.MIN_VALUE;
        for (int i = 0; i < actors.size(); i++) {
            final Sprite s = (Sprite) actors.elementAt(i);
            final int x = s.getPosX();
            final int y = s.getPosY();
            this.minY = Math.min(this.minY, y);
            this.minX = Math.min(this.minX, x);
            this.maxX = Math.max(this.maxX, x);
            this.maxY = Math.max(this.maxY, y);
        }
    }

    /**
     * Commits all actor positions relative to the group offset vector.
     */
    private void commitPositions() {
        // Nothing to fold when both offsets are zero. Each unit's reported position is read while
        // the offset still applies, and only then are the offsets cleared; clearing first would
        // shift every unit back by the offset. Example: offset (0, 300) and a unit reporting Y
        // 1300 leave posY at 1300 and offsetY at 0, so the unit does not jump.
        if ((this.offsetX != 0) || (this.offsetY != 0)) {
            int i = this.actors.size();
            while (--i >= 0) {
                final Unit unit = (Unit) this.actors.elementAt(i);
                unit.posX = unit.getPosX();
                unit.posY = unit.getPosY();
            }
            this.offsetX = 0;
            this.offsetY = 0;
        }
    }
    
    /**
     * Computes the world-space position of a formation row relative to the camera.
     * @param row formation row
     * @return world-space position
     */
    public static int rowY(final int row) {
        // The half tile centres the position inside the row, and adding the camera Y makes row 0
        // the top row of the current view. Example: row 2 gives tileToFixed(2) plus half a tile
        // below the camera's Y.
        return MathUtil.tileToFixed(row) + MathUtil.tileToFixed(1) / 2 + GameScene.getCameraY();
    }
    
    /**
     * Sets the fire mask of all actors.
     * @param mask fire mask to apply to all actors
     */
    public final void setFireMask(final int mask) {
        // The field keeps the mask so setState() can reapply it to every member on each state
        // change; narrowing to short keeps only the low 16 bits, which the default 32767 fits.
        this.fireMask = mask;
        int i = this.actors.size();
        while (--i >= 0) {
            ((Unit) this.actors.elementAt(i)).fireMask = (short) mask;
        }
    }
    
    /**
     * A speed is drawn only when both ends differ from their sentinels, and the draw happens now
     * as well as on a later setState() that finds speed at -1. Passing Integer.MIN_VALUE or
     * Integer.MAX_VALUE for either end disables the range without touching the current speed.
     */
    public final void setRange(final int lo, final int hi) {
        this.rangeLow = lo;
        this.rangeHigh = hi;
        if ((lo != Integer.MIN_VALUE) && (hi != Integer.MAX_VALUE)) {
            this.speed = Sprite.toTicks(MathUtil.random(lo, hi));
        }
    }
    
    /**
     * Returns the override chance if set, else the given chance.
     * @param chance built-in chance
     * @return chance to use
     */
    private int overrideOr(final int chance) {
        // -1 marks the override as unset.
        return (this.overrideChance != -1) ? this.overrideChance : chance;
    }
    
    /**
     * Arranges the group into an initial formation.
     * @param location column of the formation
     * @param depth row of the formation
     * @param type formation type
     */
    public final void arrange(final int location, final int depth, final int type) {
        // location is a column and depth a row in tiles, turned into positions by tileToFixed()
        // and rowY(); every layout places actor i by its index, so vector order decides the shape.
        // Types other than 1 to 5 move nobody.
        switch (type) {
            case 1: {
                for (int i = 0; i < this.actors.size(); i++) {
                    final Sprite s = (Sprite) this.actors.elementAt(i);
                    // Single column with two rows between actors, counting upward from depth.
                    // Example: depth 5 places four actors on rows 5, 3, 1 and -1, the last one
                    // above the view.
                    s.teleport(MathUtil.tileToFixed(location), rowY(depth - (i << 1)));
                }
                break;
            }
            case 2: {
                // The line grows from location toward the nearer side edge, two columns per actor.
                // Example: map width 12 and location 3 give columns 3, 1, -1; location 9 gives 9,
                // 11, 13.
                final int left = (location < (GameScene.world.mapWidth / 2)) ? -1 : 1;
                for (int i = 0; i < this.actors.size(); i++) {
                    final Sprite s = (Sprite) this.actors.elementAt(i);
                    final int rowX = location + ((i << 1) * left);
                    s.teleport(MathUtil.tileToFixed(rowX), rowY(depth));
                }
                break;
            }
            case 3:
                for (int i = 0; i < this.actors.size(); i++) {
                    final Sprite s = (Sprite) this.actors.elementAt(i);
                    // Block four wide: column location + 2·(i mod 4), one row higher for every
                    // four actors. Example: actor 5 lands two columns right of location, one row
                    // above depth.
                    final int stepX = location + ((i & 0x3) << 1);
                    s.teleport(MathUtil.tileToFixed(stepX), rowY(depth - (i >> 2)));
                }
                break;
            case 4: {
                int diaHalfX = 0;
                int diaDepth = 0;
                for (int i = 0; i < this.actors.size(); i++) {
                    final Sprite s = (Sprite) this.actors.elementAt(i);
                    // ((diaDepth & 1) << 1) >> 1 equals diaDepth & 1, shifting odd rows one column
                    // right into the gaps of the row below. Example: actors 0 to 3 sit at location
                    // +0, +2, +4, +6 on depth; 4 to 6 at +1, +3, +5 one row up; actor 7 starts the
                    // next row at +0.
                    final int diaX = location + (diaHalfX << 1) + (((diaDepth & 1) << 1) >> 1);
                    s.teleport(MathUtil.tileToFixed(diaX), rowY(depth - diaDepth));
                    // The row limit is four on even rows and three on odd rows.
                    if (++diaHalfX >= (4 - (diaDepth & 1))) {
                        diaHalfX = 0;
                        ++diaDepth;
                    }
                }
                break;
            }
            case 5: {
                int row = 0;
                int col = 0;
                for (int i = 0; i < this.actors.size(); i++) {
                    final Sprite s = (Sprite) this.actors.elementAt(i);
                    // Triangle whose row r holds r+1 actors, centred by subtracting r, since ((row
                    // << 1) >> 1) is just row. Example: row 0 at location, row 1 at location -1
                    // and +1, row 2 at -2, 0 and +2.
                    final int spawnX = location + (col << 1) - ((row << 1) >> 1);
                    s.teleport(MathUtil.tileToFixed(spawnX), rowY(depth - row));
                    // Moving to the next row once col passes row is what makes each row one wider
                    // than the one above.
                    if (++col > row) {
                        col = 0;
                        ++row;
                    }
                }
                break;
            }
        }
    }

    /**
     * Updates the entire group. 
     */
    public final void update() {
        // Once anything was handed over, the whole update, including random events and hold
        // timers, is skipped.
        if (this.finished != null) {
            return;
        }
        final FormationGroup group = this;
        switch (group.state) {
            case 1: {
                // Plain descent: only the offset grows, so every member moves together by speed
                // per call. The scan runs from the end so remaining indices stay valid if
                // updateActor() takes a unit out of the vector.
                group.offsetY += group.speed;
                int i = group.actors.size();
                while (--i >= 0) {
                    final Unit unit = (Unit) group.actors.elementAt(i);
                    if (isOffScreen(unit)) {
                        group.updateActor(unit);
                    }
                }
                break;
            }   
            case 2: {
                group.offsetY += group.speed;
                // The X offset follows the sine of the distance descended, so the group weaves
                // while falling; the factor is 48, because * binds before <<, and the division by
                // 255 matches how every sin/cos product in this class is scaled back.
                group.offsetX = MathUtil.toFixed(MathUtil.sin(MathUtil.fromFixed(group.offsetY)) * 24 << 1) / 255;
                int i = group.actors.size();
                while (--i >= 0) {
                    final Unit unit = (Unit) group.actors.elementAt(i);
                    if (isOffScreen(unit)) {
                        group.updateActor(unit);
                    }
                }
                break;
            }
            case 3: {
                // The approach of mode 19 is followed by the arc of mode 3, which reuses the
                // angleFrom and angleTo that setState(3) stored in whole degrees; setMode(3) then
                // scales them by 100. After the arc the offset is folded in, so the next state
                // starts from a zero offset.
                if (group.advance()) {
                    switch (group.mode) {
                        case 2:
                        case 19:
                            // Passing true makes the members turn along the arc's tangent while it
                            // runs.
                            group.setMode(3, group.angleFrom, group.angleTo, true);
                            break;
                        default:
                            group.commitPositions();
                            // nextState, when set, chooses where the swoop leads; otherwise the
                            // group falls in state 1.
                            group.setState((group.nextState != -1) ? group.nextState : 1);
                            break;
                    }
                }
                break;
            }
            case 4:
            case 5: {
                // Entry ends in either mode 1 (drop into view) or mode 17 (move back up to the
                // same line); both then switch to the endless side-to-side sweep of mode 15, which
                // advance() reports complete on every call but which this switch ignores.
                if (group.advance()) {
                    switch (group.mode) {
                        case 1:
                        case 17:
                            group.setMode(15, 0, 0, group.keepFacing);
                            break;
                    }
                }
                break;
            }
            case 6: {
                // Zig-zag descent: after the drop into view the group sweeps toward the side with
                // more room, steps down a tile, sweeps back, and repeats until the bottom of its
                // bounds nears the bottom of the view; then it centres and falls in state 1.
                if (group.advance()) {
                    int i = group.actors.size();
                    while (--i >= 0) {
                        final Unit unit = (Unit) group.actors.elementAt(i);
                        if (isOffScreen(unit)) {
                            group.updateActor(unit);
                        }
                    }
                    switch (group.mode) {
                        case 1: {
                            group.computeBounds();
                            final MapLevel world = GameScene.world;
                            final int screenMaxX = MathUtil.worldToUnits(group.maxX);
                            final int screenMinX = MathUtil.worldToUnits(group.minX);
                            // Free columns on the right are compared with free columns on the
                            // left: mode 6 heads right when the right has more room, mode 4 heads
                            // left otherwise. Example: map width 12 and bounds from column 2 to 5
                            // give 7 > 2, so the group goes right.
                            final int maxXMinXDiff = world.mapWidth - screenMaxX;
                            if (maxXMinXDiff > screenMinX) {
                                group.setMode(6, 0, 0, false);
                            } else {
                                group.setMode(4, 0, 0, false);
                            }
                            break;
                        }
                        case 4:
                            group.setMode(5, 0, 0, group.keepFacing);
                            break;
                        case 5: {
                            group.computeBounds();
                            // The threshold is three tiles above the bottom of the view (camera Y
                            // plus screen height); once the lowest member passes it, mode 18
                            // centres the group instead of another sweep.
                            if ((group.maxY > (GameScene.getCameraY() + MathUtil.toFixed(SpriteStore.screenHeight))
                                    - MathUtil.tileToFixed(3))) {
                                group.setMode(18, 0, 0, group.keepFacing);
                            } else {
                                group.setMode(6, 0, 0, group.keepFacing);
                            }
                            break;
                        }
                        case 6:
                            group.setMode(7, 0, 0, group.keepFacing);
                            break;
                        case 7: {
                            group.computeBounds();
                            if ((group.maxY > (GameScene.getCameraY() + MathUtil.toFixed(SpriteStore.screenHeight))
                                    - MathUtil.tileToFixed(3))) {
                                group.setMode(18, 0, 0, group.keepFacing);
                            } else {
                                group.setMode(4, 0, 0, group.keepFacing);
                            }
                            break;
                        }
                        case 18:
                            // Mode 18 has centred the group, so it leaves the zig-zag and falls in
                            // state 1.
                            group.setState(1);
                            break;
                    }
                }
                break;
            }
            case 7: {
                // Same pattern as state 6, but modes 8 and 9 move sideways and one tile down at
                // once, giving a diagonal zig-zag; mode 18 in this state also drops half a tile,
                // as setMode() checks for state 7.
                if (group.advance()) {
                    int i = group.actors.size();
                    while (--i >= 0) {
                        final Unit unit = (Unit) group.actors.elementAt(i);
                        if (isOffScreen(unit)) {
                            group.updateActor(unit);
                        }
                    }
                    switch (group.mode) {
                        case 1: {
                            group.computeBounds();
                            final MapLevel world = GameScene.world;
                            final int screenMaxX = MathUtil.worldToUnits(group.maxX);
                            final int screenMinX = MathUtil.worldToUnits(group.minX);
                            final int maxXMinXDiff = world.mapWidth - screenMaxX;
                            if (maxXMinXDiff > screenMinX) {
                                // Same side choice as in state 6: mode 9 heads right, mode 8 heads
                                // left.
                                group.setMode(9, 0, 0, false);
                            } else {
                                group.setMode(8, 0, 0, false);
                            }
                            break;
                        }
                        case 8: {
                            group.computeBounds();
                            if ((group.maxY > (GameScene.getCameraY() + MathUtil.toFixed(SpriteStore.screenHeight))
                                    - MathUtil.tileToFixed(3))) {
                                group.setMode(18, 0, 0, group.keepFacing);
                            } else {
                                group.setMode(9, 0, 0, group.keepFacing);
                            }
                            break;
                        }
                        case 9: {
                            group.computeBounds();
                            if ((group.maxY > (GameScene.getCameraY() + MathUtil.toFixed(SpriteStore.screenHeight))
                                    - MathUtil.tileToFixed(3))) {
                                group.setMode(18, 0, 0, group.keepFacing);
                            } else {
                                group.setMode(8, 0, 0, group.keepFacing);
                            }
                            break;
                        }
                        case 18: {
                            group.setState(1);
                            break;
                        }
                    }
                }
                break;
            }
            case 8:
            case 9: {
                // The modes set up by setState(8) and setState(9) (the squeeze of mode 10, the
                // patrol and paired attacks of modes 11 to 14) switch among themselves inside
                // advance(), so the result is not needed here.
                group.advance();
                break;
            }
            case 10: {
                // Members fly on their own toward the aim setState(10) gave them; the group only
                // handles those that leave the map.
                int i = group.actors.size();
                while (--i >= 0) {
                    final Unit unit = (Unit) group.actors.elementAt(i);
                    if (isOffScreen(unit)) {
                        group.updateActor(unit);
                    }
                }
                break;
            }
            case 11: {
                // The group waits while any member's definition has a dockType; with no such
                // member, or no members at all, it moves on to nextState or state 1.
                int i = group.actors.size();
                boolean done = true;
                while (--i >= 0) {
                    final Unit unit = (Unit) group.actors.elementAt(i);
                    if (unit.getDef().dockType != -1) {
                        done = false;
                        break;
                    }
                }
                if (done) {
                    if (group.nextState == -1) {
                        group.setState(1);
                    } else {
                        group.setState(group.nextState);
                    }
                }
                break;
            }
            case 12: {
                group.offsetY += group.speed;
                // Rotation grows by 1250 per call and is divided by 1000 before being added to
                // each member's own angle, i.e. 1.25 degrees per call; after 8 calls the formation
                // has turned 10 degrees. Meanwhile offsetY grows by speed, so the circle also
                // drifts down.
                group.angle += 1250;
                int i = group.actors.size();
                while (--i >= 0) {
                    final Unit unit = (Unit) group.actors.elementAt(i);
                    // Relies on an entry created for each member by setState(12); radius and start
                    // angle are measured from centerX/centerY, which exclude the offset, so the
                    // offset still adds the drift on top.
                    final int[] data = (int[]) group.actorData.get(unit);
                    final int r = data[0];
                    final int ra = data[1];
                    // Polar position around the centre: sine for X and minus cosine for Y, scaled
                    // back by 255 like every other sin/cos product here.
                    unit.posX = group.centerX + (MathUtil.sin(ra + (group.angle / 1000)) * r) / 255;
                    unit.posY = (group.centerY - (MathUtil.cos(ra + (group.angle / 1000)) * r) / 255);
                    if (isOffScreen(unit)) {
                        group.updateActor(unit);
                    }
                }
                break;
            }
            case 13: {
                if (group.actors.size() != 0) {
                    // Per call a release happens with chance 50 in 2000 (2.5 %), or overrideChance
                    // in 2000 when set. Members leave one at a time from the front of the vector.
                    final int divisor = group.overrideOr(50);
                    if (MathUtil.random(2000) < divisor) {
                        final Unit unit = (Unit) group.actors.firstElement();
                        group.removeActor(unit);
                        // The released unit appears at a random X across the width of the view and
                        // five tiles above its top.
                        unit.posX = GameScene.getCameraX() + MathUtil.random(MathUtil.toFixed(SpriteStore.screenWidth));
                        unit.posY = (GameScene.getCameraY() - MathUtil.tileToFixed(5));
                        // Each released unit gets its own new group, whose first setState() also
                        // fixes its base state and base speed.
                        final FormationGroup newGroup = GameScene.world.addGroup();
                        newGroup.addActor(unit);
                        newGroup.setState((group.nextState != -1) ? group.nextState : 1);
                        // setState(13) removed every member from the scene, so each one is queued
                        // back in only when it is released.
                        GameScene.queueEntity(unit);
                        // The unit gets its own speed from the range, and setRange() on the new
                        // group draws a fresh group speed after setState() has already stored
                        // savedSpeed.
                        if ((group.rangeLow != Integer.MIN_VALUE) && (group.rangeHigh != Integer.MAX_VALUE)) {
                            unit.setSpeed(MathUtil.random(group.rangeLow, group.rangeHigh));
                            newGroup.setRange(group.rangeLow, group.rangeHigh);
                        }
                        GameScene.world.currentGroup = null;
                    }
                }
                break;
            }
            case 14: {
                int i = group.actors.size();
                while (--i >= 0) {
                    final Unit unit = (Unit) group.actors.elementAt(i);
                    // Each entry holds the wander centre X and Y, its target X and Y, a phase
                    // speed, and the X and Y phases in hundredths of a degree, all filled in by
                    // setState(14).
                    final int[] data = (int[]) group.actorData.get(unit);
                    int baseX = data[0];
                    int baseY = data[1];
                    final int targetX = data[2];
                    final int targetY = data[3];
                    final int tgtStep = data[4];
                    // Both phases advance by step·50/1000 per call, the step scaled to a 50 ms
                    // call. Example: step 5000 adds 250, i.e. 2.5 degrees, to each phase per call.
                    final int phaseX = data[5] += (tgtStep * 50) / 1000;
                    final int phaseY = data[6] += (tgtStep * 50) / 1000;
                    // The sideways swing reaches two thirds of the screen width and the vertical
                    // swing a quarter of the screen height, both in fixed-point.
                    final int scaleX = MathUtil.toFixed((SpriteStore.screenWidth << 1) / 3);
                    final int scaleY = MathUtil.toFixed(SpriteStore.screenHeight / 4);
                    // drift the wander center toward its target
                    if ((targetX != baseX) || (targetY != baseY)) {
                        final int dx = targetX - baseX;
                        final int dy = targetY - baseY;
                        // Same stepping rule as the straight moves of advance(), but paced by the
                        // unit definition's speed. Example: dx 900, dy 300 and speed 100 give 9
                        // steps, moving the centre by 100 and 33 this call. Once the centre equals
                        // the target it stays put.
                        final int ticks = Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)) / unit.getDef().speed);
                        baseX += dx / ticks;
                        baseY += dy / ticks;
                        data[0] = baseX;
                        data[1] = baseY;
                    }
                    // Separate sine and cosine phases make each unit trace its own looping path
                    // around the drifting centre.
                    unit.posX = baseX + ((MathUtil.sin(phaseX / 100) * scaleX) / 255);
                    unit.posY = baseY + ((MathUtil.cos(phaseY / 100) * scaleY) / 255);
                }
                break;
            }
            case 15: {
                if (group.advance()) {
                    // While the sweep runs, members that fall past the map are handled and their
                    // parts returned to their default state.
                    int i = group.actors.size();
                    while (--i >= 0) {
                        final Unit unit = (Unit) group.actors.elementAt(i);
                        if (isOffScreen(unit)) {
                            group.updateActor(unit);
                            final Sprite2[] parts = unit.parts;
                            int j = parts.length;
                            while (--j >= 0) {
                                parts[j].setDefaultState();
                            }
                        }
                    }
                    // After the 1000 ms hold set by setState(15), the group heads for the side
                    // with more room, then shuttles between modes 8 and 9, each a move to one edge
                    // plus one tile down.
                    switch (group.mode) {
                        case 1:
                        case 16: {
                            group.computeBounds();
                            final MapLevel world = GameScene.world;
                            final int maxX = MathUtil.worldToUnits(group.maxX);
                            final int minX = MathUtil.worldToUnits(group.minX);
                            if ((world.mapWidth - maxX) > minX) {
                                group.setMode(9, 0, 0, false);
                            } else {
                                group.setMode(8, 0, 0, false);
                            }
                            break;
                        }
                        case 8: {
                            group.setMode(9, 0, 0, group.keepFacing);
                            break;
                        }
                        case 9: {
                            group.setMode(8, 0, 0, group.keepFacing);
                            break;
                        }
                    }
                }
                break;
            }
            case 16: {
                if (group.advance()) {
                    // turnDirX holds the phase here, set to 1 by setState(16): phase 1 waits,
                    // moves under the player and starts attacks; phase 2 waits again, changes the
                    // first member's parts and moves back.
                    switch (group.turnDirX) {
                        case 1:
                            switch (group.mode) {
                                case 2: {
                                    // Only the first member's animators are checked; one starts
                                    // when its spec has class 1 and a chain index, and its target
                                    // unit is absent or engaged.
                                    final Unit unit = (Unit) group.actors.firstElement();
                                    final Actor[] animators = unit.animators;
                                    int i = animators.length;
                                    while (--i >= 0) {
                                        final Actor animator = animators[i];
                                        final Sprite2 target = animator.getTargetUnit();
                                        if (animator.getSpec().classId == 1 && animator.getSpec().chainIndex != -1
                                                && ((target == null) || target.isEngaged())) {
                                            animator.start();
                                        }
                                    }
                                    // The attack hold lasts 4000 ms before phase 2.
                                    group.setMode(16, 4000, 0, group.keepFacing);
                                    group.turnDirX = 2;
                                    break;
                                }
                                case 16: {
                                    // With the offset folded in, the mode 2 target is the
                                    // displacement from the current centre: X lines up with the
                                    // player, and Y puts the centre five tiles above the bottom of
                                    // the view.
                                    group.commitPositions();
                                    group.computeBounds();
                                    final int u = ((group.minX + group.maxX) / 2);
                                    final int v = ((group.minY + group.maxY) / 2);
                                    final int displacement = MathUtil.toFixed(SpriteStore.screenHeight) - MathUtil.tileToFixed(5);
                                    group.setMode(2,
                                            GameScene.player.getPosX() - u, GameScene.getCameraY() - v + displacement, group.keepFacing);
                                    break;
                                }
                            }
                            break;
                        case 2:
                            switch (group.mode) {
                                case 16: {
                                    group.commitPositions();
                                    if (group.actors.size() != 0) {
                                        final Unit unit = (Unit) group.actors.firstElement();
                                        final Sprite2[] parts = unit.parts;
                                        for (int i = parts.length; --i >= 0;) {
                                            // Every part of the first member goes to state 2
                                            // before mode 17 moves the group back up.
                                            parts[i].setState((byte) 2, 0, 0);
                                        }
                                    }
                                    group.setMode(17, 0, 0, group.keepFacing);
                                    break;
                                }
                                case 17: {
                                    // Parts are restored before the base state is re-entered; an
                                    // empty group skips this but still returns.
                                    if (group.actors.size() != 0) {
                                        final Unit unit = (Unit) group.actors.firstElement();
                                        final Sprite2[] parts = unit.parts;
                                        int i = parts.length;
                                        while (--i >= 0) {
                                            parts[i].setDefaultState();
                                        }
                                    }
                                    group.setState(group.baseState);
                                    break;
                                }
                            }
                            break;
                    }
                }
                break;
            }
            case 17: {
                if (group.advance()) {
                    // setState(17) started a move to the middle of the view; the group then holds
                    // 5000 ms, moves back up with mode 17 and returns to its base state.
                    switch (group.mode) {
                        case 2: {
                            group.setMode(16, 5000, 0, group.keepFacing);
                            break;
                        }
                        case 16: {
                            group.setMode(17, 0, 0, group.keepFacing);
                            break;
                        }
                        case 17: {
                            group.setState(group.baseState);
                            break;
                        }
                    }
                }
                break;
            }
            case 18: {
                if (group.advance()) {
                    switch (group.mode) {
                        case 2: {
                            group.setMode(16, 5000, 0, group.keepFacing);
                            break;
                        }
                        case 16: {
                            // Same sequence as state 17, with parts 1 and 2 of the first member
                            // set to state 7 when the hold ends; that member needs at least three
                            // parts.
                            group.setMode(17, 0, 0, group.keepFacing);
                            if (group.actors.size() != 0) {
                                final Unit unit = (Unit) group.actors.firstElement();
                                final Sprite2[] parts = unit.parts;
                                parts[1].setState((byte) 7, 0, 0);
                                parts[2].setState((byte) 7, 0, 0);
                            }
                            break;
                        }
                        case 17: {
                            group.setState(group.baseState);
                            break;
                        }
                    }
                }
                break;
            }
            case 19: {
                if (group.advance()) {
                    switch (group.mode) {
                        case 2: {
                            // At the end of the five-tile climb, each part of kind 11 of the first
                            // member that is not engaged is loaded, a sound plays, and mode 17
                            // moves the group down again.
                            if (group.actors.size() != 0) {
                                final Unit unit = (Unit) group.actors.firstElement();
                                int i = unit.parts.length;
                                while (--i >= 0) {
                                    final Sprite2 part = unit.parts[i];
                                    if ((part.def.kind == 11) && (!part.isEngaged())) {
                                        part.load();
                                    }
                                }
                            }
                            GameMidlet.playSound(14);
                            group.setMode(17, 0, 0, group.keepFacing);
                            break;
                        }
                        case 17: {
                            group.setState(group.baseState);
                            break;
                        }
                    }
                }
                break;
            }
            case 20: {
                switch (group.mode) {
                    // Mode 1 was set by setState(20) after each member got its own moveTo(); the
                    // group waits until no member is still moving, zeroing the speed of those that
                    // stopped, then sets mode 0 and does nothing more in this state.
                    case 1: {
                        boolean keepGoing = false;
                        int i = group.actors.size();
                        while (--i >= 0) {
                            Unit px = (Unit) group.actors.elementAt(i);
                            if (px.moveMode == 0) {
                                px.speed = 0;
                                continue;
                            }
                            keepGoing = true;
                        }
                        if (!keepGoing) {
                            group.mode = 0;
                        }
                        break;
                    }
                }
                break;
            }
            case 22:
            case 23:
            case 24:
            case 25: {
                int i = group.actors.size();
                // The loop stops before index 0, so only members from index 1 on are controlled
                // here.
                while (--i >= 1) {
                    final Unit unit = (Unit) group.actors.elementAt(i);
                    if (unit.moveMode == 0) {
                        unit.speed = 0;
                    }
                    // A member fires with the group's mask only once it has stopped and is on
                    // screen; moving or off-screen members get mask 0.
                    if ((unit.moveMode == 0) && unit.isOnScreen(unit.getDef().frameId)) {
                        unit.fireMask = (short) group.fireMask;
                    } else {
                        unit.fireMask = 0;
                    }
                }
                break;
            }
        }
        // Each call has an encounterChance in 2000 chance to send one member at the player; states
        // 3, 8 and 9 never release one.
        if ((group.encounterChance != 0) && (group.actors.size() != 0)
                && (MathUtil.random(2000) < group.encounterChance)) {
            switch (group.state) {
                case 3:
                case 8:
                case 9:
                    break;
                default: {
                    // a member on the front row breaks off toward the player
                    final Vector candidates = new Vector();
                    group.computeBounds();
                    int i = group.actors.size();
                    while (--i >= 0) {
                        final Unit unit = (Unit) group.actors.elementAt(i);
                        // Candidates share the row (after worldToUnits) of the group's largest Y,
                        // are above the player, and have a heading strictly between 45 and 135.
                        final int actorY = MathUtil.worldToUnits(unit.getPosY());
                        final int groupY = MathUtil.worldToUnits(group.maxY);
                        if ((actorY == groupY) && (actorY < MathUtil.worldToUnits(GameScene.player.getPosY()))
                                && (unit.heading > 45) && (unit.heading < 135)) {
                            candidates.addElement(unit);
                        }
                    }
                    if (candidates.size() > 0) {
                        final Unit unit = (Unit) candidates.elementAt(MathUtil.random(candidates.size()));
                        // The offset-applied position is written into posX/posY before the unit
                        // leaves, so it keeps its place once the group offset no longer applies to
                        // it.
                        unit.posX = unit.getPosX();
                        unit.posY = unit.getPosY();
                        group.removeActor(unit);
                        // Aimed straight at the player and given its definition's speed, the unit
                        // then flies on its own.
                        unit.setAngle(Sprite.computeAngle(GameScene.player.getPosX() - unit.getPosX(),
                                GameScene.player.getPosY() - unit.getPosY()));
                        unit.setSpeed(unit.getDef().speed);
                    }
                    break;
                }
            }
        }
        // Random events run only in the base state and not while mode 1 or 17 is running. One roll
        // of 0 to 1999 is made; rows are tried from the last to the first, and each row that does
        // not fire subtracts its chance, so rows share the roll in consecutive slices and any
        // chance left over means no switch.
        if ((group.stateTable != null) && (group.state == group.baseState)
                && (group.mode != 1) && (group.mode != 17)) {
            group.computeBounds();
            int random = MathUtil.random(2000);
            // Horizontal distance between the group centre and the player, less toFixed(24)/2; a
            // row fires only when this is below its own limit in tiles.
            final int distX = Math.abs(((group.minX + group.maxX) / 2) - GameScene.player.getPosX())
                            - (MathUtil.toFixed(24) / 2);
            for (int i = group.stateTable.length; --i >= 0;) {
                final int[] event = group.stateTable[i];
                // A row that wins the roll but fails the distance test still subtracts its chance.
                // Example: last row chance 100, the row before it 50, roll 120: the last row fails
                // (120 ≥ 100), the roll drops to 20, and the earlier row fires if the player is
                // within its distance.
                if ((random < event[0]) && (distX < MathUtil.tileToFixed(event[1]))) {
                    // Folding the offset first lets the new state compute its targets from a zero
                    // offset.
                    group.commitPositions();
                    if (event[3] != -1) {
                        // Set before setState() so it is kept, because setState() only derives a
                        // speed while speed is -1; if the new state is the base state, savedSpeed
                        // replaces it.
                        group.speed = Sprite.toTicks(event[3]);
                    }
                    group.setState(event[2]);
                    // Set after setState(), so the value holds even when that state re-enters the
                    // base state at once; -1 keeps the new state until something else changes it.
                    group.holdTimer = event[5];
                    int j = group.actors.size();
                    while (--j >= 0) {
                        final Unit unit = (Unit) group.actors.elementAt(j);
                        // The row's mask overrides the one setState() just wrote; the group's
                        // fireMask field is unchanged, so the next setState() restores it.
                        unit.fireMask = (short) event[4];
                        int k = unit.animators.length;
                        while (--k >= 0) {
                            unit.animators[k].resetTimer();
                        }
                    }
                    break;
                } else {
                    random -= event[0];
                }
            }
        } else if ((group.state != group.baseState) && (group.holdTimer != -1)) {
            // The hold shrinks by 50 per call. Example: a duration of 3000 lasts 60 calls, after
            // which the base state is re-entered.
            group.holdTimer -= 50;
            if (group.holdTimer <= 0) {
                group.holdTimer = -1;
                group.setState(group.baseState);
            }
        }
    }
    
    /** Handles an actor that left the map: wraps it back above the screen or removes it. */
    private void updateActor(final Unit unit) {
        // Without retreat the unit goes through die(false); with it the unit is wrapped back above
        // the view and the group restarts its base state.
        if (!retreat) {
            unit.die(false);
        } else {
            // Folding the offset first means the clamp and shift below apply to each unit's full
            // position.
            commitPositions();
            // X is clamped between one tile and mapWidth - 1 tiles so the wrapped unit stays
            // inside the map.
            final int left = MathUtil.tileToFixed(1);
            final int right = MathUtil.tileToFixed(GameScene.world.mapWidth - 1);
            unit.moveMode = 0;
            unit.setSpeed(0);
            // The unit's animators restart from the beginning of their chains and timers.
            for (int i = unit.animators.length; --i >= 0;) {
                unit.animators[i].resetChain();
                unit.animators[i].resetTimer();
            }
            unit.posX = Math.max(left, unit.posX);
            unit.posX = Math.min(right, unit.posX);
            // Moving it up by one and a half screen heights puts it back above the view.
            final int newY = unit.posY - (MathUtil.toFixed(SpriteStore.screenHeight) * 3) / 2;
            unit.posY = (newY);
            // Called once per wrapped unit, so several units leaving in one call restart the base
            // state several times.
            setState(baseState);
        }
    }

    /**
     * Enters a new group state.
     * Without a preset speed, the group uses the speed of the slowest member.
     * @param newState new group state
     */
    public final void setState(final int newState) {
        // leave the current state
        if (this.state > 0) {
            // Leaving state 2 or 12 folds the offset into positions, and leaving state 15 puts
            // every member's parts back in their default state; nothing is done while state is
            // still -1 or 0.
            switch (this.state) {
                case 2:
                    this.commitPositions();
                    break;
                case 12:
                    this.commitPositions();
                    break;
                case 15: {
                    int i = this.actors.size();
                    while (--i >= 0) {
                        final Unit unit = (Unit) this.actors.elementAt(i);
                        final Sprite2[] parts = unit.parts;
                        int j = parts.length;
                        while (--j >= 0) {
                            parts[j].setDefaultState();
                        }
                    }
                    break;
                }
            }
        }
        // mode is reset so a completion in the old mode cannot be acted on in the new state; most
        // cases below set their own mode.
        this.state = newState;
        this.mode = 0;
        // The speed is derived only while it is still -1: it starts from the slowest member's
        // definition speed (Integer.MAX_VALUE with no members), a set range replaces it with a
        // random value, and the result passes through Sprite.toTicks. Later changes come only from
        // state table rows, setRange() and the base-state restore.
        if (this.speed == -1) {
            this.speed = Integer.MAX_VALUE;
            int i = this.actors.size();
            while (--i >= 0) {
                final Unit unit = (Unit) this.actors.elementAt(i);
                this.speed = Math.min(this.speed, unit.getDef().speed);
            }
            // the speed range overrides the members' speed
            if ((this.rangeLow != Integer.MIN_VALUE) && (this.rangeHigh != Integer.MAX_VALUE)) {
                this.speed = Sprite.toTicks(MathUtil.random(this.rangeLow, this.rangeHigh));
            }
            this.speed = Sprite.toTicks(this.speed);
        }
        // Every state change reapplies the group mask and restarts each member's animator timers.
        int i2 = this.actors.size();
        while (--i2 >= 0) {
            final Unit unit = (Unit) this.actors.elementAt(i2);
            unit.fireMask = (short) fireMask;
            int j = unit.animators.length;
            while (--j >= 0) {
                unit.animators[j].resetTimer();
            }
        }
        // the first state entered becomes the base state
        if (this.baseState == -1) {
            this.baseState = newState;
            this.savedSpeed = this.speed;
        } else if (this.state == this.baseState) {
            this.speed = this.savedSpeed;
        }
        switch (this.state) {
            // States 1 and 2 set every member's angle and heading to 180 before the descent.
            case 1:
            case 2:
                for (int i = 0; i < this.actors.size(); i++) {
                    final Unit unit = (Unit) this.actors.elementAt(i);
                    unit.setAngle(180);
                    unit.resetHeading(180);
                }
                break;
            case 3: {
                // Arc entry: a horizontal move (destY equals the centre Y) brings the centre to
                // two tiles left of the map middle when it starts on the left, or three tiles
                // right of it otherwise; mode 3 then turns through a quarter circle of two-tile
                // radius.
                this.computeBounds();
                final int u = (this.minX + this.maxX) / 2;      // group center
                final int v = (this.minY + this.maxY) / 2;      // group center
                final int w = MathUtil.tileToFixed(GameScene.world.mapWidth / 2);
                final int x = v;
                final boolean turnLeft = (u < w);
                final int destX = (turnLeft) ? (w - MathUtil.tileToFixed(2))
                                             : (w + MathUtil.tileToFixed(3));
                final int destY = x;
                // Targets are offsets, i.e. destination minus current centre; passing true turns
                // members toward the move.
                this.setMode(19, destX - u, destY - v, true);
                this.radius = MathUtil.tileToFixed(2);
                // The circle centre is the approach's end moved down by the radius, so at 0 or 360
                // degrees (sine 0, cosine full) the arc starts exactly where the approach stops.
                // Example: on the left it ends at 90 degrees, one radius right and down, putting
                // the centre at the map middle; on the right it ends at 270 degrees, one tile
                // right of the middle.
                this.centerX = this.targetX;
                this.centerY = this.targetY + this.radius;
                // The left side runs 0 to 90 degrees and the right side 360 down to 270, mirror
                // images; setMode(3) later scales these by 100.
                this.angleFrom = (turnLeft) ? 0 : 360;
                this.angleTo = (turnLeft) ? 90 : 270;
                break;
            }
            case 4:
            case 5: {
                // If the centre is already more than toFixed(24) below the top of the view, mode
                // 17 moves it back up to that line; otherwise mode 1 lets the group drop until
                // every member has passed it.
                this.computeBounds();
                final int centerY = (this.minY + this.maxY) / 2;
                final int cameraY = GameScene.getCameraY();
                final int groupYOffset = MathUtil.toFixed(24);
                if (centerY > (groupYOffset + cameraY)) {
                    this.setMode(17, 0, 0, false);
                } else {
                    this.setMode(1, 0, 0, false);
                }
                break;
            }
            case 6:
            case 7:
                this.setMode(1, 0, 0, false);
                break;
            case 8: {
                // Even-indexed members start at column -2 and odd ones at column mapWidth + 1,
                // both outside the map on the player's current row; mode 10 then squeezes them in
                // from both sides over 2500 ms.
                int j = this.actors.size();
                while (--j >= 0) {
                    final Unit unit = (Unit) this.actors.elementAt(j);
                    switch (j & 1) {
                        case 0: {
                            final int posY = MathUtil.worldToUnits(GameScene.player.getPosY());
                            unit.setPosition(-2, posY);
                            break;
                        }
                        case 1:
                            unit.setPosition(GameScene.world.mapWidth + 1, MathUtil.worldToUnits(GameScene.player.getPosY()));
                            break;
                    }
                }
                this.setMode(10, 0, 0, false);
                break;
            }
            case 9: {
                // The start row is toFixed(24) above the top of the view; even members start at
                // column 0 with heading 90, odd ones at column mapWidth - 1 with heading 270, each
                // pushed a quarter of its sprite width further in.
                final int posY = MathUtil.worldToUnits(MathUtil.toFixed(-24) + GameScene.getCameraY());
                int j = this.actors.size();
                while (--j >= 0) {
                    final Unit unit = (Unit) this.actors.elementAt(j);
                    switch (j & 1) {
                        case 0:
                            unit.setPosition(0, posY);
                            unit.posX += MathUtil.toFixed(SpriteStore.getWidth(unit.getDef().frameId)) / 4;
                            unit.heading = 90;
                            break;
                        case 1:
                            unit.setPosition(GameScene.world.mapWidth - 1, posY);
                            unit.posX -= MathUtil.toFixed(SpriteStore.getWidth(unit.getDef().frameId)) / 4;
                            unit.heading = 270;
                            break;
                    }
                }
                // Mode 14 then carries them down while pairing the first two for attacks.
                this.setMode(14, 0, 0, false);
                break;
            }
            case 10: {
                int j = this.actors.size();
                while (--j >= 0) {
                    final Unit unit = (Unit) this.actors.elementAt(j);
                    // Each member's current position is fixed into posX/posY before aiming it at
                    // the player; its target speed comes from the group speed, and the flight is
                    // left to the units.
                    unit.posX = unit.getPosX();
                    unit.posY = unit.getPosY();
                    unit.setAngle(Sprite.computeAngle(GameScene.player.getPosX() - unit.getPosX(),
                            GameScene.player.getPosY() - unit.getPosY()));
                    unit.targetSpeed = this.speed * 100;
                }
                break;
            }
            case 11: {
                // Spawn ring geometry: the centre sits at half the map width and at mapHeight + 1
                // tiles minus one screen height; the two angles use mirrored X (w and w - u) with
                // the same Y, so even members come in along one side and odd ones along the other.
                final int u = MathUtil.tileToFixed(GameScene.world.mapWidth);
                final int v = MathUtil.tileToFixed(GameScene.world.mapHeight);
                final int w = MathUtil.tileToFixed(GameScene.world.mapWidth) / 2;
                final int x = MathUtil.tileToFixed(GameScene.world.mapHeight + 1)
                            - MathUtil.toFixed(SpriteStore.screenHeight);
                final int endAngle = Sprite.computeAngle(w, x - v);
                final int startAngle = Sprite.computeAngle(w - u, x - v);
                final int dist = MathUtil.toFixed(SpriteStore.screenWidth + SpriteStore.screenHeight);
                final int stagger = MathUtil.tileToFixed(4);
                short type = -1;
                int j = this.actors.size();
                while (--j >= 0) {
                    final Unit unit = (Unit) this.actors.elementAt(j);
                    // The transport type comes from a member without a parent whose definition has
                    // a dockType; since the loop runs backwards, the lowest such index wins.
                    if ((unit.getDef().dockType != -1) && (unit.parent == null)) {
                        type = unit.getDef().dockType;
                    }
                    switch (j & 1) {
                        case 0:
                            // Members are spread along their side's angle at distance dist, each
                            // later pair another four tiles out. Example: members 0 and 1 at dist,
                            // 2 and 3 at dist + 4 tiles.
                            unit.posX = w + ((MathUtil.sin(endAngle) * (dist + ((j / 2) * stagger))) / 255);
                            unit.posY = x + ((MathUtil.cos(endAngle) * (dist + ((j / 2) * stagger))) / 255);
                            unit.moveMode = 0;
                            unit.setAngle(360 - endAngle);
                            unit.heading = 180;
                            break;
                        case 1:
                            unit.posX = w + ((MathUtil.sin(startAngle) * (dist + ((j / 2) * stagger))) / 255);
                            unit.posY = x + ((MathUtil.cos(startAngle) * (dist + ((j / 2) * stagger))) / 255);
                            unit.moveMode = 0;
                            unit.setAngle(360 - startAngle);
                            unit.heading = 180;
                            break;
                    }
                    unit.setSpeed(unit.getDef().speed);
                }
                // spawn transport
                if (type != -1) {
                    // The transport starts at the ring centre, joins this group only if nothing
                    // has claimed it yet, and has its first kind-5 part (searched from the end)
                    // restarted.
                    final Unit kid = Unit.create(type, 0, 0, 180, true);
                    kid.posX = w;
                    kid.posY = x;
                    GameScene.world.addEvent(kid);
                    if (kid.target == null) {
                        this.addActor(kid);
                    }
                    for (int k = kid.parts.length; --k >= 0;) {
                        final Sprite2 part = kid.parts[k];
                        if (part.def.kind == 5) {
                            part.restart();
                            break;
                        }
                    }
                    // Handing the transport over sets finished, so update() does nothing for this
                    // group from now on.
                    this.markDone(kid);
                }
                break;
            }
            case 12: {
                this.actorData = new Hashtable();
                this.computeBounds();
                // The centre excludes the offset (hence the 2·offset subtraction), putting it in
                // the same frame as posX/posY; each member then stores its distance and angle from
                // it.
                this.centerX = (this.maxX + this.minX - (2 * this.offsetX)) / 2;
                this.centerY = (this.maxY + this.minY - (2 * this.offsetY)) / 2;
                for (int j = 0; j < this.actors.size(); j++) {
                    final Unit unit = (Unit) this.actors.elementAt(j);
                    final int dx = unit.posX - this.centerX;
                    final int dy = unit.posY - this.centerY;
                    int r = MathUtil.sqrt((dx * dx) + (dy * dy));
                    int ra = Sprite.computeAngle(dx, dy);
                    final int[] data = new int[]{r, ra};
                    this.actorData.put(unit, data);
                    unit.setAngle(180);
                    unit.resetHeading(180);
                }
                break;
            }
            case 13: {
                int j = this.actors.size();
                while (--j >= 0) {
                    final Unit unit = (Unit) this.actors.elementAt(j);
                    // Members leave the scene now; the update of state 13 brings them back one at
                    // a time.
                    GameScene.removeEntity(unit);
                }
                break;
            }
            case 14: {
                this.actorData = new Hashtable();
                for (int j = 0; j < this.actors.size(); j++) {
                    final Unit unit = (Unit) this.actors.elementAt(j);
                    // baseX and baseY here are the left and right X limits, four tiles in from
                    // each map edge; cameraY and cameraYHalf bound the target Y to the upper half
                    // of the view.
                    final int baseX = MathUtil.tileToFixed(4);
                    final int baseY = MathUtil.tileToFixed(GameScene.world.mapWidth - 4);
                    final int cameraY = GameScene.getCameraY();
                    final int cameraYHalf = GameScene.getCameraY() + (MathUtil.toFixed(SpriteStore.screenHeight) / 2);
                    final int tY = MathUtil.toFixed(SpriteStore.screenHeight / 4);
                    // A member already below the top of the view gets any start angle, one above
                    // it gets 90 to 270 degrees, in hundredths.
                    int angle = ((unit.posY > cameraY)
                            ? MathUtil.random(36000)
                            : MathUtil.random(9000, 27000));
                    int currentX = unit.posX;
                    // The stored centre Y is the current Y minus the cosine term the update will
                    // add, so the first call leaves the unit almost where it is; the X phase
                    // starts at 0 or 18000, where the sine is 0, for the same reason.
                    int currentY = unit.posY - ((MathUtil.cos(angle / 100) * tY) / 255);
                    int tgtX = currentX;
                    int tgtY = currentY;
                    int tgtSpeed = MathUtil.random(4500, 6000);
                    // Targets outside the limits are redrawn in the half of the band nearer to
                    // them. Example: an X left of the left limit is redrawn between that limit and
                    // the midpoint of the two limits.
                    if (tgtX < baseX) {
                        tgtX = (MathUtil.random(baseX, (baseX + baseY) / 2));
                    }
                    if (tgtX > baseY) {
                        tgtX = (MathUtil.random((baseX + baseY) / 2, baseY));
                    }
                    if (tgtY < cameraY) {
                        tgtY = (MathUtil.random(cameraY, (cameraY + cameraYHalf) / 2));
                    }
                    if (tgtY > cameraYHalf) {
                        tgtY = (MathUtil.random((cameraY + cameraYHalf) / 2, cameraYHalf));
                    }
                    final int[] data = new int[]{currentX, currentY, tgtX, tgtY, tgtSpeed,
                        18000 * MathUtil.random(2), angle
                    };
                    this.actorData.put(unit, data);
                    unit.setAngle(180);
                    unit.resetHeading(180);
                }
                break;
            }
            case 15: {
                // Needs a non-empty group (firstElement() throws otherwise) and a first member
                // with at least five parts; parts 1 to 4 go to state 3 with ±15, and mode 16 holds
                // for 1000 ms.
                final Unit sw = (Unit) this.actors.firstElement();
                sw.parts[1].setState((byte) 3, 15, 0);
                sw.parts[2].setState((byte) 3, -15, 0);
                sw.parts[3].setState((byte) 3, -15, 0);
                sw.parts[4].setState((byte) 3, 15, 0);
                this.setMode(16, 1000, 0, false);
                break;
            }
            case 16: {
                // The attack runs only when the group has members and every kind-7 part of the
                // first member is engaged; otherwise the base state is re-entered at once.
                boolean needsFire = !this.actors.isEmpty();
                Unit sw = null;
                if (!this.actors.isEmpty()) {
                    sw = (Unit) this.actors.firstElement();
                    int i = sw.parts.length;
                    while (--i >= 0) {
                        final Sprite2 part = sw.parts[i];
                        if (part.def.kind == 7 && !part.isEngaged()) {
                            needsFire = false;
                            break;
                        }
                    }
                }
                if (needsFire) {
                    sw.parts[1].setState((byte) 3, 15, 24);
                    sw.parts[2].setState((byte) 3, 5, 24);
                    sw.parts[3].setState((byte) 3, -15, 24);
                    sw.parts[4].setState((byte) 3, -5, 24);
                    // Phase 1 of the update starts after the 1000 ms hold set next.
                    this.turnDirX = 1;
                    this.setMode(16, 1000, 0, false);
                } else {
                    // Re-entering the base state from inside setState() restores savedSpeed and
                    // the fire masks straight away.
                    this.setState(this.baseState);
                }
                break;
            }
            case 18: {
                if (this.actors.size() != 0) {
                    // Parts of kind 11 go to state 6, then the movement shared with state 17
                    // follows.
                    final Unit screen = (Unit) this.actors.firstElement();
                    int i = screen.parts.length;
                    while (--i >= 0) {
                        final Sprite2 part = screen.parts[i];
                        if (part.def.kind == 11) {
                            part.setState((byte) 6, 0, 0);
                        }
                    }
                }
            }       // fall through
            case 17: {
                // With the offset folded in, the target is the displacement that brings the centre
                // of the bounds to the middle of the map width and of the view. Example: a centre
                // at three tiles on a twelve-tile map gives targetX = 3 tiles.
                this.commitPositions();
                this.computeBounds();
                final int cx = (this.minX + this.maxX) / 2;
                final int cy = (this.minY + this.maxY) / 2;
                final int targetX = MathUtil.tileToFixed(GameScene.world.mapWidth) / 2 - cx;
                final int targetY = MathUtil.toFixed(SpriteStore.screenHeight) / 2 + GameScene.getCameraY() - cy;
                this.setMode(2, targetX, targetY, this.keepFacing);
                break;
            }
            case 19: {
                // Proceeds unless some kind-11 part of the first member is engaged; an empty group
                // proceeds too.
                boolean needsFire = true;
                if (this.actors.size() != 0) {
                    final Unit unit = (Unit) this.actors.firstElement();
                    int i = unit.parts.length;
                    while (--i >= 0) {
                        final Sprite2 part = unit.parts[i];
                        if (part.def.kind == 11 && part.isEngaged()) {
                            needsFire = false;
                            break;
                        }
                    }
                }
                if (needsFire) {
                    this.commitPositions();
                    // Climb five tiles; the update then loads parts and moves back down.
                    this.setMode(2, 0, -MathUtil.tileToFixed(5), this.keepFacing);
                } else {
                    this.setState(this.baseState);
                }
                break;
            }
            case 20: {
                // The first member is the carrier; its target Y is the top of the view plus, for
                // each flipped part, half its sprite's height (getHeight gets -1 when the part has
                // no frame) and the part's Y.
                final Unit px = (Unit) this.actors.elementAt(0);
                int targetY = GameScene.getCameraY();
                for (int i = px.parts.length; --i >= 0;) {
                    final Sprite2 part = px.parts[i];
                    if (part.def.flipped) {
                        targetY += MathUtil.toFixed(SpriteStore.getHeight(
                                (part.frame != null) ? part.frame.getSprite() : -1) / 2)
                                + MathUtil.toFixed(part.y);
                    }
                }
                // Each member, carrier included, is checked: one with a non-kind-5 part not
                // running is brought down to at least one tile below the top and those parts set
                // to state 2; one whose parts all run leaves to three tiles above the top. All
                // fire masks go to 0.
                for (int k = this.actors.size(); --k >= 0;) {
                    final Unit unit = (Unit) this.actors.elementAt(k);
                    boolean needsFire = false;
                    int i = unit.parts.length;
                    while (--i >= 0) {
                        final Sprite2 part = unit.parts[i];
                        if (part.def.kind != 5) {
                            if (!part.isRunning()) {
                                needsFire = true;
                                break;
                            }
                        }
                    }
                    if (needsFire) {
                        if (unit.getPosY() < GameScene.getCameraY() + MathUtil.tileToFixed(1)) {
                            unit.moveTo(unit.posX, GameScene.getCameraY() + MathUtil.tileToFixed(1));
                            unit.setSpeed(unit.getDef().speed);
                        }
                        for (i = unit.parts.length; --i >= 0;) {
                            final Sprite2 part = unit.parts[i];
                            if (part.def.kind != 5) {
                                unit.parts[i].setState((byte) 2, 0, 0);
                            }
                        }
                    } else {
                        unit.moveTo(unit.posX, GameScene.getCameraY() - MathUtil.tileToFixed(3));
                        unit.setSpeed(unit.getDef().speed);
                    }
                    unit.fireMask = 0;
                }
                // This moveTo comes after the loop, so it replaces the carrier's own move chosen
                // there; mode 1 then makes update() wait for every member to stop.
                px.moveTo(px.posX, targetY);
                px.setSpeed(px.getDef().speed);
                this.mode = 1;
                break;
            }
            case 21: {
                Vector candidates = null;
                // Only type 25 members with a non-kind-5 part that is not running qualify; the
                // break after adding keeps each unit in the list once.
                int j = this.actors.size();
                while (--j >= 0) {
                    final Unit unit = (Unit) this.actors.elementAt(j);
                    switch (unit.getType()) {
                        case 25:
                            for (int i = unit.parts.length; --i >= 0;) {
                                final Sprite2 part = unit.parts[i];
                                if (part.def.kind != 5 && !part.isRunning()) {
                                    if (candidates == null) {
                                        candidates = new Vector();
                                    }
                                    candidates.addElement(unit);
                                    break;
                                }
                            }
                            break;
                    }
                }
                if (candidates != null) {
                    // One qualifying unit is picked at random, and its first kind-5 part (searched
                    // from the end) is restarted, set to state 8 with 1000, and given tint 0.
                    final Unit chosen = (Unit) candidates.elementAt(MathUtil.random(candidates.size()));
                    final FormationGroup newGroup = GameScene.world.addGroup();
                    for (int i = chosen.parts.length; --i >= 0;) {
                        final Sprite2 part = chosen.parts[i];
                        if (part.def.kind == 5) {
                            part.restart();
                            part.setState((byte) 8, 1000, 0);
                            part.setTint((byte) 0);
                            break;
                        }
                    }
                    // Same ring centre as setState(11) computes; six type 17 units follow the
                    // chosen unit, take its variant, and join a new group that enters state 11.
                    final int cx = MathUtil.tileToFixed(GameScene.world.mapWidth) / 2;
                    final int cy = MathUtil.tileToFixed(GameScene.world.mapHeight + 1)
                                 - MathUtil.toFixed(SpriteStore.screenHeight);
                    for (int i = 6; --i >= 0;) {
                        final Unit kid = Unit.create(17, 0, 0, 180, true);
                        kid.follow(chosen, kid.getDef().speed);
                        kid.setVariant(chosen.variant);
                        newGroup.addActor(kid);
                    }
                    newGroup.setState(11);
                    // Entering state 11 placed the new members around the ring centre with zero
                    // offset; shifting the offset by the chosen unit's position minus that centre,
                    // and half a tile up, moves the whole ring onto the chosen unit.
                    newGroup.offsetX += chosen.getPosX() - cx;
                    newGroup.offsetY += chosen.getPosY() - cy - (MathUtil.tileToFixed(1) / 2);
                    // Both groups record the chosen unit, so neither updates from here on.
                    newGroup.markDone(chosen);
                    this.markDone(chosen);
                }
                // State 21 is a one-shot action: the base state is re-entered whether or not a
                // unit was chosen.
                this.setState(this.baseState);
                break;
            }
            case 22:
            case 23:
            case 24:
            case 25: {
                boolean keepGoing = false;
                // First pass over members from index 1 on: firing turns true when any non-kind-5
                // part is not running, and alive marks the indices this state uses (22: 3 and 4;
                // 23 and 25: 1 to 4; 24: 1 and 2).
                int i1 = this.actors.size();
                while (--i1 >= 1) {
                    final Unit unit = (Unit) this.actors.elementAt(i1);
                    boolean alive = false;
                    boolean firing = false;
                    int i = unit.parts.length;
                    while (--i >= 0) {
                        final Sprite2 part = unit.parts[i];
                        if (part.def.kind != 5) {
                            if (!part.isRunning()) {
                                firing = true;
                            }
                        }
                    }
                    switch (this.state) {
                        case 22:
                            switch (i1) {
                                case 3:
                                case 4:
                                    alive = true;
                                    break;
                            }
                            break;
                        case 23:
                            switch (i1) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    alive = true;
                                    break;
                            }
                            break;
                        case 24:
                            switch (i1) {
                                case 1:
                                case 2:
                                    alive = true;
                                    break;
                            }
                            break;
                        case 25:
                            switch (i1) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    alive = true;
                                    break;
                            }
                            break;
                    }
                    // The state goes on only if some used member has all its non-kind-5 parts
                    // running.
                    if ((alive) && (!firing)) {
                        keepGoing = true;
                        break;
                    }
                }
                if (!keepGoing) {
                    // Returning stops the second pass from acting after the base state has already
                    // been set up.
                    this.setState(this.baseState);
                    return;
                }
                // Second pass: the scan from the end stops at the first part with parentIndex -1
                // (kept as gunIndex) or at a non-kind-5 part not running (firing); in the second
                // case gunIndex stays 0.
                i2 = this.actors.size();
                while (--i2 >= 1) {
                    final Unit unit = (Unit) this.actors.elementAt(i2);
                    boolean firing = false;
                    int gunIndex = 0;
                    int i = unit.parts.length;
                    while (--i >= 0) {
                        final Sprite2 part = unit.parts[i];
                        if (part.def.parentIndex == -1) {
                            gunIndex = i;
                            break;
                        } else if (part.def.kind != 5) {
                            if (!part.isRunning()) {
                                firing = true;
                                break;
                            }
                        }
                    }
                    unit.fireMask = 0;
                    // A used member with every part running moves to one tile (22, 23) or two
                    // tiles (24, 25) below the top of the view, and in states 22 and 23 its root
                    // part goes to state 5; unused members stay where they are.
                    if (!firing) {
                        switch (this.state) {
                            case 22:
                                switch (i2) {
                                    case 3:
                                    case 4:
                                        unit.moveTo(unit.posX, GameScene.getCameraY() + MathUtil.tileToFixed(1));
                                        unit.setSpeed(unit.getDef().speed);
                                        unit.parts[gunIndex].setState((byte) 5, 0, 0);
                                        continue;
                                }
                                continue;
                            case 23:
                                switch (i2) {
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                        unit.moveTo(unit.posX, GameScene.getCameraY() + MathUtil.tileToFixed(1));
                                        unit.setSpeed(unit.getDef().speed);
                                        unit.parts[gunIndex].setState((byte) 5, 0, 0);
                                        continue;
                                }
                                continue;
                            case 24:
                                switch (i2) {
                                    case 1:
                                    case 2:
                                        unit.moveTo(unit.posX, GameScene.getCameraY() + MathUtil.tileToFixed(2));
                                        unit.setSpeed(unit.getDef().speed);
                                        continue;
                                }
                                continue;
                            case 25:
                                switch (i2) {
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                        unit.moveTo(unit.posX, GameScene.getCameraY() + MathUtil.tileToFixed(2));
                                        unit.setSpeed(unit.getDef().speed);
                                        continue;
                                }
                                continue;
                        }
                    } else {
                        // A member with a part not running is brought down to at least one tile
                        // below the top, and its root part is set to state 0. The masks of 0 set
                        // above are raised by update() once members stop on screen.
                        if (unit.getPosY() < GameScene.getCameraY() + MathUtil.tileToFixed(1)) {
                            unit.moveTo(unit.posX, GameScene.getCameraY() + MathUtil.tileToFixed(1));
                            unit.setSpeed(unit.getDef().speed);
                        }
                        unit.parts[gunIndex].setState((byte) 0, 0, 0);
                    }
                }
                break;
            }
        }
    }

    /**
     * Enters a new group mode.
     * @param newMode new mode
     * @param x target, angle or duration, depending on the mode
     * @param y target or angle, depending on the mode
     * @param dontTouch whether actors face their direction of travel
     */
    void setMode(final int newMode, final int x, final int y, final boolean dontTouch) {
        // keepFacing is stored for every mode, so later calls that pass group.keepFacing carry the
        // choice on.
        this.keepFacing = dontTouch;
        this.mode = newMode;
        switch (newMode) {
            case 2:
            case 19: {
                // Targets are offset values, not positions; with dontTouch set, every member faces
                // from the current offset toward the target.
                this.targetX = x;
                this.targetY = y;
                if (dontTouch) {            // face the direction of travel
                    final int angle = Sprite.computeAngle(this.targetX - this.offsetX, this.targetY - this.offsetY);
                    int i = this.actors.size();
                    while (--i >= 0) {
                        final Unit unit = (Unit) this.actors.elementAt(i);
                        unit.angle = angle;
                        unit.heading = angle;
                    }
                }
                break;
            }
            case 3: {
                // Angles come in as degrees and are kept in hundredths.
                this.angleFrom = x * 100;
                this.angleTo = y * 100;
                this.angle = this.angleFrom;
                // The circumference is taken as 2r·3.14, so the angle step makes the arc length
                // per call roughly the group speed. Example: radius 2000 and speed 100 give circum
                // 12560 and a step of 286 hundredths of a degree; the floor of 1 keeps the arc
                // moving when speed is tiny.
                final int circum = (this.radius << 1) * 314 / 100;
                this.angleStep = Math.max(1, 36000 * this.speed / circum);
                break;
            }
            case 4: {
                this.computeBounds();
                // Adding the current offset to the distance from minX to one tile gives an
                // absolute target. Example: offset 0 and minX at five tiles give targetX = -4
                // tiles, so the leftmost member stops one tile from the left edge.
                this.targetX = this.offsetX + MathUtil.tileToFixed(1) - this.minX;
                this.targetY = this.offsetY;
                break;
            }
            case 5:
            case 7:
                // Straight down by one tile from the current offset.
                this.targetX = this.offsetX;
                this.targetY = this.offsetY + MathUtil.tileToFixed(1);
                break;
            case 6: {
                this.computeBounds();
                // Puts the rightmost member at mapWidth - 1 tiles.
                this.targetX = this.offsetX + MathUtil.tileToFixed(GameScene.world.mapWidth - 1) - this.maxX;
                this.targetY = this.offsetY;
                break;
            }
            case 8: {
                this.computeBounds();
                // The left edge as in mode 4 plus one tile down, combined into one diagonal move.
                this.targetX = this.offsetX + MathUtil.tileToFixed(1) - this.minX;
                this.targetY = this.offsetY + MathUtil.tileToFixed(1);
                break;
            }
            case 9: {
                this.computeBounds();
                // The right edge as in mode 6 plus one tile down.
                this.targetX = this.offsetX + MathUtil.tileToFixed(GameScene.world.mapWidth - 1) - this.maxX;
                this.targetY = this.offsetY + MathUtil.tileToFixed(1);
                break;
            }
            case 10:
                // The squeeze of advance() lasts 2500 ms.
                this.timeout = 2500;
                break;
            case 11: {
                // Even members follow turnDirX and odd ones turnDirY, each starting in a random
                // direction.
                this.turnDirX = MathUtil.random(2) == 0 ? -1 : 1;
                this.turnDirY = MathUtil.random(2) == 0 ? -1 : 1;
                int i = this.actors.size();
                while (--i >= 0) {              // reset headings
                    final Unit unit = (Unit) this.actors.elementAt(i);
                    unit.heading = 180;
                }
                break;
            }
            case 12:
                // Pairing needs exactly two members: the first gets heading 90 and the second 270,
                // each starts its class 1 animators, and the two found are linked to each other
                // through next. Any other member count falls back to mode 11.
                if (this.actors.size() == 2) {
                    final Unit swordL = (Unit) this.actors.elementAt(0);
                    final Unit swordR = (Unit) this.actors.elementAt(1);
                    Actor animator1 = null;
                    Actor animator2 = null;
                    swordL.heading = 90;
                    swordR.heading = 270;
                    for (int i = swordL.animators.length; --i >= 0;) {
                        final Actor animator = swordL.animators[i];
                        if (animator.spec.classId == 1) {
                            animator.start();
                            // Both loops write it, so the timeout ends as the delay of the last
                            // class 1 animator found on the second member, or on the first if the
                            // second has none.
                            timeout = animator.spec.delay;
                            animator1 = animator;
                        }
                    }
                    for (int i2 = swordR.animators.length; --i2 >= 0;) {
                        final Actor animator = swordR.animators[i2];
                        if (animator.spec.classId == 1) {
                            animator.start();
                            timeout = animator.spec.delay;
                            animator2 = animator;
                        }
                    }
                    if (animator1 != null) {
                        animator1.next = animator2;
                    }
                    if (animator2 != null) {
                        animator2.next = animator1;
                    }
                } else {
                    setMode(11, 0, 0, dontTouch);
                }
                break;
            case 13:
                if (this.actors.size() == 2) {
                    final Unit swordL = (Unit) this.actors.elementAt(0);
                    // The beam moves both members toward the other half of the view: direction 1
                    // when the first is in the upper half. Its length is the beamTime of the first
                    // class 1 animator found from the end of the first member's list; if none is
                    // found, the previous timeout remains.
                    final boolean inUpperHalf = MathUtil.fromFixed(swordL.getPosY() - GameScene.getCameraY()) < (SpriteStore.screenHeight / 2);
                    this.turnDirX = (inUpperHalf) ? 1 : -1;
                    for (int i = swordL.animators.length; --i >= 0;) {
                        final Actor animator = swordL.animators[i];
                        if (animator.spec.classId == 1) {
                            this.timeout = animator.spec.beamTime;
                            break;
                        }
                    }
                } else {
                    setMode(11, 0, 0, dontTouch);
                }
                break;
            case 15: {
                this.computeBounds();
                // The sweep starts toward the middle of the map: rightward when the centre is left
                // of it.
                this.turnDirX = (((this.minX + this.maxX) / 2) <
                        MathUtil.tileToFixed(GameScene.world.mapWidth) / 2) ? 1 : -1;
                break;
            }
            case 16:
                // x is the hold in milliseconds for this mode.
                this.timeout = x;
                break;
            case 17: {
                // After folding the offset, the X target is x itself and the Y target moves the
                // centre to toFixed(24) below the top of the view, plus y. Example: x = y = 0
                // keeps X and moves only vertically.
                this.commitPositions();
                this.computeBounds();
                this.targetX = x;
                this.targetY = y + MathUtil.toFixed(24) + GameScene.getCameraY() - (this.minY + this.maxY) / 2;
                if (dontTouch) {            // face the direction of travel
                    final int angle = Sprite.computeAngle(this.targetX - this.offsetX, this.targetY - this.offsetY);
                    int i = this.actors.size();
                    while (--i >= 0) {
                        final Unit unit = (Unit) this.actors.elementAt(i);
                        unit.angle = angle;
                        unit.heading = angle;
                    }
                }
                break;
            }
            case 18: {
                this.computeBounds();
                // Centres the group across the map width; in state 7 it also drops half a tile.
                final int u = (this.minX + this.maxX) / 2;      // group center
                this.targetX = this.offsetX + MathUtil.tileToFixed(GameScene.world.mapWidth) / 2 - u;
                this.targetY = this.offsetY;
                if (this.state == 7) {
                    this.targetY += MathUtil.tileToFixed(1) / 2;
                }
                break;
            }
        }
    }

    /**
     * Updates the current group mode for one timeslice.
     * @return true if the current mode is complete
     */
    private boolean advance() {
        // Returns true when the mode has finished; for timers each call counts as 50 ms.
        switch (this.mode) {
            case 1: {
                // Mode 1 descends until every member is at least toFixed(24) below the top of the
                // view; an empty group finishes at once. The offset is folded in on completion.
                final int targetY = MathUtil.toFixed(24) + GameScene.getCameraY();
                this.offsetY += this.speed;
                boolean allBelow = true;
                int i = this.actors.size();
                while (--i >= 0) {
                    final Unit unit = (Unit) this.actors.elementAt(i);
                    if (unit.getPosY() < targetY) {
                        allBelow = false;
                        break;
                    }
                }
                if (allBelow) {
                    this.commitPositions();
                }
                return allBelow;
            }
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 17:
            case 18: {
                // move toward the target offset at group speed
                final int dx = this.targetX - this.offsetX;
                final int dy = this.targetY - this.offsetY;
                final int ticks = Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)) / this.speed);
                this.offsetX += dx / ticks;
                this.offsetY += dy / ticks;
                return ((this.offsetX == this.targetX) && (this.offsetY == this.targetY));
            }
            case 3: {
                // circular motion
                if (this.angle < this.angleTo) {
                    this.angle = Math.min(this.angleTo, this.angle + this.angleStep);
                } else if (this.angle > this.angleTo) {
                    this.angle = Math.max(this.angleTo, this.angle - this.angleStep);
                }
                // The offset is set outright from the circle, not added to.
                this.offsetX = this.centerX + (this.radius * MathUtil.sin(this.angle / 100)) / 255;
                this.offsetY = (this.centerY - (this.radius * MathUtil.cos(this.angle / 100)) / 255);
                if (this.keepFacing) {      // rotate actor headings
                    // The tangent is the radius angle plus or minus 90 by direction, brought into
                    // 0 to 359. Example: going from 360 down to 270 at 35000, the heading is 350 -
                    // 90 = 260.
                    final int rawHeading = this.angle / 100
                            + ((this.angleTo < this.angleFrom) ? -90 : 90);
                    final int newAngle = (rawHeading + 360) % 360;
                    int i = this.actors.size();
                    while (--i >= 0) {
                        final Unit unit = (Unit) this.actors.elementAt(i);
                        unit.angle = newAngle;
                        unit.heading = newAngle;
                    }
                }
                return this.angle == this.angleTo;
            }
            case 10: {
                // both sides close in on the screen edges
                final int spread = (MathUtil.toFixed(24) * 3 * this.timeout) / 2500;
                final int min = MathUtil.tileToFixed(1) - spread;
                final int max = MathUtil.tileToFixed(GameScene.world.mapWidth - 1) + spread;
                int i = this.actors.size();
                while (--i >= 0) {
                    final Unit unit = (Unit) this.actors.elementAt(i);
                    // Even members sit on the left side and odd ones on the right; only X is set.
                    unit.posX = (((i & 1) == 0) ? min : max);
                }
                this.timeout -= 50;
                // When the squeeze ends, mode 11 starts the vertical patrol; this mode still
                // reports completion on every call, which state 8 ignores.
                if (timeout <= 0) {
                    setMode(11, 0, 0, this.keepFacing);
                }
                break;
            }
            case 11: {
                final int y = GameScene.getCameraY();
                // Members stay between toFixed(24) below the top of the view and toFixed(24) above
                // its bottom.
                final int minY = MathUtil.toFixed(24) + y;
                final int maxY = MathUtil.toFixed(SpriteStore.screenHeight - 24) + y;
                int dirX = 0;
                int dirY = 0;
                for (int i = actors.size(); --i >= 0;) {
                    final Unit unit = (Unit) this.actors.elementAt(i);
                    switch (i & 1) {
                        case 0:
                            // Even members move by turnDirX and odd ones by turnDirY; touching
                            // either limit sets the new direction for that whole side.
                            unit.posY += this.speed * this.turnDirX;
                            if (unit.posY <= minY) {
                                dirX = 1;
                            }
                            if (unit.posY >= maxY) {
                                dirX = -1;
                            }
                            break;
                        case 1:
                            unit.posY += this.speed * this.turnDirY;
                            if (unit.posY <= minY) {
                                dirY = 1;
                            }
                            if (unit.posY >= maxY) {
                                dirY = -1;
                            }
                            break;
                    }
                }
                if (dirX != 0) {
                    this.turnDirX = dirX;
                } else if (MathUtil.random(400) == 0) {
                    this.turnDirX = -this.turnDirX;
                }
                if (dirY != 0) {
                    this.turnDirY = dirY;
                } else if (MathUtil.random(400) == 0) {
                    this.turnDirY = -this.turnDirY;
                }
                // Pairing is tried only on a call where neither side bounced, both members have an
                // idle class 1 animator, their Y values lie within one speed step, and a roll of
                // 100 comes under 20 (or overrideChance). The first member is snapped to the
                // second's Y first.
                if (this.actors.size() == 2) {
                    if ((dirX == 0) && (dirY == 0)) {
                        final Unit swordL = (Unit) this.actors.elementAt(0);
                        final Unit swordR = (Unit) this.actors.elementAt(1);
                        boolean swordLConstrained = false;
                        boolean swordRConstrained = false;
                        int p = swordL.animators.length;
                        while (--p >= 0) {
                            final Actor animator = swordL.animators[p];
                            if (animator.spec.classId == 1 && animator.isIdle()) {
                                swordLConstrained = true;
                            }
                        }
                        int q = swordR.animators.length;
                        while (--q >= 0) {
                            final Actor animator = swordR.animators[q];
                            if (animator.spec.classId == 1 && animator.isIdle()) {
                                swordRConstrained = true;
                            }
                        }
                        if ((swordLConstrained) && (swordRConstrained) && (swordL.getPosY() >= (swordR.getPosY() - this.speed))
                                && (swordL.getPosY() <= (swordR.getPosY() + this.speed))
                                && (MathUtil.random(100) < this.overrideOr(20))) {
                            swordL.posY = (swordR.posY);
                            setMode(12, 0, 0, keepFacing);
                        }
                    }
                }
                break;
            }
            case 12: {
                // Waits out the delay from mode 12, then starts the beam of mode 13.
                this.timeout -= 50;
                if (this.timeout <= 0) {
                    this.setMode(13, 0, 0, this.keepFacing);
                }
                break;
            }
            case 13: {
                int i = this.actors.size();
                while (--i >= 0) {
                    final Unit unit = (Unit) this.actors.elementAt(i);
                    // Both move at half speed in the direction chosen by mode 13.
                    unit.posY += (this.speed * this.turnDirX) / 2;
                }
                this.timeout -= 50;
                // Ends when the beam time runs out, or at once if the group no longer has two
                // members; all animator chains restart and the patrol resumes.
                if ((this.timeout > 0) && (this.actors.size() == 2)) {
                    break;
                }
                for (i = this.actors.size(); --i >= 0;) {                // reset all actor animators
                    final Unit unit = (Unit) this.actors.elementAt(i);
                    int k = unit.animators.length;
                    while (--k >= 0) {
                        unit.animators[k].resetChain();
                    }
                }
                this.setMode(11, 0, 0, this.keepFacing);
                break;
            }
            case 14: {
                // During the descent of state 9 the pair attacks whenever both class 1 animators
                // are idle; overrideOr(100) with a roll of 100 makes that certain unless
                // overrideChance is set.
                if (this.actors.size() == 2) {
                    final Unit swordL = (Unit) this.actors.elementAt(0);
                    final Unit swordR = (Unit) this.actors.elementAt(1);
                    Actor armL = null;
                    Actor armR = null;
                    boolean armLConstrained = false;
                    boolean armRConstrained = false;
                    int j = swordL.animators.length;
                    while (--j >= 0) {
                        final Actor animator = swordL.animators[j];
                        if (animator.spec.classId == 1 && animator.isIdle()) {
                            armL = animator;
                            armLConstrained = true;
                        }
                    }
                    int q = swordR.animators.length;
                    while (--q >= 0) {
                        final Actor animator = swordR.animators[q];
                        if (animator.spec.classId == 1 && animator.isIdle()) {
                            armR = animator;
                            armRConstrained = true;
                        }
                    }
                    if ((armLConstrained) && (armRConstrained)
                            && (MathUtil.random(100) < this.overrideOr(100))) {
                        swordL.posY = (swordR.posY);
                        swordL.heading = (90);
                        swordR.heading = (270);
                        armL.start();
                        armL.next = (armR);
                        armR.start();
                        armR.next = (armL);
                    }
                }
                for (int i = actors.size(); --i >= 0;) {
                    final Unit unit = (Unit) this.actors.elementAt(i);
                    // Members move down individually by speed, not through the offset.
                    unit.posY += this.speed;
                    if (isOffScreen(unit)) {
                        updateActor(unit);
                    }
                }
                break;
            }
            case 15: {
                // Sweeps by speed along turnDirX, bouncing off the map edges, and reverses at
                // random with chance 20 in 2000 (1 %) per call unless overrideChance is set.
                this.offsetX += this.speed * this.turnDirX;
                this.computeBounds();
                if (this.minX < 0) {
                    this.turnDirX = 1;
                } else if (this.maxX > MathUtil.tileToFixed(GameScene.world.mapWidth)) {
                    this.turnDirX = -1;
                } else if (MathUtil.random(2000) < this.overrideOr(20)) {
                    this.turnDirX = -this.turnDirX;
                }
                break;
            }
            case 16: {
                this.timeout -= 50;
                // The hold ends once the remaining time reaches 0 or less.
                return this.timeout <= 0;
            }
            case 19: {
                // speed grows with the remaining distance
                final int z = 2 * MathUtil.tileToFixed(3) * MathUtil.tileToFixed(3);
                final int dx = this.targetX - this.offsetX;
                final int dy = this.targetY - this.offsetY;
                final int tgtSpeed = this.speed + ((this.speed * Math.max(((dx * dx) + (dy * dy)), z)) / z);
                final int ticks = Math.max(1, Math.max(Math.abs(dx), Math.abs(dy)) / tgtSpeed);
                this.offsetX += dx / ticks;
                this.offsetY += dy / ticks;
                return ((this.offsetX == this.targetX) && (this.offsetY == this.targetY));
            }
        }
        // Modes without their own return (0 and 10 to 15) report completion on every call, so
        // callers act only on the modes they switch on.
        return true;
    }
}
