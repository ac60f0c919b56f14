package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: runs the suite jar in MicroEmulator's headless emulator inside this JVM and works
 * the phone's screens as a user does, through the emulator's own display access.
 */
final class Phone {
    private static boolean booted;

    interface Check {
        boolean holds() throws Exception;
    }

    /** Starts the suite: the first time as the emulator's command line does, later from its launcher. */
    static void start(boolean sms) {
        if (sms) {
            System.setProperty("wireless.messaging.sms.smsc", "+4790002100");
        } else {
            System.clearProperty("wireless.messaging.sms.smsc");
        }
        MIDlet before = midlet();
        if (!booted) {
            booted = true;
            Headless.main(new String[] { System.getProperty("suite.jar") });
        } else {
            command("Start");
        }
        waitFor("the suite running", () -> midlet() != before && midlet().getClass().getName().equals("unnamed.JiminySMS"));
    }

    /** Starts the suite with nothing stored and the splash screen passed by a key press. */
    static void startFresh() {
        ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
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

    /** Chooses the menu command with this label on the screen that shows it. */
    static void command(String label) {
        Command[] found = new Command[1];
        waitFor("the command " + label, () -> (found[0] = find(label)) != null);
        display().commandAction(found[0], current());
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

    static Alert waitForAlert(String title) {
        waitFor("the alert " + title, () -> current() instanceof Alert && title.equals(current().getTitle()));
        return (Alert) current();
    }

    /** The chat log, newest line first. */
    static String log() {
        Form chat = (Form) current();
        StringBuffer lines = new StringBuffer();
        for (int i = 0; i < chat.size(); i++) {
            Item item = chat.get(i);
            if (item instanceof StringItem) {
                lines.append(((StringItem) item).getText());
            }
        }
        return lines.toString();
    }

    static TextField field(int index) {
        return (TextField) ((Form) current()).get(index);
    }
}
