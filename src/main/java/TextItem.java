/*
 * A selectable menu row that shows one localized string and runs a command. data[1] gives the
 * string id and data[2] the command, which onSelect hands to AudioControl.runCommand. While the
 * row has focus, paint pulses its color and asks the parent menu to scroll to it; onFocusLost
 * resets that animation.
 */
import javax.microedition.lcdui.Graphics;

public class TextItem extends Component {
   protected int command;
   private TextLabel view;
   private int pulse;
   private int pulseStep;

   public TextItem(Menu parent, Rect owner, int[] data) {
      this.command = data[2];
      this.parent = parent;
      this.owner = owner;
      // A negative width or height means "use the default": the screen width, or the line height
      // of font 3 plus 3 pixels.
      if(this.owner.width < 0) {
         this.owner.width = this.getScreenWidth();
      }

      if(this.owner.height < 0) {
         Rect rect = this.owner;
         int fontOffset = LocalizedText.getLineHeight(3);
         rect.height = fontOffset + 3;
      }

      int width = this.owner.width;
      int height = this.owner.height;
      String text = LocalizedText.getString(data[1]);
      int align = 3;
      this.view = new TextLabel(text, width, height, align, 1052, 1052);
      this.setFlag(1);
      this.pulse = 0;
      this.pulseStep = 4;
   }

   protected final int getScreenHeight() {
      return LocalizedText.getLineHeight(3) + 3;
   }

   public final void paint(Graphics graphics) {
      // Rows keep fixed owner coordinates; the parent's scroll offset moves them on screen.
      int top = this.owner.y + this.parent.scroll;
      this.parent.setClip(graphics);
      boolean focused = false;
      if(this.parent.getFocused() == this) {
         focused = true;
      }

      int left = this.owner.x;
      if(focused) {
         int highlightColor = SpriteStore.getIndexValue(4);
         int normalColor = SpriteStore.getIndexValue(3);
         // The color is blended between palette entries 4 and 3 by pulse. pulse moves 4 per frame,
         // so from 100 it goes to 104, is clamped back to 100 and turns down.
         int color = MathUtil.blendColor(highlightColor, normalColor, this.pulse);
         // Bounce the highlight pulse between 0 and 100
         this.pulse = this.pulse + this.pulseStep;
         if(this.pulse < 0) {
            this.pulse = 0;
            this.pulseStep = -this.pulseStep;
         } else if(this.pulse > 100) {
            this.pulse = 100;
            this.pulseStep = -this.pulseStep;
         }

         TextLabel label = this.view;
         boolean highlighted = true;
         label.paint(graphics, left, top, color, color, highlighted);
         int bottom = this.owner.y + this.owner.height;
         // Every frame a focused row asks the parent to scroll until the row's bottom edge is
         // shown.
         this.parent.setScrollTarget(bottom);
      } else {
         TextLabel label = this.view;
         int textColor = SpriteStore.getIndexValue(3);
         int shadowColor = SpriteStore.getIndexValue(3);
         boolean highlighted = false;
         label.paint(graphics, left, top, textColor, shadowColor, highlighted);
      }
   }

   public void onSelect() {
      AudioControl.runCommand(this.command);
   }

   public final void onFocusLost() {
      // Both the pulse and the label's scroll offset reset, so the next time the row gains focus
      // it starts from the same point.
      this.pulse = 0;
      this.pulseStep = 4;
      TextLabel label = this.view;
      label.scrollOffset = 0;
   }

   public final int getIndex() {
      return 2;
   }
}
