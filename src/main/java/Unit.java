/*
 * A multi-part game unit built from shared templates that loadTemplates reads once from a binary
 * stream; create, loadInto and initState index that table by type, so it must be loaded first.
 * Each unit owns one Sprite2 per template entry (its parts) and one Actor per ItemDef (its
 * animators). On each tick it updates parts and animators, fires automatically when it is not the
 * player, follows its path and applies any spin. Damage is spread over the parts; it can drop
 * pickups, open damage points in the spawn table or kill the unit. die awards score, raises world
 * events and removes the unit from pending lists and formation groups.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class Unit extends Sprite {
    /**
     * Shared by every unit and null until loadTemplates runs; initState indexes it directly by
     * unit type.
     */
    private static LevelData[] templates = null;
    protected LevelData template;
    /**
     * One Sprite2 per template entry, in entry order, so ItemDef.partIndex and the hit part index
     * both address this array; buildParts replaces it on reset.
     */
    protected Sprite2[] parts;
    /**
     * One Actor per template ItemDef; animator i is also bit i of fireMask.
     */
    protected Actor[] animators;
    /**
     * Event id started by onPause; -1 means none, and only loadInto sets another value.
     */
    private int handlerId;
    /**
     * Cleared by die; onTick and onStart skip all movement and firing while it is false.
     */
    protected boolean active2;
    /**
     * Bit i enables animator i in tryActivateAll; initState sets 32767, which enables animators 0
     * to 14.
     */
    protected short fireMask;
    protected byte variant;
    /**
     * Spin angle in thousandths of a degree, kept below 360000 by the modulo in the tick methods.
     */
    private int spinAccum;
    /**
     * Counted down by 60 per onStart; while nonzero the unit blinks in render and refuses damaging
     * collisions in canCollide; exposed as attribute 7.
     */
    protected int cooldown;
    /**
     * Spawn position and facing are recorded only by loadInto and restored by onReset.
     */
    private int spawnX;
    private int spawnY;
    protected int initialFacing;
    /**
     * Position before the most recent move in onStart; it only changes on calls where the unit
     * actually moved.
     */
    protected int lastX;
    protected int lastY;

    /**
     * The leading short is always read and dropped; only the first call parses templates, so later
     * calls leave the template data unread in the stream.
     */
    public static void loadTemplates(final DataInputStream stream) throws IOException {
        stream.readShort();
        if (Unit.templates == null) {
            final short count = stream.readShort();
            Unit.templates = new LevelData[count];
            for (int i = 0; i < count; ++i) {
                final LevelData levelData = Unit.templates[i] = new LevelData();
                levelData.frameId = stream.readShort();
                levelData.dockType = stream.readShort();
                levelData.damage = stream.readShort();
                levelData.score = stream.readShort();
                levelData.speed = stream.readByte();
                levelData.spinSpeed = stream.readByte();
                // The entry count is a signed byte, and each entry reads its own fields, receiving
                // the whole array as well.
                final LevelEntry[] entries = levelData.entries = new LevelEntry[stream.readByte()];
                for (int j = 0; j < entries.length; ++j) {
                    entries[j] = new LevelEntry();
                    entries[j].readFrom(entries, stream);
                }
                // source coordinates are scaled down to 75%
                final ItemDef[] items = levelData.items = new ItemDef[stream.readByte()];
                for (int k = 0; k < items.length; ++k) {
                    items[k] = new ItemDef();
                    // Integer scaling truncates toward zero, e.g. 40 becomes 30 and -5 becomes -3.
                    items[k].x = stream.readByte() * 75 / 100;
                    items[k].y = stream.readByte() * 75 / 100;
                    items[k].angle = stream.readShort();
                    // Fields read and discarded here keep the stream aligned with the record
                    // layout.
                    stream.readShort();
                    items[k].layerOffset = stream.readByte();
                    stream.readShort();
                    items[k].spread = stream.readByte();
                    items[k].delay = stream.readShort();
                    items[k].beamTime = stream.readShort();
                    items[k].reloadTime = stream.readShort();
                    items[k].reloadRandom = stream.readShort();
                    items[k].autoFire = stream.readBoolean();
                    items[k].partIndex = stream.readByte();
                    items[k].classId = stream.readByte();
                    items[k].effectType = stream.readByte();
                    items[k].beamColor = stream.readInt();
                    items[k].chainIndex = stream.readByte();
                    // The stored index is one lower than the byte read, so a stored 0 becomes -1.
                    items[k].soundIndex = (byte)(stream.readByte() - 1);
                    // For an attached item, the part's offset is subtracted before the conversion
                    // to fixed point, so the position is relative to that part's origin.
                    if (items[k].partIndex >= 0) {
                        // position relative to the part it is attached to
                        final byte offsetX = entries[items[k].partIndex].offsetX;
                        final byte offsetY = entries[items[k].partIndex].offsetY;
                        items[k].x = MathUtil.toFixed(items[k].x - offsetX);
                        items[k].y = MathUtil.toFixed(items[k].y - offsetY);
                    }
                    else {
                        items[k].x = MathUtil.toFixed(items[k].x);
                        items[k].y = MathUtil.toFixed(items[k].y);
                    }
                }
                // A template counts as solid only when it has at least one collision box.
                final byte boxCount = stream.readByte();
                levelData.solid = (boxCount > 0);
                for (int l = 0; l < boxCount; ++l) {
                    // Box values are in thousandths and scaled to 75%, e.g. byte 8 gives 6000, and
                    // a width of 20 gives a half width of 20*1000*75/100/2 = 7500.
                    final int boxX = stream.readByte() * 1000 * 75 / 100;
                    final int boxY = stream.readByte() * 1000 * 75 / 100;
                    final int halfWidth = stream.readShort() * 1000 * 75 / 100 / 2;
                    final int halfHeight = stream.readShort() * 1000 * 75 / 100 / 2;
                    // The box is stored by its centre, i.e. its corner plus half its extent.
                    final int centerX = boxX + halfWidth;
                    final int centerY = boxY + halfHeight;
                    final Rect rect = new Rect(centerX, centerY, halfWidth, halfHeight);
                    // The owning entry index follows the box data; the rect is attached first and
                    // then shifted by that entry's offset, so it ends up relative to its part.
                    final LevelEntry entry = entries[stream.readByte()];
                    entry.addChild(rect);
                    rect.x -= entry.offsetX * 1000;
                    rect.y -= entry.offsetY * 1000;
                    // The far corner is measured from the unit origin before the shift, in whole
                    // units; e.g. centre 13500 and half 7500 give 21 on each axis, so radius is
                    // sqrt(882), about 29.
                    final int extentX = (centerX + halfWidth) / 1000;
                    final int extentY = (centerY + halfHeight) / 1000;
                    levelData.radius = Math.max(levelData.radius, MathUtil.sqrt(extentX * extentX + extentY * extentY));
                }
                // Adds a 15% margin after all boxes, e.g. 29 becomes 33.
                levelData.radius = levelData.radius * 115 / 100;
                // Rows have six columns, but only 0 to 4 are read, so column 5 stays 0; column 4
                // is a kind, and kinds 3 and 4 are damage points that start closed in initState.
                levelData.spawnTable = new int[stream.readByte()][6];
                for (int n = 0; n < levelData.spawnTable.length; ++n) {
                    // Here the value is converted to fixed point before the 75% scaling, unlike
                    // the item coordinates above.
                    levelData.spawnTable[n][0] = MathUtil.toFixed(stream.readByte()) * 75 / 100;
                    levelData.spawnTable[n][1] = MathUtil.toFixed(stream.readByte()) * 75 / 100;
                    levelData.spawnTable[n][2] = stream.readShort();
                    levelData.spawnTable[n][3] = stream.readByte();
                    levelData.spawnTable[n][4] = stream.readByte();
                }
            }
        }
    }

    /**
     * The unit is placed at the tile position plus 512 and always faces 180, whatever the heading
     * argument; spawn data is not recorded, so onReset would restore the zero spawn fields.
     */
    public static Unit create(final int type, final int tileX, final int tileY, final int heading, final boolean flag) {
        final Unit unit = new Unit();
        unit.initState(type);
        unit.posX = MathUtil.tileToFixed(tileX) + 512;
        unit.posY = MathUtil.tileToFixed(tileY) + 512;
        unit.angle = 180;
        unit.heading = 180;
        unit.onCreated();
        unit.updateScreenOffset();
        GameScene.queueEntity(unit);
        return unit;
    }

    /**
     * After the base activation, the unit's event handler is started, if it has one.
     */
    public void activate() {
        super.activate();
        this.onPause();
    }

    /**
     * New Sprite2 objects replace the damaged parts and their child links; the unit is then
     * revived at its recorded spawn position and facing.
     */
    public void onReset() {
        this.buildParts();
        this.active2 = (this.active = true);
        this.posX = this.spawnX;
        this.posY = this.spawnY;
        this.angle = this.initialFacing;
        this.heading = this.initialFacing;
    }

    /**
     * Each record holds type, tile X/Y, a short angle, two offset bytes scaled to 75%, three
     * skipped bytes, an active flag (true only for 1) and a handler id. The count is a signed
     * byte, so a value above 127 reads as negative and no units are loaded.
     */
    public static void loadInto(final DataInputStream dataInputStream, final Vector vector) throws IOException {
        for (byte count = dataInputStream.readByte(), i = 0; i < count; ++i) {
            final byte type = dataInputStream.readByte();
            final byte tileX = dataInputStream.readByte();
            final byte tileY = dataInputStream.readByte();
            final short angle = dataInputStream.readShort();
            final int offsetX = dataInputStream.readByte() * 75 / 100;
            final int offsetY = dataInputStream.readByte() * 75 / 100;
            dataInputStream.readByte();
            dataInputStream.readByte();
            dataInputStream.readByte();
            final boolean active = dataInputStream.readByte() == 1;
            final byte handlerId = dataInputStream.readByte();
            final Unit unit = new Unit();
            unit.initState(type);
            // Position is the tile position plus the scaled offset in fixed point plus 512.
            unit.posX = MathUtil.tileToFixed(tileX) + MathUtil.toFixed(offsetX) + 512;
            unit.posY = MathUtil.tileToFixed(tileY) + MathUtil.toFixed(offsetY) + 512;
            unit.heading = angle;
            unit.angle = angle;
            unit.handlerId = handlerId;
            unit.active = active;
            unit.onCreated();
            // The spawn state is captured after onCreated, so anything a subclass changes there is
            // restored by onReset.
            unit.spawnX = unit.posX;
            unit.spawnY = unit.posY;
            unit.initialFacing = unit.heading;
            unit.updateScreenOffset();
            GameScene.queueEntity(unit);
            // Each unit is both queued in the scene and added to the caller's vector.
            vector.addElement(unit);
        }
    }

    /**
     * Requires loadTemplates to have run; type must be a valid template index.
     */
    protected void initState(final int type) {
        super.initState(type);
        this.template = Unit.templates[type];
        this.active2 = true;
        this.handlerId = -1;
        this.active = true;
        this.fireMask = 32767;
        this.cooldown = 0;
        this.animators = new Actor[this.template.items.length];
        for (int i = 0; i < this.animators.length; ++i) {
            this.animators[i] = new Actor(this, this.template.items[i]);
        }
        this.buildParts();
        // Damage points (spawn kinds 3 and 4) start at Integer.MAX_VALUE, which marks them closed;
        // applyDamage opens one by setting its timer to 0.
        this.hitTimers = new int[this.template.spawnTable.length];
        this.effects = new Effect[this.template.spawnTable.length];
        for (int j = 0; j < this.hitTimers.length; ++j) {
            if (this.template.spawnTable[j][4] == 4 || this.template.spawnTable[j][4] == 3) {
                this.hitTimers[j] = Integer.MAX_VALUE;
            }
        }
        // The frames this unit's template needs are marked as soon as the unit is created.
        markTemplate(type);
    }

    /**
     * All parts are created first, so the second pass can link any part to the part whose index
     * equals its parentIndex; parts whose parentIndex matches no index stay without a parent, and
     * a parent's children vector is created only when needed.
     */
    protected void buildParts() {
        this.parts = new Sprite2[this.template.entries.length];
        for (int i = 0; i < this.parts.length; ++i) {
            this.parts[i] = new Sprite2(this, this.template.entries[i]);
        }
        for (int j = 0; j < this.parts.length; ++j) {
            final Sprite2 parent = this.parts[j];
            for (int k = 0; k < this.parts.length; ++k) {
                final Sprite2 sprite2 = this.parts[k];
                if (sprite2.def.parentIndex == j) {
                    if (parent.children == null) {
                        parent.children = new Vector<Sprite2>();
                    }
                    parent.children.addElement(this.parts[k]);
                }
            }
        }
    }

    /**
     * -1 asks for a random tint from MathUtil.random(1, 4); the chosen tint goes to every part and
     * is kept as variant, which die and applyDamage use for event parameters.
     */
    public final void setVariant(byte tint) {
        if (tint == -1) {
            tint = (byte)MathUtil.random(1, 4);
        }
        int length = this.parts.length;
        while (--length >= 0) {
            this.parts[length].setTint(tint);
        }
        this.variant = tint;
    }

    /**
     * Compares identity with the scene's player, so only the player unit skips autoFire.
     */
    private boolean isNotPlayer() {
        return this != GameScene.player;
    }

    /**
     * Types 19, 20, 21, 22 and 24 count as bosses: they vibrate on heavy hits and ignore
     * collisions with other units.
     */
    public final boolean isBoss() {
        switch (this.type) {
            case 22:
            case 24:
            case 19:
            case 21:
            case 20: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    protected void onCreated() {
    }

    /**
     * Template 0 is always marked. Boss templates are marked only on their level: 17, 24 and 25 on
     * 14; 22 and 23 on 11; 15 and 21 on 8; 20 on 5; 19 on 2. Every other template is marked on
     * every level except 2, 5, 8, 11 and 14. E.g. level 8 marks only 0, 15 and 21.
     */
    public static void markLevelTemplates() {
        final int level = GameScene.player.level;
        int length = Unit.templates.length;
        while (--length >= 0) {
            switch (length) {
                case 0: {
                    markTemplate(length);
                    continue;
                }
                case 25:
                case 24:
                case 17: {
                    if (level == 14) {
                        markTemplate(length);
                        continue;
                    }
                    continue;
                }
                case 23:
                case 22: {
                    if (level == 11) {
                        markTemplate(length);
                        continue;
                    }
                    continue;
                }
                case 21:
                case 15: {
                    if (level == 8) {
                        markTemplate(length);
                        continue;
                    }
                    continue;
                }
                case 20: {
                    if (level == 5) {
                        markTemplate(length);
                        continue;
                    }
                    continue;
                }
                case 19: {
                    if (level == 2) {
                        markTemplate(length);
                        continue;
                    }
                    continue;
                }
                default: {
                    switch (level) {
                        case 14:
                        case 11:
                        case 8:
                        case 5:
                        case 2: {
                            continue;
                        }
                        default: {
                            markTemplate(length);
                            continue;
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks every frame from frameId up to the count stored under key 12 for that frame with mask
     * 255, then each entry's path frames and its data with mask 1.
     */
    private static void markTemplate(final int index) {
        final LevelData levelData = Unit.templates[index];
        final int entryValue = SpriteStore.getEntryValue(levelData.frameId, 12);
        for (int i = 0; i < entryValue; ++i) {
            SpriteStore.setMask(levelData.frameId + i, 255);
        }
        for (int j = 0; j < levelData.entries.length; ++j) {
            Anim.markFrames(levelData.entries[j].pathX, 0);
            Anim.markFrames(levelData.entries[j].pathY, 0);
            SpriteStore.setMask(levelData.entries[j].data, 1);
        }
    }

    /**
     * Starts the unit's event only when a handler id was loaded.
     */
    public final void onPause() {
        if (this.handlerId >= 0) {
            EventBus.startEvent(this.handlerId, -1, null, false);
        }
    }

    /**
     * Movement, firing and spin run only while the unit is visible and alive, but hit timers are
     * updated on every call, even after death.
     */
    public void onTick() {
        if (!this.hidden && this.active2) {
            if (this.speed != this.targetSpeed) {
                this.approachSpeed();
            }
            for (int i = 0; i < this.parts.length; ++i) {
                this.parts[i].update();
            }
            this.updateAnimators();
            if (this.isNotPlayer()) {
                this.autoFire();
            }
            this.followPath();
            if (this.template.spinSpeed != 0) {
                // continuous spin, accumulated in thousandths of a degree
                final Unit unit = this;
                // The old spin contribution is removed before the accumulator advances and the new
                // one is added, so heading stays base facing plus the current spin; spinSpeed 3
                // adds 3*50*10/15 = 100 thousandths per tick, one degree every ten ticks.
                unit.heading += -this.spinAccum / 1000;
                this.spinAccum += this.template.spinSpeed * 50 * 10 / 15;
                this.spinAccum %= 360000;
                final Unit unit2 = this;
                unit2.heading += this.spinAccum / 1000;
            }
        }
        this.updateHits(this.template.spawnTable);
    }
    
    /**
     * Like onTick, but it also needs active, counts the cooldown down, records the last position
     * and removes a unit that scrolls out of view.
     */
    public void onStart() {
        if (!hidden && active2 && active) {
            // Visibility and position are sampled before any movement so they can be compared
            // afterwards.
            final boolean inView = isInView(template.frameId);
            final int getPosX = getPosX();
            final int getPosY = getPosY();
            if(speed != targetSpeed) approachSpeed();
            // The cooldown drops by 60 per call and is clamped at 0, e.g. 100, then 40, then 0.
            if(cooldown != 0 && (cooldown -= 60) < 0){
                cooldown = 0;
            }
            for(int i = 0; i < parts.length; i++) parts[i].update();
            updateAnimators();
            if(isNotPlayer()) autoFire();
            followPath();
            // Only a real move overwrites lastX and lastY, so they keep the position held before
            // the last move.
            if(getPosX != getPosX() || getPosY != getPosY()){
                lastX = getPosX;
                lastY = getPosY;
            }
            if(template.spinSpeed != 0) {
                heading -= spinAccum / 1000;
                // This gives the same rate as onTick: 500*3/15 = 100 thousandths per call for
                // spinSpeed 3.
                spinAccum += 500 * template.spinSpeed / 15;
                spinAccum %= 360000;
                heading += spinAccum / 1000; 
            }
            final boolean inView2 = isInView(template.frameId);
            FormationGroup g;
            // A unit that was in view and has just left it dies without credit, unless its
            // formation group is retreating.
            if((target == null || !(g = target).retreat) && inView && !inView2) die(false);
        }
        updateHits(template.spawnTable);
    }

    private void updateAnimators() {
        for (int i = 0; i < this.animators.length; ++i) {
            this.animators[i].tick();
        }
    }

    protected final void drawAnimators(final Graphics graphics) {
        for (int i = 0; i < this.animators.length; ++i) {
            this.animators[i].paint(graphics);
        }
    }

    /**
     * An animator starts only if its fireMask bit is set and the non-forced checks in canActivate
     * pass.
     */
    public final void tryActivateAll() {
        for (int i = 0; i < this.animators.length; ++i) {
            if ((this.fireMask & 1 << i) != 0x0 && this.canActivate(i, false)) {
                this.animators[i].start();
            }
        }
    }

    /**
     * Drawing is skipped in alternate 100 ms windows while the cooldown runs; when shown, the unit
     * draws a first part pass, then its animators, then a single heading frame if it has no parts,
     * then a second part pass.
     */
    public void render(final Graphics g) {
        // blink while the cooldown runs
        if(cooldown != 0 && (System.currentTimeMillis() / 100L & 1L) == 0) return;
        updateScreenOffset();
        final short left = template.frameId;
        if(isOnScreen(left)) {
            drawParts(g, true);
            drawAnimators(g);
            if(parts.length == 0) SpriteStore.drawFrameCell(g, offsetX, offsetY, left, 0, SpriteStore.packNibbles(0, MathUtil.angleToFrame(heading, left)));
            drawParts(g, false);
            // Increased once for each unit actually drawn.
            ++GameScene.timer;
        }
    }

    /**
     * Each part is drawn at the unit heading plus the baseAngle of the first animator attached to
     * it; first selects which of the two draw passes this is.
     */
    private void drawParts(final Graphics graphics, final boolean first) {
        for (int i = 0; i < this.parts.length; ++i) {
            int angle = this.heading;
            for (int j = 0; j < this.animators.length; ++j) {
                if (this.template.items[j].partIndex == i) {
                    angle += this.animators[j].baseAngle;
                    break;
                }
            }
            this.parts[i].draw(graphics, angle, first);
        }
    }

    /**
     * While the cooldown runs, any sprite that deals damage is refused; harmless sprites still go
     * through the base check.
     */
    public final boolean canCollide(final Sprite sprite) {
        return (this.cooldown <= 0 || sprite.getDamage() <= 0) && super.canCollide(sprite);
    }

    /**
     * A unit whose dockType equals this type, hitting a part of kind 5, is absorbed: its parts'
     * health goes into that part, its variant is adopted if this unit has none, the part is tinted
     * and set to state 8, and the docked unit dies without credit.
     */
    public void onEvent(final int partIndex, final Sprite sprite) {
        if (sprite instanceof Unit) {
            final Unit unit = (Unit)sprite;
            // a unit of the matching type is merged into this part
            if (unit.template.dockType == this.type && this.parts[partIndex].def.kind == 5) {
                // The loop has an empty body and adds each docked part's health in its update
                // step, from the last part to the first.
                for (int i = unit.parts.length; --i >= 0; this.parts[partIndex].addHealth(unit.parts[i].health)) {}
                if (this.variant == 0) {
                    this.setVariant(unit.variant);
                }
                if (this.parts[partIndex].tint == 0) {
                    this.parts[partIndex].setTint(this.variant);
                }
                this.parts[partIndex].setState((byte)8, 1000, 0);
                unit.die(false);
                return;
            }
            // Same-layer units and any unit hitting a boss do no damage; same-layer effects are
            // ignored as well, and every other hit passes its damage on.
            if (this.getLayer() == unit.getLayer()) {
                return;
            }
            if (this.isBoss()) {
                return;
            }
        }
        if (sprite instanceof Effect && sprite.getLayer() == this.getLayer()) {
            return;
        }
        this.applyDamage(partIndex, sprite.getDamage(), sprite);
    }

    /**
     * Damage without a source gives no kill credit, and damage points open in table order instead
     * of nearest to the hit.
     */
    public void takeHit(final int partIndex, final int damage) {
        this.applyDamage(partIndex, damage, null);
    }

    /**
     * Totals are taken before the hit, so percentBefore reflects the state ahead of this damage.
     */
    private void applyDamage(final int partIndex, int damage, final Sprite sprite) {
        final boolean byPlayer = sprite != null && (sprite == GameScene.player || sprite.getOwner() == GameScene.player);
        int maxHealth = 0;
        int health = 0;
        for (int i = 0; i < this.parts.length; ++i) {
            maxHealth += this.parts[i].def.maxHealth;
            health += this.parts[i].health;
        }
        // Parts of kind 5 take no damage.
        if (this.parts[partIndex].def.kind == 5) {
            return;
        }
        // Damage is capped at the part's health, e.g. 25 against a part with 10 counts as 10, so
        // remaining matches what the parts really lost.
        if (damage > this.parts[partIndex].health) {
            damage = this.parts[partIndex].health;
        }
        final boolean partDestroyed = this.parts[partIndex].takeDamage(damage);
        final int remaining = health - damage;
        final int percentBefore = health * 100 / maxHealth;
        final int percentAfter = remaining * 100 / maxHealth;
        // Only in multi-part units does a destroyed part play one of two sounds, and a surviving
        // unit may drop a pickup at that part's position.
        if (partDestroyed && this.parts.length > 1) {
            switch (MathUtil.random(2)) {
                case 0: {
                    GameMidlet.playSound(23);
                    break;
                }
                case 1: {
                    GameMidlet.playSound(24);
                    break;
                }
            }
            if (remaining > 0 && MathUtil.random(100) < GameScene.world.dropChance) {
                Effect.spawnPickUp(this.getPosX() - MathUtil.toFixed(this.parts[partIndex].x), this.getPosY() - MathUtil.toFixed(this.parts[partIndex].y), this);
            }
        }
        // Bosses vibrate the device for 500 ms when a part breaks or they die, if setting 2 is on.
        if (this.isBoss() && (partDestroyed || remaining <= 0) && GameMidlet.isSettingOn(2)) {
            Display.getDisplay(GameMidlet.instance).vibrate(500);
        }
        // Death happens only when health goes from positive to zero or less, so hits on a dead
        // unit do not kill it again; a killing Effect whose level matches the variant raises world
        // event 4.
        if (health > 0 && remaining <= 0) {
            this.die(byPlayer);
            if (this.variant != 0 && sprite instanceof Effect && ((Effect)sprite).getLevel() == this.variant) {
                GameScene.world.onEvent(4, 1, 0);
            }
            return;
        }
        if (health > 0) {
            int pointCount = 0;
            for (int i = 0; i < this.template.spawnTable.length; ++i) {
                if (this.template.spawnTable[i][4] == 3 || this.template.spawnTable[i][4] == 4) {
                    ++pointCount;
                }
            }
            // below 75% health, open damage points in proportion to the health lost
            if (pointCount > 0 && percentAfter <= 75) {
                final int scale = maxHealth * 75 / maxHealth;
                final int step = 100 / pointCount;
                final int before = (100 - percentBefore * scale / 100) / step;
                final int after = (100 - percentAfter * scale / 100) / step;
                int toOpen = after - before;
                int sourceX = 0;
                int sourceY = 0;
                int ownX = 0;
                int ownY = 0;
                if (sprite != null) {
                    sourceX = sprite.getPosX();
                    sourceY = sprite.getPosY();
                    ownX = this.getPosX();
                    ownY = this.getPosY();
                }
                // With a source, each pass opens the closed point nearest to it in Manhattan
                // distance, using the point's offset rotated by heading, and counts down even when
                // none is left; without a source, closed points open in table order.
                while (toOpen > 0) {
                    int nearestDistance = Integer.MAX_VALUE;
                    int nearest = -1;
                    for (int j = 0; j < this.template.spawnTable.length; ++j) {
                        if ((this.template.spawnTable[j][4] == 3 || this.template.spawnTable[j][4] == 4) && this.hitTimers[j] == Integer.MAX_VALUE) {
                            if (sprite != null) {
                                final int[] c = MathUtil.rotate(this.template.spawnTable[j][0], this.template.spawnTable[j][1], this.heading);
                                final int abs;
                                if ((abs = Math.abs(sourceX - (ownX + c[0])) + Math.abs(sourceY - (ownY + c[1]))) < nearestDistance) {
                                    nearestDistance = abs;
                                    nearest = j;
                                }
                            }
                            else {
                                this.hitTimers[j] = 0;
                                if (--toOpen == 0) {
                                    break;
                                }
                            }
                        }
                    }
                    if (sprite != null) {
                        if (nearest >= 0) {
                            this.hitTimers[nearest] = 0;
                        }
                        --toOpen;
                    }
                }
            }
        }
    }

    /**
     * When moveAlongPath reports true, the unit stops, drops its path parent and posts event 104
     * with itself.
     */
    protected final void followPath() {
        if (super.moveAlongPath(this.speed)) {
            this.moveMode = 0;
            this.parent = null;
            this.targetSpeed = (this.speed = 0);
            EventBus.post(104, this);
        }
    }

    /**
     * Forced start: it skips the timer, state and autoFire checks but still needs the attached
     * part to be running.
     */
    public final void setFlag(final int index, final boolean flag) {
        if (this.canActivate(index, true)) {
            this.animators[index].start();
        }
    }

    /**
     * setSpeed(0) only sets the target speed; the flags set here are what stop ticking and
     * drawing.
     */
    public void die(final boolean byPlayer) {
        this.setSpeed(0);
        this.active = (this.active2 = (this.visible = false));
        if (byPlayer) {
            Effect.spawnFor(this);
            // Types 7, 8, 9, 19, 20 and 21 never drop a pickup on death.
            switch (this.type) {
                case 7:
                case 8:
                case 9:
                case 19:
                case 20:
                case 21: {
                    break;
                }
                default: {
                    if (MathUtil.random(100) < GameScene.world.dropChance) {
                        Effect.spawnPickUp(this.getPosX(), this.getPosY(), this);
                    }
                    break;
                }
            }
            // Types 7, 8, 9, 15, 17 and 25 raise no kill events; type 16 raises event 6 and then
            // falls through to the default events.
            switch (this.type) {
                case 7:
                case 8:
                case 9:
                case 15:
                case 17:
                case 25: {
                    break;
                }
                case 16: {
                    GameScene.world.onEvent(6, 1, 0);
                }
                default: {
                    if (this.variant != 0) {
                        GameScene.world.onEvent(1, 1, this.variant);
                    }
                    GameScene.world.onEvent(0, 1, 0);
                    GameScene.world.onEvent(2, 1, 0);
                    break;
                }
            }
            final LevelScreen player = GameScene.player;
            player.score += this.template.score;
        }
        // Type 21 kills every other pending unit except the player, and type 24 every other member
        // of its formation; each list is walked from the end, so a unit removing itself does not
        // shift entries still to be visited.
        switch (this.type) {
            case 21: {
                int size = GameScene.world.pendingEvents.size();
                while (--size >= 0) {
                    final Unit other = (Unit)GameScene.world.pendingEvents.elementAt(size);
                    if (other != this && other != GameScene.player) {
                        other.die(byPlayer);
                    }
                }
                break;
            }
            case 24: {
                int size = this.target.actors.size();
                while (--size >= 0) {
                    final Unit other = (Unit)this.target.actors.elementAt(size);
                    if (other != this) {
                        other.die(byPlayer);
                    }
                }
                break;
            }
        }
        final EventBus handler;
        // A handler registered for this unit's type, if one is found, is dispatched with the dying
        // unit.
        if ((handler = EventBus.find(1, this, this.type, 0, 0, 0, false)) != null) {
            handler.dispatch(this);
        }
        // The unit leaves the pending list and every group; an emptied group is replaced by null,
        // not removed, so group indices stay the same.
        final MapLevel world = GameScene.world;
        world.pendingEvents.removeElement(this);
        int j = world.groups.size();
        while (--j >= 0) {
            final FormationGroup group;
            if ((group = (FormationGroup)world.groups.elementAt(j)) != null) {
                group.removeActor(this);
                if (group.actors.isEmpty()) {
                    world.groups.setElementAt(null, j);
                }
            }
        }
    }
    
    public final LevelData getDef() {
        return template;
    }
    
    public final LevelEntry[] getParts() {
        return template.entries;
    }
    
    public final int getType() {
        return type;
    }

    public final int getAttribute(final int key) {
        switch (key) {
            // Percent of total part health left, e.g. 30 of 120 gives 25.
            case 6: {
                // remaining health in percent
                int total = 0;
                int current = 0;
                for (int i = 0; i < this.parts.length; ++i) {
                    total += this.parts[i].def.maxHealth;
                    current += this.parts[i].health;
                }
                return current * 100 / total;
            }
            case 7:
                return this.cooldown;
            case 9:
                return 2;
            case 10:
                return 0;
            default:
                return super.getAttribute(key);
        }
    }

    public final void setAttribute(final int key, final int value) {
        switch (key) {
            case 7:
                this.cooldown = value;
                return;
            default:
                super.setAttribute(key, value);
                return;
        }
    }

    public int getLayer() {
        return 0;
    }

    public final int getPartX(final int index) {
        return this.parts[index].x;
    }

    public final int getPartY(final int index) {
        return this.parts[index].y;
    }

    public final int getFrameId() {
        return this.template.frameId;
    }

    /**
     * The collision radius computed in loadTemplates serves as this value.
     */
    public final int getZ() {
        return this.template.radius;
    }

    /**
     * A unit in a formation is reported at its own position plus the formation offset.
     */
    public final int getPosX() {
        if (this.target != null) {
            return super.getPosX() + this.target.offsetX;
        }
        return super.getPosX();
    }

    public final int getPosY() {
        if (this.target != null) {
            return super.getPosY() + this.target.offsetY;
        }
        return super.getPosY();
    }

    public final boolean isSolid() {
        return this.template.solid;
    }

    public final int getDamage() {
        return this.template.damage;
    }

    /**
     * The level times 200 is converted by toTicks; approachSpeed then moves speed toward this
     * target on each tick.
     */
    public final void setSpeed(final int level) {
        this.targetSpeed = toTicks(level * 200);
    }

    /**
     * The index must be in range, and an attached part must be running. Unless forced, the
     * animator must also be idle (timer at most 0, state 0) and set to auto-fire.
     */
    private boolean canActivate(final int index, final boolean force) {
        if (index >= 0 && index < this.template.items.length) {
            final ItemDef item = this.template.items[index];
            if (item.partIndex >= 0 && !this.parts[item.partIndex].isRunning()) {
                return false;
            }
            if (!force) {
                if (this.animators[index].timer > 0 || this.animators[index].state != 0) {
                    return false;
                }
                if (!this.animators[index].spec.autoFire) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Fires only when facing exactly 180, the facing create gives, or when the template spins.
     */
    private void autoFire() {
        if (this.heading != 180) {
            if (this.template.spinSpeed == 0) {
                return;
            }
        }
        this.tryActivateAll();
    }
}
