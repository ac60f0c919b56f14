package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.ui.CommandUI;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: runs the suite jar in MicroEmulator's headless emulator inside this JVM and works
 * the phone's screens as a user does, through the emulator's own display access.
 */
final class Phone {
    static final String CHAT = null;
    static final String OWN = "+4711111111";
    static final File NETWORK = new File("target/sms-it");
    /** What the emulator was asked to show, such as the URLs of platform requests. */
    static final java.util.List<String> requests = new Vector<>();
    private static boolean booted;

    static {
        System.setProperty("sms.dir", NETWORK.getPath());
        System.setProperty("sms.number", OWN);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Starts the suite: the first time as the emulator's command line does, later as its launcher's Start does. */
    static void start(boolean sms) {
        if (sms) {
            System.setProperty("wireless.messaging.sms.smsc", "+4790002100");
        } else {
            System.clearProperty("wireless.messaging.sms.smsc");
        }
        MIDlet before = midlet();
        if (!booted) {
            booted = true;
            Message.addListener((level, title, text, error) -> requests.add(text));
            Headless.main(new String[] { "--impl", "phone.PhoneServices", System.getProperty("suite.jar") });
        } else {
            // a suite still running is destroyed first
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        waitFor("the suite running", () -> midlet() != before && midlet().getClass().getName().equals("unnamed.JiminySMS"));
    }

    /** Starts the suite with nothing stored, no messages, and the splash screen passed by a key press. */
    static void startFresh() throws Exception {
        reset();
        startChat();
    }

    /** Ends a running suite, then empties the record stores and the network. */
    static void reset() throws Exception {
        if (booted) {
            // a suite still running saves its data when destroyed, so it goes before the stores
            MIDletBridge.getMIDletAccess().destroyApp(true);
            ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
        }
        if (NETWORK.exists()) {
            Files.walk(NETWORK.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /** Starts the suite and passes the splash screen by a key press. */
    static void startChat() {
        start(true);
        waitFor("the splash screen", () -> current() instanceof javax.microedition.lcdui.Canvas);
        display().keyPressed(-5);
        waitFor("the chat form", () -> current() instanceof Form);
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        DisplayAccess display = display();
        return display == null ? null : display.getCurrent();
    }

    /** Chooses the menu command with this label on the screen with this title (CHAT: the chat form). */
    static void command(String screen, String label) {
        Command[] found = new Command[1];
        waitFor("the command " + label + " on " + screen, () -> Objects.equals(screen, current().getTitle()) && (found[0] = find(label)) != null);
        display().commandAction(found[0], current());
    }

    /** Waits for the screen with this title (CHAT: the chat form) and returns it. */
    static Displayable screen(String title) {
        waitFor("the screen " + title, () -> Objects.equals(title, current().getTitle()));
        return current();
    }

    /** Types into the text fields of the form with this title, from the first. */
    static void type(String screen, String... texts) {
        screen(screen);
        for (int i = 0; i < texts.length; i++) {
            field(i).setString(texts[i]);
        }
    }

    /** Adds buddies ("name", "number", ...) under Buddies, Manage, and ticks them all. */
    static void addBuddies(String... buddies) {
        command(CHAT, "Buddies");
        command("Select Buddies", "Manage");
        for (int i = 0; i < buddies.length; i += 2) {
            command("Manage Buddies", "Add");
            type("Add Buddy", buddies[i], buddies[i + 1]);
            command("Add Buddy", "Save");
        }
        command("Manage Buddies", "Done");
        List list = (List) screen("Select Buddies");
        for (int i = 0; i < list.size(); i++) {
            list.setSelectedIndex(i, true);
        }
        command("Select Buddies", "Done");
    }

    /** Chooses Setup, types user profile and alias, flips the choices with these labels, and Saves. */
    static void setup(String profile, String alias, String... flips) {
        command(CHAT, "Setup");
        type("Setup", profile, alias);
        for (String label : flips) {
            for (int g = 2; g <= 3; g++) {
                ChoiceGroup group = (ChoiceGroup) ((Form) current()).get(g);
                for (int i = 0; i < group.size(); i++) {
                    if (group.getString(i).equals(label)) {
                        group.setSelectedIndex(i, !group.isSelected(i));
                    }
                }
            }
        }
        command("Setup", "Save");
    }

    /** The messages in a phone's folder (a port or "inbox"), oldest first, each "sender\ntext". */
    static java.util.List<String> messages(String number, String box) throws IOException {
        java.util.List<String> texts = new ArrayList<>();
        File folder = new File(new File(NETWORK, number), box);
        String[] names = folder.list();
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                texts.add(new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8));
            }
        }
        return texts;
    }

    /** Another phone's message arriving on this phone's port 16566. */
    static void deliver(String from, String text) throws IOException {
        File box = new File(new File(NETWORK, OWN), "16566");
        box.mkdirs();
        String name = System.nanoTime() + ".sms";
        // written under a dot name first, which the stand-in skips, so it is never read half written
        Files.write(new File(box, "." + name).toPath(), ("sms://" + from + "\n" + text).getBytes(StandardCharsets.UTF_8));
        Files.move(new File(box, "." + name).toPath(), new File(box, name).toPath());
    }

    private static Command find(String label) {
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command c = ((CommandUI) commands.elementAt(i)).getCommand();
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        return null;
    }

    static void waitFor(String what, Check check) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                if (check.holds()) {
                    return;
                }
            } catch (Exception e) {
                // not yet: the screen is still changing
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain for " + what + "; current: " + current());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The chat log, newest line first. */
    static String log() {
        Form chat = (Form) screen(CHAT);
        StringBuffer lines = new StringBuffer();
        for (int i = 0; i < chat.size(); i++) {
            Item item = chat.get(i);
            if (item instanceof StringItem) {
                lines.append(((StringItem) item).getText());
            }
        }
        return lines.toString();
    }

    /** Chooses About on the chat form and returns the text it shows. */
    static String about() {
        command(CHAT, "About");
        return ((StringItem) ((Form) screen("About")).get(0)).getText();
    }

    static TextField field(int index) {
        return (TextField) ((Form) current()).get(index);
    }
}
