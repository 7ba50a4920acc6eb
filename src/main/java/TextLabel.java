/*
 * Holds text as one or more lines and paints them in a clipped box, with horizontal alignment,
 * vertical centring and an optional sideways marquee. The constructor wraps or strips the text and
 * can work out the height. paint places each line and passes it to drawLine, which sets the clip
 * and draws. scrollOffset carries over from one paint to the next to drive the marquee.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextLabel {
   private Vector lines;
   private int width;
   public int height;
   private int flagsFocused;
   private int flagsDefault;
   private int fontId;
   private int scrollStep;
   public int scrollOffset;

   TextLabel(String text, int width, int height, int fontId, int flagsFocused, int flagsDefault) {
      this.width = width;
      this.height = height;
      this.flagsFocused = flagsFocused;
      this.flagsDefault = flagsDefault;
      this.fontId = fontId;
      this.scrollOffset = 0;
      // The marquee step is set when flag 16 is in either flag set; flag 32 turns on word
      // wrapping.
      if(this.hasAnyFlag(16)) {
         this.scrollStep = -2;
      }

      if(text != null) {
         if(this.hasAnyFlag(32)) {
            this.lines = LocalizedText.wrapText(text, LocalizedText.fonts[fontId], width, null);
         } else {
            this.lines = new Vector(1);
            this.lines.addElement(LocalizedText.stripEscapes(text));
         }

         // A height of -1 means fit to the text: two lines of height 12 give 27. With null text,
         // lines stays null and paint draws nothing.
         if(this.height == -1) {
            this.height = this.lines.size() * LocalizedText.getLineHeight(fontId) + 3;
         }
      }

   }

   public final void paint(Graphics graphics, int x, int y, int color, int secondColor, boolean focused) {
      if(this.lines != null && this.lines.size() != 0) {
         int font = this.fontId;
         int lineHeight = LocalizedText.getLineHeight(font);
         Font textFont = LocalizedText.fonts[font];
         int top = y;
         int boxWidth = this.width;
         int boxHeight = this.height;
         int textHeight = this.lines.size() * lineHeight;
         // The focused state picks which of the two flag sets applies.
         int flags = focused?this.flagsFocused:this.flagsDefault;
         if(hasFlag(flags, 8)) {
            // Flag 8 centres the text vertically; a 30-high box holding 24 pixels of text starts
            // at y+3.
            top = y + ((boxHeight - textHeight) / 2);
         }

         int firstWidth = LocalizedText.textWidth((String)this.lines.elementAt(0), textFont);
         boolean alignLeft = hasFlag(flags, 1);
         boolean alignRight = hasFlag(flags, 2);
         boolean alignCenter = hasFlag(flags, 4);
         boolean marquee = hasFlag(flags, 16);
         int lineX = 0;
         int startY = top;
         int step = this.scrollStep;
         boolean scrolling = false;
         int wrapGap = -1;
         // lines wider than the label scroll sideways and repeat after a gap
         if(marquee) {
            // Example: a 150-wide first line in a 100-wide box gives a limit of 70. Once the
            // offset reaches 70, a repeat is drawn 170 pixels to the right.
            int limit = firstWidth - boxWidth + 20;
            int offset = this.scrollOffset;
            if(offset < 0) {
               offset = -offset;
            }

            if(firstWidth > boxWidth) {
               scrolling = true;
               if(offset >= limit) {
                  wrapGap = firstWidth + 20;
               }
            }
         }

         graphics.setFont(textFont);
         int baseY = startY + LocalizedText.getGlyphOffsetY(font);

         for(int i = 0; i < this.lines.size(); ++i) {
            int lineWidth = LocalizedText.textWidth((String)this.lines.elementAt(i), textFont);
            if(alignLeft) {
               lineX = x + 1;
            } else if(alignRight) {
               lineX = x + (boxWidth - lineWidth);
            } else if(alignCenter) {
               if((lineX = x + (boxWidth - lineWidth >> 1)) < x) {
                  // A centred line wider than the box is pinned to the left edge.
                  lineX = x;
               }
            }

            if(step != 0) {
               lineX -= this.scrollOffset;
               if(lineWidth > boxWidth && lineX + wrapGap <= x && wrapGap != -1) {
                  // The offset goes back to 0 once the repeat has reached the box's left edge.
                  this.scrollOffset = 0;
               }
            }

            lineX += LocalizedText.getGlyphOffsetX(font);
            this.drawLine((String)this.lines.elementAt(i), lineX, baseY + lineHeight * i, x, y, color, secondColor, graphics, flags);
            if(wrapGap > 0) {
               this.drawLine((String)this.lines.elementAt(i), lineX + wrapGap, baseY + lineHeight * i, x, y, color, secondColor, graphics, flags);
            }
         }

         if(scrolling && step != 0) {
            // The step is -2, so the offset grows by 2 each paint, and only while the first line
            // is wider than the box.
            this.scrollOffset -= step;
         }

      }
   }

   private boolean hasAnyFlag(int flag) {
      // Every bit of flag must be set in at least one of the two flag sets.
      return (this.flagsFocused & flag) == flag || (this.flagsDefault & flag) == flag;
   }

   private static boolean hasFlag(int flags, int flag) {
      return (flags & flag) == flag;
   }

   private void drawLine(String text, int x, int y, int clipX, int clipY, int color, int secondColor, Graphics graphics, int flags) {
      int savedClipX = 0;
      int savedClipY = 0;
      int savedClipWidth = 0;
      int savedClipHeight = 0;
      int boxWidth = this.width;
      int boxHeight = this.height;
      hasFlag(flags, 128);
      hasFlag(flags, 512);
      boolean keepClip = hasFlag(flags, 1024);
      boolean noClip;
      // Flag 2048 leaves the clip alone. Flag 1024 narrows the current clip to the box and
      // restores it afterwards. Otherwise the clip is replaced by the box and left that way.
      if(!(noClip = hasFlag(flags, 2048))) {
         if(keepClip) {
            savedClipX = graphics.getClipX();
            savedClipY = graphics.getClipY();
            savedClipWidth = graphics.getClipWidth();
            savedClipHeight = graphics.getClipHeight();
            graphics.clipRect(clipX, clipY, boxWidth, boxHeight);
         } else {
            graphics.setClip(clipX, clipY, boxWidth, boxHeight);
         }
      }

      // Nothing is drawn when the resulting clip has no height.
      if(graphics.getClipHeight() > 0) {
         graphics.setColor(color);
         graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
      }

      if(keepClip && !noClip) {
         graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
      }

   }
}
