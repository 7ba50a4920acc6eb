/*
 * Implements the player's unit: its weapons and fire patterns, movement, drawing, pickups and
 * damage. initState derives weaponMask from level, and setTier derives fireMask from tier.
 * handleInput moves and tilts the unit within the map while moveMode is 0, and onTick eases the
 * tilt back. render blinks while cooldown is nonzero and picks a frame offset from the tilt.
 * onEvent applies Effect pickups and then routes damage into takeHit. takeHit spends a life and
 * calls onReset when total part health runs out, or switches to scene 17 once no lives remain.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class LevelScreen extends Unit
{

    public LevelScreen()
    {
    }

    public static LevelScreen newInstance()
    {
        // The new instance takes the current game level so that initState can derive its weapon
        // set from it.
        LevelScreen l = new LevelScreen();
        l.level = GameMidlet.level;
        return l;
    }

    public final void updateLogic()
    {
    }

    public static LevelScreen prepare(LevelScreen l)
    {
        LevelScreen l1;
        // A null argument gets a fresh instance; otherwise the given one is reused and
        // reinitialised in place.
        l1 = l != null ? l : newInstance();
        l1.initState(0);
        // All bits set, so hasFlag returns true for every bit index 0 to 31.
        l1.flagBits = -1;
        return l1;
    }

    public final void activate()
    {
        super.active = true;
    }

    protected final void initState(int i)
    {
        super.initState(i);
        resetPowerUps();
        // Level 1 or 2 gives mask 2, meaning only weapon 1. Level 3 to 5 gives 6, level 6 to 8
        // gives 14, and level 9 and up gives 30. For example, level 4 yields 6, which holds
        // weapons 1 and 2.
        weaponMask = 2;
        if(level > 2)
            weaponMask = 6;
        if(level > 5)
            weaponMask = 14;
        if(level > 8)
            weaponMask = 30;
        if(level > 11)
            weaponMask = 30;
        // Every mask set above contains bit 1. An index outside the mask therefore falls back to
        // weapon 1; the else branch only runs if the mask lacks bit 1.
        if((weaponMask & 1 << weaponIndex) == 0)
            if((weaponMask & 2) != 0)
                weaponIndex = 1;
            else
                weaponIndex = 0;
    }

    protected final void buildParts()
    {
        super.buildParts();
        // Kind 3 and 4 parts start hidden with no health and only appear when activateType3 or
        // activateType4 restarts one.
        for(int i = parts.length; --i >= 0;)
            switch(parts[i].def.kind)
            {
            case 3: // '\003'
            case 4: // '\004'
                parts[i].visible = false;
                parts[i].health = 0;
                break;
            }

    }

    public final void onCreated()
    {
        GameScene.queueEntity(this);
        GameScene.setCameraTarget(this, true);
    }

    private void resetPowerUps()
    {
        setTier(1);
        powerA = false;
        powerB = false;
        powerC = false;
    }

    private void setTier(int i)
    {
        // Tier is capped at the number of animators. A tier above 7 hits the default case and
        // keeps the previous fireMask.
        tier = (byte)Math.min(i, animators.length);
        switch(tier)
        {
        default:
            break;

        case 0: // '\0'
            fireMask = 0;
            break;

        case 1: // '\001'
            fireMask = 1;
            break;

        case 2: // '\002'
            // Mask 6 sets bits 1 and 2, so tier 2 drops bit 0, which tier 1 used.
            fireMask = 6;
            break;

        case 3: // '\003'
            fireMask = 7;
            break;

        case 4: // '\004'
            fireMask = 30;
            break;

        case 5: // '\005'
            fireMask = 31;
            break;

        case 6: // '\006'
            fireMask = 126;
            break;

        case 7: // '\007'
            fireMask = 127;
            break;
        }
    }

    public final void onStart()
    {
        LevelScreen l = this;
        // The position is sampled before super.onStart and tryActivateAll, so event 6 can report
        // both the new position (i, l1) and the old one (j, k).
        int j = MathUtil.worldToUnits(l.getPosX());
        l = this;
        int k = MathUtil.worldToUnits(l.getPosY());
        super.onStart();
        tryActivateAll();
        l = this;
        int i = MathUtil.worldToUnits(l.getPosX());
        l = this;
        int l1 = MathUtil.worldToUnits(l.getPosY());
        EventBus.post(6, this, i, l1, j, k, false);
    }

    public final void onTick()
    {
        super.onTick();
        // The tilt returns toward zero by 13 per tick without overshooting: 30 becomes 17, then 4,
        // then 0.
        if(super.angle != 0)
        {
            if(super.angle < 0)
                super.angle = Math.min(0, super.angle + 13);
            if(super.angle > 0)
                super.angle = Math.max(0, super.angle - 13);
        }
        // Any moveMode other than 0 clears both tilt and heading.
        if(super.moveMode != 0)
        {
            super.angle = 0;
            super.heading = 0;
        }
    }

    public final void render(Graphics g)
    {
        updateScreenOffset();
        short code = template.frameId;
        // While cooldown is nonzero, drawing is skipped in every other 100 ms window, which makes
        // the unit blink.
        if(super.cooldown != 0 && (System.currentTimeMillis() / 100L & 1L) == 0L)
            return;
        if(isOnScreen(code))
        {
            int i = Math.min(SpriteStore.getWidth(code), SpriteStore.getHeight(code));
            int i2;
            // k starts at half of the frame's entry value 2, which is the untilted frame.
            int k = (i2 = SpriteStore.getEntryValue(template.frameId, 2)) / 2;
            if(super.angle != 0)
            {
                int j1;
                // The tilt is converted into a frame step. For example, with entry value 10: j1 =
                // 5, j = 9, and a tilt of 45 adds (45 + 3) / 9 = 5, giving k = 10. A tilt of -20
                // subtracts (20 + 3) / 9 = 2, giving k = 3.
                int j = 45 / (j1 = i2 / 2);
                if(super.angle < 0)
                    k -= (-super.angle + j / 3) / j;
                if(super.angle > 0)
                    k += (super.angle + j / 3) / j;
            }
            drawAnimators(g);
            for(int i1 = 0; i1 < parts.length; i1++)
            {
                int l = k;
                switch(parts[i1].def.kind)
                {
                // Kind 4 parts ignore the tilt frame and are drawn with -1.
                case 4: // '\004'
                    l = -1;
                    break;
                }
                if(parts[i1].visible)
                    parts[i1].drawAt(g, super.heading, -1, l, false);
            }

            // The timer advances only on frames in which the unit is actually drawn.
            GameScene.timer++;
        }
    }

    public final boolean handleInput()
    {
        boolean flag = false;
        boolean flag3 = false;
        // cooldown2 drops by 60 on each call and is set to 500 while any direction is active. If
        // no direction is active it is reset to 0 at the end.
        cooldown2 -= 60;
        switch(super.moveMode)
        {
        case 0: // '\0'
            if(Achievements.isUnlocked(0))
            {
                flag3 = true;
                int k = MathUtil.tileToFixed(GameScene.world.mapHeight) - MathUtil.half(SpriteStore.screenHeight);
                // While posY is above k it steps down by the speed; otherwise it is pinned to k.
                // Holding this direction therefore converges on k and may overshoot by one step
                // first.
                if(super.posY > k)
                    super.posY -= toTicks(template.speed);
                else
                    super.posY = k;
                super.moveMode = 0;
                cooldown2 = 500;
            }
            if(Achievements.isUnlocked(1))
            {
                flag3 = true;
                int l = MathUtil.tileToFixed(GameScene.world.mapHeight - 1) - MathUtil.half(SpriteStore.getHeight(82));
                if(super.posY < l)
                    super.posY += toTicks(template.speed);
                else
                    super.posY = l;
                super.moveMode = 0;
                cooldown2 = 500;
            }
            if(Achievements.isUnlocked(2))
            {
                flag3 = true;
                super.posX -= toTicks(template.speed);
                // Each call moving left tilts by 13 down to -45; moving right mirrors this up to
                // 45.
                super.angle = Math.max(-45, super.angle - 13);
                if(super.posX < 0)
                    super.posX = 0;
                super.moveMode = 0;
                cooldown2 = 500;
            }
            if(Achievements.isUnlocked(3))
            {
                flag3 = true;
                int i1 = MathUtil.tileToFixed(GameScene.world.mapWidth);
                super.posX += toTicks(template.speed);
                super.angle = Math.min(45, super.angle + 13);
                if(super.posX > i1)
                    super.posX = i1;
                super.moveMode = 0;
                cooldown2 = 500;
            }
            // The tilt eases back only when neither horizontal direction is held, so a held
            // direction keeps its tilt.
            if(super.angle != 0 && !Achievements.isUnlocked(2) && !Achievements.isUnlocked(3))
            {
                if(super.angle < 0)
                    super.angle = Math.min(0, super.angle + 13);
                if(super.angle > 0)
                    super.angle = Math.max(0, super.angle - 13);
            }
            if(hasFlag(1))
            {
                // The loop ends because a nonzero byte has some bit from 0 to 7 set. For example,
                // with mask 6 and index 2 it tries 3 to 7 and then 0 before settling on 1.
                if(weaponMask != 0 && Achievements.isUnlocked(5))
                {
                    do
                    {
                        weaponIndex++;
                        weaponIndex %= 8;
                    } while((weaponMask & 1 << weaponIndex) == 0);
                    GameMidlet.playSound(11);
                }
                // Flag bit 1 makes the call report true even when no weapon change happened.
                flag = true;
            }
            break;

        default:
            return false;
        }
        if(!flag3)
            cooldown2 = 0;
        return flag;
    }

    public final int getLayer()
    {
        return 2;
    }

    public final boolean activateType3()
    {
        // Only the highest-indexed hidden part of the kind is restarted. The call reports true
        // even if none was found.
        for(int i = parts.length; --i >= 0;)
            if(!parts[i].visible && parts[i].def.kind == 3)
            {
                parts[i].restart();
                break;
            }

        return true;
    }

    public final boolean activateType4()
    {
        for(int i = parts.length; --i >= 0;)
            if(!parts[i].visible && parts[i].def.kind == 4)
            {
                parts[i].restart();
                break;
            }

        return true;
    }

    public final boolean upgrade()
    {
        setTier(tier + 1);
        return true;
    }

    public final boolean grantPowerA()
    {
        powerA = true;
        return powerA;
    }

    public final boolean grantPowerB()
    {
        powerB = true;
        return powerB;
    }

    public final boolean grantPowerC()
    {
        powerC = true;
        return powerC;
    }

    public final void onEvent(int eventType, Sprite source)
    {
        // Contact with any Unit, or with a MapUnit whose template kind is not 4, makes the unit
        // follow its path.
        if(source instanceof Unit)
            followPath();
        else
        if(source instanceof MapUnit && ((MapUnit)source).template.kind != 4)
            followPath();
        if(source instanceof Effect)
        {
            Effect p = (Effect)source;
            boolean flag = false;
            switch(p.getType())
            {
            case 14: // '\016'
                flag = grantPowerA();
                break;

            case 12: // '\f'
                flag = grantPowerB();
                break;

            case 13: // '\r'
                flag = grantPowerC();
                break;

            case 9: // '\t'
                flag = activateType3();
                break;

            case 10: // '\n'
                flag = activateType4();
                break;

            case 11: // '\013'
                flag = upgrade();
                break;
            }
            // Every pickup handler here returns true, so any of these six Effect types plays sound
            // 12 and fails objectives of type 5.
            if(flag)
            {
                GameMidlet.playSound(12);
                GameScene.world.failObjectives(5);
            }
        }
        // The event type is used as the index of the part that was hit.
        takeHit(eventType, source.getDamage());
    }

    public final void onReset()
    {
        buildParts();
        resetPowerUps();
        // Cooldown 3500 keeps the respawned unit blinking in render.
        super.cooldown = 3500;
        super.active = true;
        super.active2 = true;
        super.heading = super.initialFacing;
        // The unit is placed three tiles past the map height and then sent five tiles upward, so
        // it flies into view.
        super.posY = MathUtil.tileToFixed(GameScene.world.mapHeight + 3);
        moveTo(super.posX, super.posY - MathUtil.tileToFixed(5));
        setSpeed(template.speed);
        // Copying targetSpeed into speed starts the unit at full speed rather than ramping up.
        super.speed = super.targetSpeed;
    }

    public final void takeHit(int i, int j)
    {
        int hitIndex = i;
        if(GameScene.noDamage)
            return;
        int i1 = 0;
        int j1 = 0;
        for(int k = 0; k < parts.length; k++)
        {
            // Totals over all parts are used below to express health as a percentage before and
            // after the hit.
            i1 += parts[k].def.maxHealth;
            j1 += parts[k].health;
        }

        // Unless the struck part is kind 3, the damage goes to the highest-indexed other visible
        // part that has nonzero maxHealth. If none exists, the struck part keeps it.
        if(parts[i].def.kind != 3)
        {
            for(int l = parts.length; --l >= 0;)
                if(i != l && parts[l].visible && parts[l].def.maxHealth > 0)
                {
                    i = l;
                    break;
                }

        }
        // Damage is capped at the part's health, so the after-hit percentage reflects damage
        // actually taken.
        if(j > parts[i].health)
            j = parts[i].health;
        boolean flag = parts[i].takeDamage(j);
        // For example, with max 200, current 150 and damage 30, k1 is 75 and l1 is 60.
        int k1 = (j1 * 100) / i1;
        int l1 = ((j1 - j) * 100) / i1;
        // Feedback runs only when takeDamage returns true and the unit has more than one part.
        // Shake and vibration skip hits that landed on a kind 3 part.
        if(flag && parts.length > 1)
        {
            if(parts[hitIndex].def.kind != 3)
            {
                GameScene.shake(3, 500);
                if(GameMidlet.isSettingOn(2))
                    Display.getDisplay(GameMidlet.instance).vibrate(500);
            }
            switch(parts[i].def.kind)
            {
            case 2: // '\002'
            case 4: // '\004'
                break;

            // The default case adds an extra effect of type 8 and then falls through to also spawn
            // an effect from the part, which is left stationary.
            default:
                Effect.create(getPosX(), getPosY(), getHeight() - 1, 8, 0, 0);
                //fall through

            case 3: // '\003'
                Effect p;
                (p = Effect.spawnFromSpawn(parts[i], getPosX() - super.lastX, getPosY() - super.lastY)).setSpeed(0);
                break;
            }
            super.cooldown = 1000;
        }
        // Death triggers only on the hit that takes health from above zero down to zero or below.
        if(k1 > 0 && l1 <= 0)
        {
            die(false);
            EventBus.post(11, null, 0, 0, 0, 0, false);
            GameScene.world.failObjectives(3);
            MapLevel l2;
            for(int i2 = (l2 = GameScene.world).groups.size(); --i2 >= 0;)
            {
                FormationGroup g;
                if((g = (FormationGroup)l2.groups.elementAt(i2)) == null)
                    continue;
                FormationGroup j2 = g;
                // On a bonus stage, groups in states 6, 7 or 15 return to their base state. Groups
                // in state 16 with turnDirX 1 switch mode and get turnDirX 2.
                switch(g.state)
                {
                case 6: // '\006'
                case 7: // '\007'
                case 15: // '\017'
                    if(MapLevel.isBonusStage() && j2.baseState != j2.state)
                        j2.setState(j2.baseState);
                    break;

                case 16: // '\020'
                    if(g.turnDirX == 1)
                    {
                        g.setMode(16, 1000, 0, g.keepFacing);
                        g.turnDirX = 2;
                    }
                    break;
                }
            }

            if(lives > 0)
            {
                // With livesFrozen set, a life is not spent but the unit still respawns.
                if(!livesFrozen)
                    lives--;
                onReset();
                return;
            }
            GameMidlet.setScene(17);
            MathUtil.onGameOver();
            return;
        }
        int k2 = 0;
        // This counts spawn-table rows whose column 4 is 3 or 4.
        for(int l2 = 0; l2 < template.spawnTable.length; l2++)
            if(template.spawnTable[l2][4] == 3 || template.spawnTable[l2][4] == 4)
                k2++;
        if(k2 > 0 && l1 <= 75)
        {
            // k3 is always 75 whenever i1 is positive.
            int k3 = (i1 * 75) / i1;
            int l3 = 100 / k2;
            // Each k2-th share of the lost health arms one more row. For example, with k2 = 2 (l3
            // = 50), k1 = 75 and l1 = 60: i4 = (100 - 56) / 50 = 0, and the new count is (100 -
            // 45) / 50 = 1, so j4 = 1.
            int i4 = (100 - ((k1 * k3) / 100)) / l3;
            int j4;
            if((j4 = ((100 - ((l1 * k3) / 100)) / l3) - i4) > 0)
            {
                for(int k4 = 0; k4 < template.spawnTable.length; k4++)
                    if((template.spawnTable[k4][4] == 3 || template.spawnTable[k4][4] == 4) && super.hitTimers[k4] == Integer.MAX_VALUE)
                    {
                        super.hitTimers[k4] = 0;
                        if(--j4 == 0)
                            break;
                    }

            }
        }
    }

    public final void die(boolean flag)
    {
        // Clearing both flags takes the unit out of play until onReset sets them again.
        setSpeed(0);
        super.active2 = false;
        super.active = false;
    }

    public final boolean hasFlag(int i)
    {
        // Bit i is tested counting from the least significant bit.
        if((flagBits >> i & 1) == 1)
            return true;
        return false;
    }

    public int level;
    public int score;
    public int lives;
    public int credits;
    public boolean creditsFrozen;
    public boolean livesFrozen;
    /**
     * This is a bit index 0 to 7 into weaponMask, cycled by handleInput.
     */
    private byte weaponIndex;
    public byte weaponMask;
    public byte tier;
    public boolean powerA;
    public boolean powerB;
    public boolean powerC;
    private int cooldown2;
    /**
     * This bit set is read by hasFlag; prepare sets every bit.
     */
    int flagBits;

    {
        // This instance initializer runs for every construction, before the constructor body.
        lives = 4 + GameScene.bonusLives;
        credits = 2 + GameScene.bonusCredits;
        creditsFrozen = false;
        livesFrozen = false;
        weaponIndex = 0;
        weaponMask = 0;
        cooldown2 = 0;
    }
}
