/*
 * Supplies a skin whose colors come straight from the device Display, with no image and an opaque
 * background, so Skin.paint only fills the clip with the display's background color. One instance
 * per Display is shared through a static table.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DefaultSkin extends Skin {
   private static Hashtable instances = new Hashtable(1);
   private Display display;

   private DefaultSkin(Display display) {
      this.display = display;
   }

   /**
    * Repeated calls with the same Display return the same object; a null Display throws instead of
    * being used as a table key.
    */
   public static DefaultSkin forDisplay(Display display) {
      if (display == null) {
         throw new IllegalArgumentException("Display parameter cannot be null");
      } else {
         DefaultSkin skin = (DefaultSkin)instances.get(display);
         if (skin == null) {
            skin = new DefaultSkin(display);
            instances.put(display, skin);
         }

         return skin;
      }
   }

   /**
    * Type is a Display color constant, such as Display.COLOR_BACKGROUND or COLOR_FOREGROUND.
    */
   public final int getColor(int type) {
      return this.display.getColor(type);
   }

   public final Image getImage() {
      return null;
   }

   public final int getAnchor() {
      return Graphics.TOP | Graphics.LEFT;
   }

   public final boolean isTiled() {
      return false;
   }

   public final boolean isTransparent() {
      return false;
   }
}
