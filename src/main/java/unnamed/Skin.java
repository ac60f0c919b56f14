package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Skin {
   public abstract int getColor(int type);

   public abstract Image getImage();

   public abstract int getAnchor();

   public abstract boolean isTiled();

   public abstract boolean isTransparent();

   /**
    * Fills the clip with color 0 unless transparent, draws the image only when paintBorder is
    * true, and restores the caller's color at the end.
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
            g.setColor(this.getColor(0));
            g.fillRect(cx, cy, cw, ch);
         }

         Image image = this.getImage();
         if (image != null && paintBorder) {
            int w;
            int fx;
            if (this.isTiled()) {
               w = image.getWidth();
               fx = image.getHeight();
               int CX = (cx + cw) / w;
               int CY = (cy + ch) / fx;
               System.out.println(new StringBuffer().append("CX = ").append(CX).append("CY =").append(CY).toString());

               // Using <= adds one more column and row to cover a partial remainder: a clip
               // ending at 100 with 30 wide tiles gives CX = 3 and tiles at 0, 30, 60 and 90.
               // Tiles start at 0, so they reach the clip's right and bottom edges.
               for(int b = 0; b <= CX; ++b) {
                  for(int c = 0; c <= CY; ++c) {
                     g.drawImage(image, b * w, c * fx, 20);
                  }
               }
            } else {
               // position the image according to its anchor bits
               int anchor = this.getAnchor();
               // Graphics anchor bits: HCENTER (1) puts x at cw / 2, RIGHT (8) at cw, otherwise 0;
               // VCENTER (2) and BOTTOM (32) do the same for y.
               w = (anchor & 1) > 0 ? cw / 2 : ((anchor & 8) > 0 ? cw : 0);
               fx = (anchor & 2) > 0 ? ch / 2 : ((anchor & 32) > 0 ? ch : 0);
               g.drawImage(image, w, fx, anchor);
            }
         }

         g.setColor(color);
      }
   }
}
