/*
 * Moving, animated game sprites built from a shared template table that is read once from a
 * stream. Factory methods set up an instance from a template, or from an animation for part
 * debris, and queue it with GameScene. Each tick, onStart counts down the start delay, advances
 * animation frames, spends lifetime, moves along the path and updates hit rows. When lifetime runs
 * out, the sprite leaves view or an event arrives from another layer, explode spawns follow-up
 * effects or units according to mode and hides this one. loadTemplates must run before any init or
 * updateTemplates call.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Effect extends Sprite {

	/**
	 * Filled by loadTemplates and indexed by template id; shared by every instance.
	 */
	private static SpriteData[]	templates	= null;
	private SpriteData			template;
	private Sprite				owner;
	/**
	 * Palette override for drawing, where zero means use the template palette; also passed on as
	 * level or variant to what explode spawns.
	 */
	private byte				level;
	/**
	 * Reduced by 60 on each tick when not hidden; the effect explodes at zero or below.
	 */
	private int					lifetime;
	private int					cooldown;
	private int					frame;
	/**
	 * While positive, onStart only counts it down, render draws nothing and canCollide returns
	 * false.
	 */
	private int					delay;
	/**
	 * Chooses what explode spawns; -1 and any value without a case spawn nothing.
	 */
	private int					mode;
	private boolean				looping;

    public static void loadTemplates( DataInputStream input ) throws IOException
    {
		// The leading short is read every time, even when templates are already loaded and the
		// rest of the data is left unread.
		input.readShort();

		if( templates == null ) {
			int count = input.readShort();
			templates = new SpriteData[ count ];

			for( int i = 0; i < count; i++ ) {
				templates[ i ] = new SpriteData();
				SpriteData template = templates[ i ];

				template.code = input.readShort();
				template.palette = input.readByte();
				template.damage = input.readShort();
				template.lifetime = input.readShort();
				template.frameDelay = input.readShort();
				template.speed = input.readShort();
				template.explodeMode = input.readByte();

				byte solid = input.readByte();
				template.solid = ( solid > 0 );

				if( solid > 0 ) {
					template.frames = new LevelEntry[ 1 ];
					template.frames[ 0 ] = new LevelEntry();

					for( int j = 0; j < solid; j++ ) {
						// Offsets and sizes are scaled by 750 (1000 times 75%), and widths and
						// heights are halved to half-extents; for example x byte 2 and w short 4
						// give x 1500 and w 1500.
						int x = ( input.readByte() * 1000 * 75 ) / 100;
						int y = ( input.readByte() * 1000 * 75 ) / 100;
						int w = ( ( input.readShort() * 1000 * 75 ) / 100 ) >> 1;
						int h = ( ( input.readShort() * 1000 * 75 ) / 100 ) >> 1;

						// Adding the half-extent makes x,y the box center, so with the numbers
						// above x becomes 3000.
						x += w;
						y += h;

						Rect obj = new Rect( x, y, w, h );
						template.frames[ 0 ].addChild( obj );

						// Radius grows to the farthest box corner in units of 1000: x 3000 and w
						// 1500 with y 750 and h 750 give MathUtil.sqrt(4*4 + 1*1).
						x = ( x + w ) / 1000;
						y = ( y + h ) / 1000;
						x = MathUtil.sqrt( x * x + y * y );
						template.radius = Math.max( template.radius, x );
					}
				}

				solid = input.readByte();
				// Hit rows have six columns; column 5 stays zero here, while spawnFromSpawn fills
				// it with a tint.
				template.table = new int[ solid ][ 6 ];

				for( int j = 0; j < solid; j++ ) {
					// Row offsets use the same 75% scale on fixed-point values.
					template.table[ j ][ 0 ] = ( MathUtil.toFixed( input.readByte() ) * 75 ) / 100;
					template.table[ j ][ 1 ] = ( MathUtil.toFixed( input.readByte() ) * 75 ) / 100;
					template.table[ j ][ 2 ] = input.readShort();
					template.table[ j ][ 3 ] = input.readByte();
					template.table[ j ][ 4 ] = input.readByte();
				}
			}
		}
	}

	/**
	 * Convenience overload; the last argument is ignored and the effect gets no owner.
	 */
	public static Effect create( int x, int y, int h, int template, int heading, int ignored ) {
		return create( x, y, h, template, heading, 0, null );
	}

	/**
	 * Sets the effect up from the template, then queues it with GameScene.
	 */
	public static Effect create( int x, int y, int h, int templateId, int heading, int duration, Sprite owner ) {
		Effect effect = new Effect();
		effect.init( x, y, h, templateId, heading, owner );
		GameScene.queueEntity( effect );

		return effect;
	}

	/**
	 * Plays a sound and spawns an effect at the unit's position, with both chosen by unit type.
	 */
	public static void spawnFor( Unit unit ) {
		switch( unit.getType() ) {
		// Type 24 prefers sound 25 and falls back to 23 when findSoundIndex reports 25 missing.
		case 24:
			if( GameMidlet.findSoundIndex( 25 ) != -1 )
				GameMidlet.playSound( 25 );
			else
				GameMidlet.playSound( 23 );
			break;
		case 8:
		case 9:
		case 7:
			GameMidlet.playSound( 22 );
			break;
		default:
			// Other types pick 23 or 24 at random when sound 24 exists; otherwise they play 23.
			if( GameMidlet.findSoundIndex( 24 ) != -1 )
				switch( MathUtil.random( 2 ) ) {
				case 0:
					GameMidlet.playSound( 23 );
					break;
				case 1:
					GameMidlet.playSound( 24 );
					break;
				}
			else
				GameMidlet.playSound( 23 );
			break;
		}

		switch( unit.getType() ) {
		case 7:
		case 8:
			// Types 7 and 8 use template 6 and type 9 uses template 5, all with level 5; other
			// types use template 5 tinted by the unit's variant.
			create( unit.getPosX(), unit.getPosY(), unit.getHeight(), 6, 0, 0 ).level = (byte) 5;
			break;
		case 9:
			create( unit.getPosX(), unit.getPosY(), unit.getHeight(), 5, 0, 0 ).level = (byte) 5;
			break;
		default:
			if( unit.parts != null && unit.parts.length >= 2 )
				create( unit.getPosX(), unit.getPosY(), unit.getHeight(), 5, 0, 0 ).level = unit.variant;
			else
				create( unit.getPosX(), unit.getPosY(), unit.getHeight(), 5, 0, 0 ).level = unit.variant;
			break;
		}
	}

	/**
	 * Keeps at most one pickup at a time: nothing spawns while npcEntities has any entry, and the
	 * spawned effect is added there.
	 */
	public static Effect spawnPickUp( int x, int y, Sprite owner ) {
		if( GameScene.npcEntities.size() >= 1 ) {
			return null;
		}

		// Candidates cover only what the player lacks: template 11 while tier is below the
		// animator count, templates 14, 12 and 13 for each missing power, and template 9 or 10 for
		// each hidden part of kind 3 or 4 whose maxHealth is positive.
		Vector spawns = new Vector();
		Effect spawn;

		if( GameScene.player.tier < GameScene.player.animators.length ) {
			spawn = new Effect();
			spawn.init( 0, 0, 0, 11, 180, null );
			spawns.addElement( spawn );
		}

		if( !GameScene.player.powerA ) {
			spawn = new Effect();
			spawn.init( 0, 0, 0, 14, 180, null );
			spawns.addElement( spawn );
		}

		if( !GameScene.player.powerB ) {
			spawn = new Effect();
			spawn.init( 0, 0, 0, 12, 180, null );
			spawns.addElement( spawn );
		}

		if( !GameScene.player.powerC ) {
			spawn = new Effect();
			spawn.init( 0, 0, 0, 13, 180, null );
			spawns.addElement( spawn );
		}

		for( int pair = GameScene.player.parts.length; --pair >= 0; ) {
			Sprite2 dock = GameScene.player.parts[ pair ];

			if( !dock.visible && dock.def.maxHealth > 0 ) {
				switch( dock.def.kind ) {
				case 3:
					spawn = new Effect();
					spawn.init( 0, 0, 0, 9, 180, null );
					spawns.addElement( spawn );
					break;
				case 4:
					spawn = new Effect();
					spawn.init( 0, 0, 0, 10, 180, null );
					spawns.addElement( spawn );
					break;
				}
			}
		}

		if( !spawns.isEmpty() ) {
			// One candidate is picked at random; the others are discarded without being queued.
			spawn = (Effect) spawns.elementAt( MathUtil.random( spawns.size() ) );
			spawn.posX = x;
			spawn.posY = y;
			spawn.height = GameScene.player.getHeight() - 1;
			spawn.setAngle( 180 );
			// Drifts at 110% of world speed, so a world speed of 50 becomes 55.
			spawn.setSpeed( ( GameScene.world.getSpeed() * 11 ) / 10 );
			spawn.owner = owner;

			GameScene.queueEntity( spawn );
			GameScene.npcEntities.addElement( spawn );
			return spawn;
		}

		return null;
	}

	/**
	 * Builds debris for a unit part. Its offset is the part's x,y rotated by the owner's heading,
	 * and the effect is set up field by field rather than through init.
	 */
	public static Effect spawnFromSpawn( Sprite2 spawn, int velocityX, int velocityY ) {
		Sprite owner = spawn.owner;
		int offset[] = MathUtil.rotate(
			MathUtil.toFixed( spawn.x ),
			MathUtil.toFixed( spawn.y ),
			owner.heading );
		// Velocity is weighted four times against the offset before computeAngle turns it into a
		// travel direction.
		velocityX = velocityX * 4 + offset[ 0 ];
		velocityY = velocityY * 4 + offset[ 1 ];

		// pathY, when not negative, replaces pathX as the animation id.
		int id = spawn.def.pathX;
		if( spawn.def.pathY >= 0 ) {
			id = spawn.def.pathY;
		}

		Effect effect = new Effect();
		// Uses initState(-1) because the template comes from the animation sprite below, not from
		// the shared table.
		effect.initState( -1 );
		effect.setSpeed( MathUtil.random( 40, 60 ) );
		effect.level = spawn.tint;
		effect.posX = owner.getPosX() + offset[ 0 ];
		effect.posY = owner.getPosY() + offset[ 1 ];
		effect.height = owner.getHeight();
		effect.angle = Unit.computeAngle( velocityX, velocityY );
		effect.heading = owner.heading;
		effect.lifetime = MathUtil.random( 200, 500 );
		effect.anim = Anim.create( id, spawn.tint );
		effect.cooldown = effect.anim.getFrameDelay();
		effect.template = new SpriteData( effect.anim.getSprite() );

		if( id == spawn.def.pathY && id != -1 ) {
			// lifetime covers the whole animation sequence
			Anim anim = effect.anim;
			effect.lifetime = Anim.timings[ anim.baseIndex + 2 ] * ( Anim.frames[ anim.animId ].length >> 1 );
			// Copying the animation's delay makes onStart step frames at the animation's own rate.
			effect.template.frameDelay = (short) effect.anim.getFrameDelay();
		} else {
			// Sprites under two thirds of frame 60's size in both dimensions get mode 5, so they
			// later explode into template 6; larger sprites get hit rows instead.
			if( SpriteStore.getWidth( effect.template.code ) < ( SpriteStore.getWidth( 60 ) << 1 ) / 3
				&& SpriteStore.getHeight( effect.template.code ) < ( SpriteStore.getHeight( 60 ) << 1 ) / 3 ) {
				effect.mode = 5;
			} else {
				// Row count is four times the sprite area relative to frame 60's area: a 30x30
				// sprite against a 15x15 frame gives 30*4*30/15/15 = 16 rows.
				int[][] table = new int[ ( SpriteStore.getWidth( effect.template.code ) * 4 * SpriteStore.getHeight( effect.template.code ) )
					/ SpriteStore.getWidth( 60 )
					/ SpriteStore.getHeight( 60 ) ][ 6 ];

				effect.template.table = table;
				effect.effects = new Effect[ table.length ];
				effect.hitTimers = new int[ table.length ];
				int colWidth = SpriteStore.getWidth( effect.template.code );
				int rowHeight = SpriteStore.getHeight( effect.template.code );

				for( velocityX = table.length; --velocityX >= 0; ) {
					table[ velocityX ][ 4 ] = 1;
					// Each row sits at a random point within the sprite's half-size, scaled to 75%
					// like loaded rows.
					table[ velocityX ][ 0 ] = MathUtil.toFixed( MathUtil.random( -colWidth / 2, colWidth / 2 ) ) * 75 / 100;
					table[ velocityX ][ 1 ] = MathUtil.toFixed( MathUtil.random( -rowHeight / 2, rowHeight / 2 ) ) * 75 / 100;

					table[ velocityX ][ 3 ] = ( MathUtil.random( 4 ) == 0 ? 5 : 6 );
					table[ velocityX ][ 2 ] = Integer.MAX_VALUE;
					table[ velocityX ][ 5 ] = spawn.tint;

					// Spreads the rows' timers evenly over the lifetime; with lifetime 400 and 16
					// rows, row 4 gets 100.
					effect.hitTimers[ velocityX ] = ( effect.lifetime * velocityX ) / table.length;
				}
			}
		}

		// Kind 10 overrides any mode chosen above.
		switch( spawn.def.kind ) {
		case 10:
			effect.mode = 6;
			break;
		}

		// Flag 4 stops onStart from zeroing lifetime when a non-looping animation reaches its last
		// frame, so the effect lasts until its lifetime runs out.
		effect.flags |= 4;
		GameScene.queueEntity( effect );
		return effect;
	}

	/**
	 * Resets every per-instance field from templates[templateId], so templateId must index the
	 * loaded table.
	 */
	protected final void init( int x, int y, int h, int templateId, int heading, Sprite owner ) {
		super.initState( templateId );

		template = templates[ templateId ];
		this.owner = owner;
		posX = x;
		posY = y;
		height = h;

		setSpeed( template.speed );

		// negative lifetimes: -2 loops forever, -3 also sets flag 4
		lifetime = template.lifetime;
		if( lifetime < 0 ) {
			if( lifetime == -2 ) {
				looping = true;
			}

			if( lifetime == -3 ) {
				flags |= 4;
			}

			lifetime = Integer.MAX_VALUE;
		} else {
			// A finite effect whose sprite has more than one frame also loops its animation.
			if( SpriteStore.getEntryValue( template.code, 1 ) > 1 ) {
				looping = true;
			}
		}

		// The heading is wrapped by MathUtil.wrap into the 0 to 360 range and serves as both
		// travel angle and facing.
		angle = MathUtil.wrap( heading, 0, 360 );
		this.heading = angle;
		moveMode = 0;

		cooldown = template.frameDelay;
		frame = 0;

		delay = 0;
		mode = template.explodeMode;
		// Per-row arrays are sized to the template's hit rows; loadTemplates always creates the
		// table, though it may be empty.
		hitTimers = new int[ template.table.length ];
		effects = new Effect[ template.table.length ];
	}

	public static void updateTemplates() {
		int i = templates.length;

		while( --i >= 0 ) {
			SpriteData template = templates[ i ];
			// Adds each template's palette bit and the low 255 bits to the mask read from its
			// sprite entry 15; templates must already be loaded.
			int mask = SpriteStore.getEntryValue( template.code, 15 ) | 1 << template.palette;
			mask |= 255;
			SpriteStore.setMask( template.code, mask );
		}
	}

	public final void onTick() {
		onStart();
	}

	/**
	 * Delay, animation cooldown and lifetime each step by 60 per call.
	 */
	public final void onStart() {
		if( delay > 0 ) {
			delay -= 60;
		} else if( template.code != -1 && SpriteStore.getEntryValue( template.code, 0 ) != -1 ) {
			// Leaving view explodes the effect and skips the rest of this tick.
			if( !isInView( template.code ) ) {
				explode();
				return;
			}

			if( SpriteStore.getEntryValue( template.code, 1 ) > 1 ) {
				cooldown -= 60;
				// With frameDelay 120 the frame advances every second tick.
				if( cooldown <= 0 ) {
					frame++;
					cooldown = template.frameDelay;
					// At the end the frame wraps to 0 when looping or holds on the last frame; a
					// non-looping effect without flag 4 then has its lifetime zeroed and explodes
					// in the same tick.
					if( frame >= SpriteStore.getEntryValue( template.code, 1 ) ) {
						if( looping ) {
							frame = 0;
						} else {
							frame--;
						}

						if( ( flags & 4 ) != 4 ) {
							if( !looping ) {
								lifetime = 0;
							}
						}
					}
				}
			}

			// Hidden effects keep their lifetime and do not move, but they still update hits.
			if( !hidden ) {
				lifetime -= 60;
			}

			if( lifetime <= 0 ) {
				explode();
			} else {
				if( !hidden ) {
					// Reaching the end of the path stops movement, drops the path parent and posts
					// event 104 with this effect.
					if( super.moveAlongPath( speed ) ) {
						moveMode = 0;
						parent = null;
						speed = 0;
						EventBus.post( 104, this );
					}
				}

				updateHits( template.table );
			}
		} else {
			explode();
		}
	}

    public final void render(Graphics graphics)
    {
        // Nothing is drawn during the start delay.
        if(delay > 0)
            return;
        updateScreenOffset();
        if(SpriteStore.getEntryValue(template.code, 0) != -1)
        {
            if(!isOnScreen(template.code))
            {
                return;
            } else
            {
                // level overrides the palette; a zero level falls back to the template palette,
                // clamped to at least 0.
                int i = level;
                if(i == 0)
                {
                    i = template.palette;
                    if(i < 0)
                        i = 0;
                }
                // The cell packs the animation frame together with the direction frame MathUtil
                // derives from the heading.
                SpriteStore.drawFrameCell(graphics, offsetX, offsetY, template.code, i, SpriteStore.packNibbles(frame, MathUtil.angleToFrame(heading, template.code)));
                // GameScene.timer is incremented once per drawn effect.
                GameScene.timer ++;
                return;
            }
        }
    }

	public final LevelEntry[] getParts() {
		return template.frames;
	}

	public final Sprite getOwner() {
		return owner;
	}

	public final int getDamage() {
		return template.damage;
	}

	public final int getLevel() {
		return level;
	}

	/**
	 * Events from sources on the same layer are ignored. An event from the owner sets mode -1, so
	 * explode only hides the effect.
	 */
	public final void onEvent( int eventId, Sprite source ) {
		if( source.getLayer() == getLayer() ) {
			return;
		}

		if( owner != null && owner == source ) {
			mode = -1;
		}

		explode();
	}

	public final int getFrameId() {
		return template.code;
	}

	/**
	 * Returns the collision radius computed in loadTemplates.
	 */
	public final int getZ() {
		return template.radius;
	}

	public final boolean isSolid() {
		return template.solid;
	}

	/**
	 * Effects take their owner's layer, or layer 1 when they have no owner.
	 */
	public final int getLayer() {
		return owner != null ? owner.getLayer() : 1;
	}

	public final boolean canCollide( Sprite source ) {
		if( !active ) {
			return false;
		}

		// Never collides with its own owner or while delayed.
		return delay <= 0 && source != owner;
	}

	public final void setLevel( byte value ) {
		level = value;
	}

	public final void setSpeed( int value ) {
		speed = toTicks( value ) * 100;
	}

	public final void setScatterMode( int value ) {
		mode = 2;
	}

	/**
	 * Spawns follow-up effects chosen by mode, then always hides this effect.
	 */
	public final void explode() {
		switch( this.mode ) {
		case 2 :
			// Mode 2 fires five template-20 shards 72 degrees apart from a random start; a start
			// of 10 gives 10, 82, 154, 226 and 298.
			int offset = MathUtil.random( 72 );
			for( int i = 0 ; i < 360 ; i += 72 ) {
				Effect effect = new Effect();
				effect.init(
						0, 0, 0,
						20,
						( i + offset ) % 360, owner );

				effect.posX = posX;
				effect.posY = posY;
				effect.height = height;
				effect.level = level;

				GameScene.queueEntity( effect );
			}
			break;
		case 3 : {
			// Mode 3 places template 24 at height 110 (5*20+10) under the same owner and plays
			// sound 23.
			Effect effect = create(
					getPosX(), getPosY(), 5 * 20 + 10,
					24, 0, 0 );

			effect.level = level;
			effect.owner = owner;

			GameMidlet.playSound( 23 );
		}
			break;
		case 4 : {
			// Modes 4 and 5 replace this effect with template 5 or 6, carrying over its angle,
			// speed and level.
			Effect effect = create(
					getPosX(), getPosY(), getHeight(),
					5, 0, 0 );

			effect.angle = angle;
			effect.speed = speed;
			effect.level = level;
		}
			break;
		case 5 : {
			Effect effect = create(
					getPosX(), getPosY(), getHeight(),
					6, 0, 0 );

			effect.angle = angle;
			effect.speed = speed;
			effect.level = level;
		}
			break;
		case 6 : {
			int x = getPosX();
			int y = getPosY();
			FormationGroup group = GameScene.world.addGroup();

			// Mode 6 spawns seven type-15 units in a new formation group, stepped along y from
			// toFixed(12) down to toFixed(0), each using this effect's level as its variant.
			for( int i = 7; --i >= 0; ) {
				Unit unit = Unit.create(
						15, 0, 0, 180,
						true );

				unit.teleport( x, y + MathUtil.toFixed( i << 1 ) );
				unit.setVariant( level );
				unit.cooldown = 500;

				GameScene.world.addEvent( unit );
			}

			GameScene.world.currentGroup = null;
			group.setState( 14 );
		}
			break;
		}

		visible = false;
	}

}
