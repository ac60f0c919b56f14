package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas base that paints the skin, then an image and text centered on the canvas, and remembers
 * which displayable goBack returns to.
 */
public abstract class AbstractScreen extends Canvas {
   public Display display;
   public CommandListener commandListener;
   public Skin skin;
   public Font font;
   private Font defaultFont;
   private String text;
   private Image image;
   private Alert alert;
   private Displayable alertTarget;
   private Displayable previous;

   public AbstractScreen(Display display) throws IllegalArgumentException {
      this(display, null);
   }

   public AbstractScreen(Display display, Skin skin) {
      this.defaultFont = Font.getFont(Font.FONT_STATIC_TEXT);
      this.font = this.defaultFont;
      if(display == null) {
         throw new IllegalArgumentException("Display parameter cannot be null.");
      } else {
         this.display = display;
         // With no skin given, the DefaultSkin shared by this display is used.
         this.initSkin(display, skin);
      }
   }

   public final void setImage(Image image) {
      this.image = image;
      this.repaint();
   }

   public void setCommandListener(CommandListener listener) {
      super.setCommandListener(listener);
      // A copy is kept because Displayable has no getter for its listener; SplashScreen reads this
      // field to decide how to dismiss.
      this.commandListener = listener;
   }

   public void paint(Graphics g) {
      this.skin.paint(g, true);
      g.setColor(this.skin.getColor(Display.COLOR_FOREGROUND));
      g.setFont(this.font);
      int w = this.getWidth();
      int h = this.getHeight();
      // Center of the canvas, so a partial repaint with a smaller clip draws it in the same place.
      int cx = w / 2;
      int cy = h / 2;
      if(this.image != null) {
         // The image is centered on that point, and the text below has its baseline there.
         g.drawImage(this.image, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
      }

      if(this.text != null) {
         g.drawString(this.text, cx, cy, Graphics.HCENTER | Graphics.BASELINE);
      }

   }

   public void sizeChanged(int width, int height) {
      this.repaint();
   }

   public final void goBack() {
      // An alert target takes precedence over the remembered previous screen; with neither,
      // nothing changes.
      if(this.alertTarget != null) {
         showWithAlert(this.display, this.alert, this.alertTarget);
      } else if(this.previous != null) {
         this.display.setCurrent(this.previous);
      }

   }

   public static void showWithAlert(Display display, Alert alert, Displayable target) {
      if(target != null) {
         if(alert != null) {
            // The alert is shown first, and target becomes current once the alert is dismissed. A
            // null target does nothing.
            display.setCurrent(alert, target);
         } else {
            display.setCurrent(target);
         }
      }

   }

   public void showNotify() {
      // Recorded on every showing, so goBack returns to whatever was current at that time; a
      // showing while this screen is already current keeps the one recorded before.
      Displayable current = this.display.getCurrent();
      if(current != this) {
         this.previous = current;
      }

      super.showNotify();
   }

   private void initSkin(Display display, Skin skin) {
      this.skin = skin != null?skin:DefaultSkin.forDisplay(display);
   }
}
