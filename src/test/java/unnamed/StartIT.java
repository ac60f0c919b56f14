/*
 * Each test starts the emulated phone and checks its first screens. The first checks that the
 * splash canvas, titled with the name and version, gives way to the chat form on its own after
 * more than 2.5 seconds with an empty log. It also checks that pressing key 5 brings the form
 * within 1.5 seconds. The second starts without SMS, checks the alert, then checks that Send
 * empties the text field yet logs nothing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Jobs 1 (start) and 2 (phone without SMS). */
public class StartIT {
    @Test
    public void splashGivesWayToChatFormAfterThreeSecondsOrOnAKey() {
        Phone.start(true);
        Phone.waitFor("the splash screen", () -> Phone.current() instanceof Canvas);
        assertEquals("Jiminy! SMS 1.0.0", Phone.current().getTitle());
        // Timing starts once the splash is seen, so polling delay only shortens the measured wait;
        // 2500 ms leaves room under the three seconds.
        long shown = System.currentTimeMillis();
        Phone.waitFor("the chat form", () -> Phone.current() instanceof Form);
        assertTrue(System.currentTimeMillis() - shown > 2500);
        assertEquals(0, Phone.log().length());
        Phone.command(Phone.CHAT, "Exit");

        Phone.start(true);
        Phone.waitFor("the splash screen", () -> Phone.current() instanceof Canvas);
        shown = System.currentTimeMillis();
        Phone.display().keyPressed(Canvas.KEY_NUM5);
        Phone.waitFor("the chat form", () -> Phone.current() instanceof Form);
        assertTrue(System.currentTimeMillis() - shown < 1500);
        Phone.command(Phone.CHAT, "Exit");
    }

    @Test
    public void phoneWithoutSmsSaysSoAndSendDoesNothing() {
        Phone.start(false);
        assertTrue(((Alert) Phone.screen("Information")).getString().startsWith("This phone doesn't support SMS"));
        Phone.command("Information", "OK");
        Phone.waitFor("the chat form", () -> Phone.current() instanceof Form);
        Phone.field(0).setString("hello");
        Phone.command(Phone.CHAT, "Send");
        // Waiting until the field empties shows Send was handled before the log is read.
        Phone.waitFor("the chat form", () -> Phone.current() instanceof Form && Phone.field(0).size() == 0);
        assertEquals("", Phone.log());
        Phone.command(Phone.CHAT, "Exit");
    }
}
