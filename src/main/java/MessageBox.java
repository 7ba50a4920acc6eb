/*
 * Shows a localized or given message in a menu's scrollable layout. It paints the message with an
 * optional marker frame, an optional blink and scroll arrows, and scrolls it with a speed that
 * builds while input is held and decays when it isn't.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageBox extends Component {
   /**
    * This value is shared by every box. A call with create set to false uses the style from the
    * most recent create call.
    */
   private static int mode;

   public MessageBox(Menu parent, Rect region, boolean wrap, int[] messageIds, int style) {
      // Only the second id in the array is shown.
      this.init(parent, region, wrap, LocalizedText.getString(messageIds[1]), style);
   }

   public MessageBox(Menu parent, Rect region, boolean wrap, String message, int style) {
      this.init(parent, region, wrap, message, style);
   }

   private void init(Menu menu, Rect region, boolean create, String message, int style) {
      // The create path sizes the region, replacing a negative width or height with the available
      // size, and gives the parent a fresh layout. Otherwise a blank line one font-3 line high
      // goes into the existing layout before the message.
      if(create) {
         this.parent = menu;
         this.owner = region;
         mode = style;
         if(this.owner.width < 0) {
            this.owner.width = this.getScreenWidth();
         }

         if(this.owner.height < 0) {
            this.owner.height = this.getScreenHeight();
         }

         int layoutWidth = this.owner.width;
         int layoutHeight = this.owner.height;
         this.parent.owner = new Layout(layoutWidth, layoutHeight, 0, -1);
         this.setFlag(1);
      } else {
         menu.owner.add(new Integer(LocalizedText.getLineHeight(3)), null);
      }

      switch(mode) {
      case 6:
      case 13:
         menu.owner.add(message, Layout.style(6));
         return;
      case 42:
         menu.owner.add(message, Layout.style(7));
         return;
      default:
         menu.owner.add(message, Layout.style(2));
         return;
      }
   }

   public final int getScreenHeight() {
      Menu menu;
      int[] bounds;
      // The available height runs from owner.y to the bottom of the parent's bounds. Example:
      // bounds[1]=20, bounds[3]=200 and y=50 give 170.
      return (bounds = (menu = this.parent).bounds)[3] - (this.owner.y - bounds[1]);
   }

   public final void paint(Graphics graphics) {
      graphics.setClip(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
      int[] bounds = this.parent.bounds;
      int left = this.owner.x;
      int top = this.owner.y + this.parent.scroll;
      // The height is recomputed on every paint, so it follows changes to the parent's bounds.
      this.owner.height = bounds[3] - (this.owner.y - bounds[1]);
      if(mode == 13) {
         // Style 13 draws frame 92, centred, three font-3 lines below the top.
         SpriteStore.drawFrame(graphics, SpriteStore.screenWidth >> 1, top + LocalizedText.getLineHeight(3) * 3 + 1, 92);
      }

      // style 42 blinks every half second
      if(mode != 42 || (System.currentTimeMillis() / 500L & 1L) == 0L) {
         this.parent.owner.paint(graphics, left, top, Graphics.TOP | Graphics.LEFT);
      }

      int arrowY = SpriteStore.screenHeight;
      // The arrows sit at the screen bottom: the left one shows once the box has scrolled, the
      // right one while more content lies below.
      if(this.parent.messageScroll > 0) {
         SpriteStore.drawFrameMasked(graphics, (SpriteStore.screenWidth >> 1) - (SpriteStore.getHeight(90) >> 1), arrowY, 90, 7);
      }

      if(this.parent.messageScroll < this.parent.owner.getMaxScroll()) {
         SpriteStore.drawFrameMasked(graphics, (SpriteStore.screenWidth >> 1) + (SpriteStore.getHeight(90) >> 1), arrowY, 90, 8);
      }

   }

   public final boolean consumeKeys() {
      boolean moved = false;
      // Each call with 7 unlocked adds 1 to the speed, and each call with 6 unlocked subtracts 1.
      if(Achievements.isUnlocked(7)) {
         ++this.parent.messageScrollSpeed;
         moved = true;
      }

      if(Achievements.isUnlocked(6)) {
         --this.parent.messageScrollSpeed;
         moved = true;
      }

      // without input the scroll speed decays towards zero
      if(!moved) {
         if(this.parent.messageScrollSpeed > 0) {
            --this.parent.messageScrollSpeed;
         } else if(this.parent.messageScrollSpeed < 0) {
            ++this.parent.messageScrollSpeed;
         }
      } else {
         // Held input is capped at 10 either way; with no input, a speed of 3 drops to 2.
         this.parent.messageScrollSpeed = MathUtil.clamp(this.parent.messageScrollSpeed, -10, 10);
      }

      if(this.parent.messageScrollSpeed != 0) {
         this.parent.messageScroll += this.parent.messageScrollSpeed;
         // The position is clamped to between 0 and the layout's maximum scroll before the layout
         // is moved.
         this.parent.messageScroll = MathUtil.clamp(this.parent.messageScroll, 0, this.parent.owner.getMaxScroll());
         this.parent.owner.scrollTo(0, this.parent.messageScroll);
      }

      return moved;
   }
}
