/*
 * Drives the chat form's Copy, Clear Log, Setup, Help, About and website commands on the emulated
 * phone, each test starting from Phone.startFresh so that no stored settings or messages carry
 * over. Steps go through Phone.command and Phone.type, and any result that shows up later, after a
 * send or a delivery, is polled with Phone.waitFor instead of being asserted at once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.CHAT;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Jobs 6 copy, 7 clear log, 11 setup, 14 help, 15 about, 16 website. */
public class ChatIT {
    /**
     * Copy takes the newest log line whichever way it went, so after a send it yields the sent
     * text and after a delivery the received one.
     */
    @Test
    public void copyTakesTheLastSentOrReceivedText() throws Exception {
        Phone.startFresh();
        Phone.addBuddies("Ann", "+4722222222");
        Phone.type(CHAT, "hello");
        Phone.command(CHAT, "Send");
        Phone.command(CHAT, "Copy");
        // field(0) is the chat form's text field, which Send empties, so seeing "hello" there
        // again can only come from Copy.
        Phone.waitFor("the copy", () -> Phone.field(0).getString().equals("hello"));
        Phone.deliver("+4722222222", "hi");
        // The log lists the newest line first, so the delivered text must head it before Copy is
        // chosen a second time.
        Phone.waitFor("the message", () -> Phone.log().startsWith("< hi"));
        Phone.command(CHAT, "Copy");
        Phone.waitFor("the copy", () -> Phone.field(0).getString().equals("hi"));
    }

    @Test
    public void clearLogEmptiesTheLog() throws Exception {
        Phone.startFresh();
        Phone.deliver("+4722222222", "hi");
        // Waiting for exactly this one line makes sure the delivery has landed before Clear Log
        // runs, so the two cannot race.
        Phone.waitFor("the message", () -> Phone.log().equals("< hi\n"));
        Phone.command(CHAT, "Clear Log");
        // Once cleared, the form holds only its text field, so a size of 1 means no log lines are
        // left.
        Phone.waitFor("an empty log", () -> ((Form) Phone.current()).size() == 1);
        Phone.command(CHAT, "Copy");
        // With an empty log, Copy puts an empty text into the field.
        Phone.waitFor("nothing to copy", () -> Phone.field(0).getString().equals(""));
    }

    @Test
    public void setupShowsTheSettingsSaveAppliesThemCancelDoesNot() throws Exception {
        Phone.startFresh();
        Phone.command(CHAT, "Setup");
        // The expected text reads profile, alias, then the selection flags of choice groups 2 and
        // 3 as setupShown builds them.
        assertEquals("[, , false true true , true true true false ]", setupShown());
        Phone.type("Setup", "tea", "Me");
        // Cancel drops the typed profile and alias, which the next check proves by finding the
        // same defaults.
        Phone.command("Setup", "Cancel");
        Phone.command(CHAT, "Setup");
        assertEquals("[, , false true true , true true true false ]", setupShown());
        Phone.command("Setup", "Cancel");
        // Phone.setup flips each named choice from its current state; against the defaults, one
        // flag changes in group 2 and two in group 3.
        Phone.setup("tea", "Me", "Small font", "Beep", "Auto-start");
        Phone.command(CHAT, "Setup");
        assertEquals("[tea, Me, false false true , false true true true ]", setupShown());
    }

    /**
     * Renders the Setup form as "[profile, alias, flags of group 2 , flags of group 3 ]", each
     * flag followed by a space, so a failed comparison shows which flag differs.
     */
    private static String setupShown() {
        Form setup = (Form) Phone.screen("Setup");
        StringBuffer shown = new StringBuffer("[" + Phone.field(0).getString() + ", " + Phone.field(1).getString() + ", ");
        for (int g = 2; g <= 3; g++) {
            ChoiceGroup group = (ChoiceGroup) setup.get(g);
            for (int i = 0; i < group.size(); i++) {
                shown.append(group.isSelected(i)).append(' ');
            }
            shown.append(g == 2 ? ", " : "]");
        }
        return shown.toString();
    }

    @Test
    public void helpAboutAndWebsite() throws Exception {
        Phone.startFresh();
        Phone.command(CHAT, "Help");
        Form help = (Form) Phone.screen("Help");
        assertEquals(10, help.size());
        assertEquals("Introduction", help.get(0).getLabel());
        Phone.command("Help", "Close");

        String about = Phone.about();
        // The text ends with the SMSC line, whose number Phone.start sets through the
        // wireless.messaging.sms.smsc property.
        assertTrue(about, about.startsWith("Examplesoft Jiminy! SMS\nVersion 1.0.0\n"));
        assertTrue(about, about.contains("Sent messages: 0\n"));
        assertTrue(about, about.contains("Platform: MicroEmulator"));
        assertTrue(about, about.endsWith("SMSC: +4790002100\n"));
        Phone.command("About", "Close");

        Phone.command(CHAT, "Examplesoft");
        // A platform request leaves no screen to wait for; the emulator only reports its URL as a
        // message, which Phone.requests collects.
        Phone.waitFor("the platform request", () -> Phone.requests.contains("MIDlet requests that the device handle the following URL: http://wap.examplesoft.example"));
        // After the request the suite must be back on the chat form.
        Phone.screen(CHAT);
    }
}
