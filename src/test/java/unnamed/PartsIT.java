/*
 * Tests parts of the suite from inside the emulator: how Localizer picks and parses message
 * bundles, how SplashScreen dismisses itself and returns to the screen before it, and how
 * SmsSender treats overlapping sends and its receiver queue. Before any test runs, a class setup
 * rebuilds the suite jar with two extra bundles and points suite.jar at it. Localizer's table is
 * read by reflection through the running MIDlet's class loader, so it is the table the suite
 * itself filled.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static unnamed.Phone.CHAT;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.MessageConnection;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.util.MIDletSystemProperties;
import org.netbeans.microedition.lcdui.SplashScreen;

/** Job 19 localization, and the rules of Localizer, SplashScreen with AbstractScreen, and SmsSender. */
public class PartsIT {
    /** The suite jar with two more bundles, for nb-NO and for nb. */
    @BeforeClass
    public static void localizedSuite() throws Exception {
        // Every entry except the manifest is copied, because the JarOutputStream constructor
        // already writes the manifest taken from the original jar.
        File jar = new File("target/localized.jar");
        try (JarFile suite = new JarFile(System.getProperty("suite.jar"));
                JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), suite.getManifest())) {
            for (JarEntry entry : Collections.list(suite.entries())) {
                if (!entry.getName().startsWith("META-INF/MANIFEST")) {
                    out.putNextEntry(new JarEntry(entry.getName()));
                    out.write(suite.getInputStream(entry).readAllBytes());
                }
            }
            // The nb_NO bundle covers comments, leading spaces, ':' and space separators, an
            // escaped '=', continuations after LF and CRLF, escape sequences and a key with no
            // value; with "bundle" that makes 9 keys.
            bundle(out, "messages_nb_NO.properties", "# a comment\n! another\n   indented = spaces around\ncolon:value\nspaced key value\n"
                    + "a\\=b=c\njoined = one \\\n    two\r\ncrlf = one \\\r\n    two\r\nescapes = tab\\there\\u00e9\\\\\nlone\nbundle = nb_NO\n");
            bundle(out, "messages_nb.properties", "bundle=nb\n");
        }
        // Points suite.jar at the rebuilt jar, the path Phone.start passes to the emulator.
        System.setProperty("suite.jar", jar.getPath());
    }

    private static void bundle(JarOutputStream out, String name, String text) throws Exception {
        out.putNextEntry(new JarEntry(name));
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void localeBundleThenLanguageBundleThenDefault() throws Exception {
        // nb-NO finds its country bundle, nb-SE falls back to the language bundle, and sv finds
        // neither and leaves the table empty.
        MIDletSystemProperties.setProperty("microedition.locale", "nb-NO");
        Phone.startChat();
        assertEquals("nb_NO", messages().get("bundle"));
        MIDletSystemProperties.setProperty("microedition.locale", "nb-SE");
        Phone.startChat();
        assertEquals("{bundle=nb}", messages().toString());
        MIDletSystemProperties.setProperty("microedition.locale", "sv");
        Phone.startChat();
        assertEquals("{}", messages().toString());
    }

    @Test
    public void bundleSyntax() throws Exception {
        MIDletSystemProperties.setProperty("microedition.locale", "nb-NO");
        Phone.startChat();
        Hashtable messages = messages();
        assertEquals(9, messages.size());
        assertEquals("spaces around", messages.get("indented"));
        assertEquals("value", messages.get("colon"));
        assertEquals("key value", messages.get("spaced"));
        assertEquals("c", messages.get("a=b"));
        assertEquals("one two", messages.get("joined"));
        assertEquals("one two", messages.get("crlf"));
        assertEquals("tab\there\u00e9\\", messages.get("escapes"));
        assertEquals("", messages.get("lone"));
    }

    /** Localizer's table, as the suite running in the emulator loaded it. */
    private static Hashtable messages() throws Exception {
        Field messages = Phone.midlet().getClass().getClassLoader().loadClass("unnamed.Localizer").getDeclaredField("messages");
        messages.setAccessible(true);
        return (Hashtable) messages.get(null);
    }

    @Test
    public void splashDismissesForItsLatestShowingOnlyAndGoesBack() throws Exception {
        Phone.startChat();
        Display display = Display.getDisplay(Phone.midlet());
        Displayable chat = Phone.screen(CHAT);
        // goBack makes the splash return to the screen that was current before it, here the chat
        // form.
        SplashScreen splash = new SplashScreen(display);
        splash.goBack();
        splash.duration = 300;
        display.setCurrent(splash);
        Phone.waitFor("the splash", () -> Phone.current() == splash);
        // Calling showNotify again while the splash stays current must still end in a single
        // return to the chat form.
        splash.showNotify(); // as a phone does when it shows the current screen again
        Phone.waitFor("the screen before", () -> Phone.current() == chat);

        int[] dismissed = { 0 };
        // The listener adds 1 for each dismiss command and 100 for any other command, so a total
        // of 1 means exactly one dismissal and nothing else.
        splash.setCommandListener((command, screen) -> dismissed[0] += command == SplashScreen.dismissCommand ? 1 : 100);
        display.setCurrent(splash);
        // The first showing is left after 150 ms, before its 300 ms run out; only the latest
        // showing may dismiss, so after 700 ms exactly one dismissal has been counted.
        Thread.sleep(150);
        display.setCurrent(chat);
        Phone.waitFor("the chat form", () -> Phone.current() == chat);
        display.setCurrent(splash);
        Thread.sleep(700);
        assertEquals(1, dismissed[0]);
        // A key press dismisses the splash as well, bringing the count to 2.
        Phone.display().keyPressed(Canvas.KEY_NUM1);
        Phone.waitFor("a dismiss by key", () -> dismissed[0] == 2);
    }

    @Test
    public void smsSenderIgnoresASendWhileOneRunsAndSkipsEmptyAddressesAndAnyPastTheTwentieth() throws Exception {
        Phone.startFresh();
        SmsSender sender = SmsSender.getInstance();
        MessageConnection connection = (MessageConnection) Connector.open("sms://:16566");
        // clearQueue empties the receivers and enqueue adds one, so each send below goes only to
        // the numbers queued since.
        sender.clearQueue();
        sender.enqueue("+4740");
        sender.send(null, connection, "16566", "first");
        // The second send comes while the first one's thread still runs and is ignored, so only
        // "first" arrives.
        sender.send(null, connection, "16566", "second");
        Thread.sleep(500);
        assertEquals(Arrays.asList("sms://+4711111111\nfirst"), Phone.messages("+4740", "16566"));

        sender.clearQueue();
        // The empty and null addresses are skipped without counting, so of +4710 to +4730 the
        // twenty from +4710 to +4729 are sent and no folder appears for +4730.
        sender.enqueue("");
        sender.enqueue(null);
        for (int i = 10; i <= 30; i++) {
            sender.enqueue("+47" + i);
        }
        sender.send(null, connection, "16566", "x");
        Phone.waitFor("20 messages", () -> Phone.messages("+4729", "16566").size() == 1);
        assertFalse(new File(Phone.NETWORK, "+4730").exists());
    }
}
