/*
 * Loads unit templates and placed map units from a binary stream, then runs each unit's movement,
 * turret firing, drawing and damage. loadTemplates fills a static template table once. loadUnits
 * reads placements and builds a MapUnit for each one. initState gives each unit one Actor per
 * template effect spec and one Sprite2 per template child part. Each tick the unit eases towards
 * its target speed, follows its path and advances its state; onStart also arms turrets while the
 * unit sits low on screen. takeHit sums part health and switches on damage points as health falls.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapUnit extends Sprite {
   /**
    * Stays null until loadTemplates runs, so getTemplate, initState and unlockTemplate all need
    * that call first.
    */
   private static SpriteSheet[] templates = null;
   protected SpriteSheet template;
   private Sprite2[] effects2;
   private Actor[] turrets;
   protected byte team;

   public static void loadTemplates(DataInputStream stream) throws IOException {
      // This leading short is read even when templates are already loaded, but then the rest of
      // the template data stays unread in the stream.
      stream.readShort();
      if(templates == null) {
         short templateCount;
         templates = new SpriteSheet[templateCount = stream.readShort()];
         for(int i = 0; i < templateCount; ++i) {
            templates[i] = new SpriteSheet();
            SpriteSheet sheet = templates[i];
            sheet.frameId = stream.readShort();
            stream.readByte();
            sheet.animId = stream.readByte();
            sheet.fireAnimId = stream.readByte();
            sheet.kind = stream.readByte();
            sheet.damage = stream.readShort();
            sheet.baseSpeed = stream.readByte();
            byte turretCount = stream.readByte();
            sheet.effects = new ItemDef[turretCount];

            // source positions are scaled to 75%
            for(int j = 0; j < turretCount; ++j) {
               sheet.effects[j] = new ItemDef();
               // The byte is converted to fixed point and then cut to 75%, so a stored 40 ends up
               // as 75% of toFixed(40).
               sheet.effects[j].x = MathUtil.toFixed(stream.readByte()) * 75 / 100;
               sheet.effects[j].y = MathUtil.toFixed(stream.readByte()) * 75 / 100;
               sheet.effects[j].angle = stream.readShort();
               stream.readShort();
               sheet.effects[j].layerOffset = stream.readByte();
               stream.readShort();
               sheet.effects[j].spread = stream.readByte();
               sheet.effects[j].delay = stream.readShort();
               sheet.effects[j].beamTime = stream.readShort();
               sheet.effects[j].reloadTime = stream.readShort();
               sheet.effects[j].reloadRandom = stream.readShort();
               sheet.effects[j].autoFire = stream.readBoolean();
               sheet.effects[j].partIndex = stream.readByte();
               sheet.effects[j].classId = stream.readByte();
               sheet.effects[j].effectType = stream.readByte();
               sheet.effects[j].beamColor = stream.readInt();
               sheet.effects[j].chainIndex = stream.readByte();
               // A stored 0 becomes -1 here, and a stored 1 becomes index 0.
               sheet.effects[j].soundIndex = (byte)(stream.readByte() - 1);
            }

            byte partCount = stream.readByte();
            sheet.children = new LevelEntry[partCount];

            for(int j = 0; j < partCount; ++j) {
               sheet.children[j] = new LevelEntry();
               // Each entry gets the whole children array, so an entry can refer to entries read
               // before it.
               sheet.children[j].readFrom(sheet.children, stream);
            }

            byte boxCount = stream.readByte();
            // A template counts as solid exactly when it has at least one box.
            sheet.solid = boxCount > 0;

            for(int j = 0; j < boxCount; ++j) {
               int left = stream.readByte() * 1000 * 75 / 100;
               int top = stream.readByte() * 1000 * 75 / 100;
               // Example: a stored width of 16 gives 16*1000*75/100 = 12000, and the shift halves
               // that to 6000.
               int halfWidth = stream.readShort() * 1000 * 75 / 100 >> 1;
               int halfHeight = stream.readShort() * 1000 * 75 / 100 >> 1;
               // Rect is built around the box centre, so a left of 3000 with a half width of 6000
               // gives a centre x of 9000.
               Rect box = new Rect(left + halfWidth, top + halfHeight, halfWidth, halfHeight);
               byte partIndex = stream.readByte();
               // Each box attaches to the part chosen by partIndex, which must index children.
               sheet.children[partIndex].addChild(box);
            }

            byte pointCount = stream.readByte();
            // Each row has six slots, but only the first five are filled here.
            sheet.damagePoints = new int[pointCount][6];

            for(int j = 0; j < pointCount; ++j) {
               sheet.damagePoints[j][0] = MathUtil.toFixed(stream.readByte()) * 75 / 100;
               sheet.damagePoints[j][1] = MathUtil.toFixed(stream.readByte()) * 75 / 100;
               sheet.damagePoints[j][2] = stream.readShort();
               sheet.damagePoints[j][3] = stream.readByte();
               sheet.damagePoints[j][4] = stream.readByte();
            }
         }
      }

   }

   public static SpriteSheet getTemplate(int index) {
      return templates[index];
   }

   public static void loadUnits(DataInputStream stream, MapLevel level, Vector units) throws IOException {
      short unitCount = stream.readShort();

      for(int i = 0; i < unitCount; ++i) {
         byte templateId = stream.readByte();
         byte column = stream.readByte();
         // The stored row is one less than the row used for placement.
         int row = stream.readByte() + 1;
         short heading = stream.readShort();
         // Offsets are cut to 75% in whole units before the fixed-point conversion, so 20 becomes
         // 15.
         int offsetX = stream.readByte() * 75 / 100;
         int offsetY = stream.readByte() * 75 / 100;
         boolean active = stream.readByte() == 1;
         stream.readByte();
         unlockTemplate(templateId, level.tileSet);
         MapUnit unit;
         (unit = new MapUnit()).team = level.tileSet;
         unit.initState(templateId);
         // Adding half a tile puts the unit at the centre of its tile, with the offset added on
         // top.
         unit.posX = MathUtil.tileToFixed(column) + MathUtil.toFixed(offsetX) + (MathUtil.tileToFixed(1) >> 1);
         unit.posY = MathUtil.tileToFixed(row) + MathUtil.toFixed(offsetY) + (MathUtil.tileToFixed(1) >> 1);
         unit.heading = heading;
         unit.angle = heading;
         unit.active = active;
         // The unit is registered with the scene and is also handed back in the caller's vector.
         GameScene.queueEntity(unit);
         units.addElement(unit);
      }

   }

   protected final void initState(int id) {
      super.initState(id);
      this.template = templates[id];
      int layer = 4;
      // The height encodes a collision layer as layer*20+10, which gives 90 by default, 130 for
      // frame 104 and 110 for frame 105; canCollide divides by 20 and gets 4, 6 or 5.
      this.height = 4 * 20 + 10;
      this.setSpeed(this.template.baseSpeed);
      this.active = true;
      switch(this.template.frameId) {
      case 104:
         layer = 6;
         this.height = 6 * 20 + 10;
         break;
      case 105:
         layer = 5;
         this.height = 5 * 20 + 10;
      }

      // There is one turret for each effect spec, kept in the same order so takeHit-free lookups
      // like paintEffects can match index j to effects[j].
      this.turrets = new Actor[this.template.effects.length];

      int i;
      for(i = 0; i < this.turrets.length; ++i) {
         this.turrets[i] = new Actor(this, this.template.effects[i]);
      }

      this.effects2 = new Sprite2[this.template.children.length];

      for(i = 0; i < this.effects2.length; ++i) {
         this.effects2[i] = new Sprite2(this, this.template.children[i]);
         // Parts are tinted with the unit's team.
         this.effects2[i].setTint(this.team);
      }

      this.onDoneAnim = Anim.create(this.template.animId, this.team);
      // The current animation and onDoneAnim start out as the same instance.
      this.anim = this.onDoneAnim;
      // The hit timers and effect slots are sized to the template's damage points, one each.
      this.hitTimers = new int[this.template.damagePoints.length];
      this.effects = new Effect[this.template.damagePoints.length];
      this.visible = SpriteStore.isEntryValid(this.template.frameId);
      unlockTemplate(id, this.team);
   }

   private static void unlockTemplate(int id, byte team) {
      SpriteSheet sheet;
      // Sets the team's bit in the frame's mask; team 2, for example, sets bit value 4.
      SpriteStore.setMask((sheet = templates[id]).frameId, 1 << team);
   }

   public final void onTick() {
      if(!this.hidden) {
         if(this.speed != this.targetSpeed) {
            this.approachSpeed();
         }

         this.followPath();
         this.advanceState();
      }

      // Hit timers keep updating even while the unit is hidden.
      this.updateHits(this.template.damagePoints);
   }

   public final void onStart() {
      if(!this.hidden) {
         if(this.speed != this.targetSpeed) {
            this.approachSpeed();
         }

         for(int i = 0; i < this.turrets.length; ++i) {
            Actor turret;
            (turret = this.turrets[i]).tick();
            // reach is the turret's delay plus beam time, scaled by the world speed in ticks over
            // 50 and converted out of fixed point.
            int reach = MathUtil.fromFixed((turret.getSpec().delay + turret.getSpec().beamTime) * Sprite.toTicks(GameScene.world.getSpeed()) / 50);
            // Example: with a screen height of 320 and a reach of 40, the two candidates are 213
            // and 232, so a turret may start only while offsetY lies between 213 and 320.
            int minY = Math.min((SpriteStore.screenHeight << 1) / 3, SpriteStore.screenHeight - reach - 48);
            // turrets only fire while the unit is in the lower part of the screen
            if(this.isOnScreen(this.template.frameId) && this.offsetY > 0 && this.offsetY > minY && this.offsetY < SpriteStore.screenHeight) {
               if(turret.isIdle()) {
                  turret.start();
               }
            } else {
               // A turret outside that zone has its chain reset instead of being started.
               turret.resetChain();
            }
         }

         this.followPath();
         this.advanceState();
      }

      this.updateHits(this.template.damagePoints);
   }

   public final void render(Graphics graphics) {
      this.updateScreenOffset();
      // Units of kind 0 are never drawn. The drawing order is parts below, body, turrets, then
      // parts above.
      if(this.template.kind != 0 && this.isOnScreen(this.template.frameId)) {
         this.paintEffects(graphics, true);
         if(this.anim != null) {
            Anim current = this.anim;
            short frame;
            // Each frame entry packs the frame id into its high half and the draw flags into its
            // low half; a negative frame id draws nothing. The next entry holds the x offset in
            // its low half and the y offset in its high half.
            if((frame = MathUtil.high(Anim.frames[current.animId][current.frameIndex])) >= 0) {
               short frameFlags = MathUtil.low(Anim.frames[current.animId][current.frameIndex]);
               SpriteStore.drawFrameCell(graphics, this.offsetX + MathUtil.low(Anim.frames[current.animId][current.frameIndex + 1]), this.offsetY + MathUtil.high(Anim.frames[current.animId][current.frameIndex + 1]), frame, current.palette, frameFlags);
            }
         } else {
            // Without an animation, the body frame is picked from the unit's angle.
            SpriteStore.drawFrameCell(graphics, this.offsetX, this.offsetY, this.template.frameId, this.team, SpriteStore.packNibbles(0, MathUtil.angleToFrame(this.angle, this.template.frameId)));
         }

         for(int i = 0; i < this.turrets.length; ++i) {
            this.turrets[i].paint(graphics);
         }

         this.paintEffects(graphics, false);
         // The timer counts one step for each unit actually drawn.
         GameScene.timer++;
      }
   }

   private void paintEffects(Graphics graphics, boolean below) {
      for(int i = 0; i < this.effects2.length; ++i) {
         // Each part turns with the unit's heading, plus the base angle of the first turret
         // mounted on it; a part with no turret uses the heading alone.
         int angle = this.heading;

         for(int j = 0; j < this.turrets.length; ++j) {
            if(this.template.effects[j].partIndex == i) {
               angle += this.turrets[j].baseAngle;
               break;
            }
         }

         this.effects2[i].draw(graphics, angle, below);
      }

   }

   // wraps the vertical position around the scrolling map
   public final int getPosY() {
      int margin = MathUtil.toFixed(96);
      // For a non-negative sum the result lies from margin up to margin plus the map length, and
      // the half-map shift decides where the wrap falls.
      return (super.getPosY() + GameScene.world.elapsed + MathUtil.tileToFixed(GameScene.world.mapHeight) / 2 - margin) % MathUtil.tileToFixed(GameScene.world.mapHeight) + margin;
   }

   protected final void updateScreenOffset() {
      this.offsetX = MathUtil.fromFixed(this.getPosX() - GameScene.getCameraX());
      this.offsetY = MathUtil.fromFixed(this.getPosY() - GameScene.getCameraY());
   }

   private void followPath() {
      // When the path ends, the unit drops its movement mode and parent, aims for a stop and posts
      // event 104.
      if(super.moveAlongPath(this.speed)) {
         this.moveMode = 0;
         this.parent = null;
         this.setSpeed(0);
         EventBus.post(104, this);
      }

   }

   public final int getFrameId() {
      return this.template.frameId;
   }

   public final boolean isSolid() {
      return this.template.solid;
   }

   public final LevelEntry[] getParts() {
      return this.template.children;
   }

   public final void onEvent(int event, Sprite other) {
      // A kind 4 unit touched by a LevelScreen is deactivated and posts event 8. Kind 2 and kind 5
      // units always take the other sprite's damage on part 0.
      if(this.template.kind == 4 && other instanceof LevelScreen) {
         this.updateLogic();
         EventBus.post(8, this, 0, 0, 0, 0, false);
      }

      if(this.template.kind == 2 || this.template.kind == 5) {
         this.takeHit(0, other.getDamage());
      }

   }

   public final void takeHit(int partIndex, int damage) {
      // The percentages come from the health summed before the hit. Example: a total of 200,
      // current health of 160 and 80 damage give 80 before and 40 after.
      int totalHealth = 0;
      int currentHealth = 0;

      for(int i = 0; i < this.effects2.length; ++i) {
         totalHealth += this.effects2[i].def.maxHealth;
         currentHealth += this.effects2[i].health;
      }

      this.effects2[partIndex].takeDamage(damage);
      int percentBefore = currentHealth * 100 / totalHealth;
      int percentAfter = (currentHealth - damage) * 100 / totalHealth;
      // Reaching zero deactivates the unit and skips the damage-point step.
      if(percentBefore > 0 && percentAfter <= 0) {
         this.updateLogic();
         return;
      }

      int smokeCount = 0;

      for(int i = 0; i < this.template.damagePoints.length; ++i) {
         // Only damage points of type 3 or 4 take part in the count.
         if(this.template.damagePoints[i][4] == 3 || this.template.damagePoints[i][4] == 4) {
            ++smokeCount;
         }
      }

      // below 75% health, damage points are switched on in proportion to the lost health
      if(smokeCount > 0 && percentAfter <= 75) {
         // scale always works out to 75. Example with 4 points: step is 25, shownBefore is
         // (100-60)/25 = 1, shownAfter is (100-30)/25 = 2, so one more point starts.
         int scale = totalHealth * 75 / totalHealth;
         int step = 100 / smokeCount;
         int shownBefore = (100 - percentBefore * scale / 100) / step;
         int shownAfter = (100 - percentAfter * scale / 100) / step;
         int toShow = shownAfter - shownBefore;

         while(toShow > 0) {
            for(int i = 0; i < this.template.damagePoints.length; ++i) {
               // Integer.MAX_VALUE marks a point that hasn't started yet; setting its timer to 0
               // starts it.
               if((this.template.damagePoints[i][4] == 3 || this.template.damagePoints[i][4] == 4) && this.hitTimers[i] == Integer.MAX_VALUE) {
                  this.hitTimers[i] = 0;
                  if(--toShow == 0) {
                     break;
                  }
               }
            }
         }
      }
   }

   public final void setSpeed(int speed) {
      // Only the target speed is stored here; approachSpeed moves the actual speed towards it on
      // later ticks.
      this.targetSpeed = toTicks(speed * 100);
   }

   public final void updateLogic() {
      if(this.template.kind == 5) {
         // Kind 5 units post event 14 with their type and spawn effect 5 one height unit above
         // themselves. Every kind is deactivated.
         EventBus.post(14, this, this.getType(), 0, 0, 0, false);
         Effect.create(this.getPosX(), this.getPosY(), this.getHeight() + 1, 5, 0, 0);
      }

      this.active = false;
   }

   public final boolean canCollide(Sprite other) {
      // Example: heights 90 and 130 fall in layers 4 and 6, so a unit of any kind other than 0
      // won't collide across them.
      int otherLayer = other.getHeight() / 20;
      int ownLayer = this.getHeight() / 20;
      if(this.template.kind != 0 && otherLayer != ownLayer) {
         return false;
      } else if(!this.active) {
         return false;
      } else if(other instanceof Effect && other.getOwner() == this) {
         return false;
      } else {
         return true;
      }
   }

   public final int getDamage() {
      return this.template.damage;
   }

}
