package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
   private short[] frameData;
   private Image image;

   public final void init(Image image, short[] frameData) {
      this.image = image;
      this.frameData = frameData;
   }

   /**
    * Returns the raw entry. Index 0 is the leading entry, not frame data.
    */
   public final int get(int index) {
      return this.frameData[index];
   }

   public final void draw(Graphics graphics, int x, int y, int frame, int transform) {
      // after one leading entry, each frame holds six values:
      // source x, source y, width, height and the anchor offsets
      int index = 1 + 6 * frame;
      short srcX = this.frameData[index++];
      short srcY = this.frameData[index++];
      short width = this.frameData[index++];
      short height = this.frameData[index++];
      x -= this.frameData[index++];
      y -= this.frameData[index];
      // Subtracting the offsets makes (x, y) the frame's anchor point. Anchor 0 means top-left in
      // MIDP. For example, frame 2 reads entries 13 to 18.
      graphics.drawRegion(this.image, srcX, srcY, width, height, transform, x, y, 0);
   }
}
