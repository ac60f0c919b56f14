package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Skin {
   public abstract int getColor(int type);

   public abstract Image getImage();

   public abstract int getAnchor();

   public abstract boolean isTiled();

   public abstract boolean isTransparent();

   /**
    * Fills the clip with the background color unless transparent, draws the image only when
    * paintBorder is true, and restores the caller's color at the end.
    */
   public final void paint(Graphics g, boolean paintBorder) {
      if (g == null) {
         throw new IllegalArgumentException("Graphics parameter cannot be null");
      } else {
         int color = g.getColor();
         int cx = g.getClipX();
         int cy = g.getClipY();
         int cw = g.getClipWidth();
         int ch = g.getClipHeight();
         if (!this.isTransparent()) {
            g.setColor(this.getColor(Display.COLOR_BACKGROUND));
            g.fillRect(cx, cy, cw, ch);
         }

         Image image = this.getImage();
         if (image != null && paintBorder) {
            if (this.isTiled()) {
               int w = image.getWidth();
               int h = image.getHeight();
               int columns = (cx + cw) / w;
               int rows = (cy + ch) / h;
               System.out.println(new StringBuffer().append("CX = ").append(columns).append("CY =").append(rows).toString());

               // Using <= adds one more column and row to cover a partial remainder: a clip
               // ending at 100 with 30 wide tiles gives 3 columns and tiles at 0, 30, 60 and 90.
               // Tiles start at 0, so they reach the clip's right and bottom edges.
               for(int column = 0; column <= columns; ++column) {
                  for(int row = 0; row <= rows; ++row) {
                     g.drawImage(image, column * w, row * h, Graphics.TOP | Graphics.LEFT);
                  }
               }
            } else {
               // position the image according to its anchor bits
               int anchor = this.getAnchor();
               // HCENTER puts x at cw / 2, RIGHT at cw, otherwise 0; VCENTER and BOTTOM do the
               // same for y.
               int x = (anchor & Graphics.HCENTER) > 0 ? cw / 2 : ((anchor & Graphics.RIGHT) > 0 ? cw : 0);
               int y = (anchor & Graphics.VCENTER) > 0 ? ch / 2 : ((anchor & Graphics.BOTTOM) > 0 ? ch : 0);
               g.drawImage(image, x, y, anchor);
            }
         }

         g.setColor(color);
      }
   }
}
