/*
 * Checks that settings, phrases, buddies with their ticks, the log and the sent count survive an
 * exit and a restart through the "preferences" record store. Also covers how hand-written records
 * are read back and when the licence-key reminder appears. The record test stores each record with
 * DataOutputStream.writeUTF before the suite starts, and the suite reads them back in that form.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.CHAT;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 12 keep data and 18 licence, and the rules of PrefStore. */
public class DataIT {
    @Test
    public void dataComesBackAfterExitAndStart() throws Exception {
        Phone.startFresh();
        Phone.setup("tea", "Me");
        Phone.addBuddies("Ann", "+4722222222", "Bob", "+4733333333");
        Phone.command(CHAT, "Buddies");
        ((List) Phone.screen("Select Buddies")).setSelectedIndex(0, false);
        Phone.command("Select Buddies", "Done");
        Phone.command(CHAT, "Phrases");
        Phone.command("Phrases", "Add");
        ((TextBox) Phone.screen("Add Phrase")).setString("see you");
        Phone.command("Add Phrase", "Save");
        Phone.command("Phrases", "Done");
        Phone.type(CHAT, "one");
        Phone.command(CHAT, "Send");
        // Twenty-one deliveries plus the one sent line give 22 log lines before the exit.
        for (int i = 1; i <= 21; i++) {
            Phone.deliver("+4799999999", "m" + i);
        }
        Phone.waitFor("the messages", () -> Phone.log().startsWith("< m21\n"));
        Phone.command(CHAT, "Exit");
        Phone.screen("Launcher");
        // Exit must already have written the store, so it is listed in the emulator's record store
        // manager before the restart.
        assertTrue(Arrays.asList(MIDletBridge.getRecordStoreManager().listRecordStores()).contains("preferences"));

        Phone.startChat();
        // The 21 items are the text field plus 20 log lines: of the 22 lines, the sent "one" and
        // m1 are dropped, keeping m21 down to m2.
        assertEquals(21, ((Form) Phone.current()).size());
        assertTrue(Phone.log().startsWith("< m21\n< m20\n") && Phone.log().endsWith("< m2\n"));
        Phone.command(CHAT, "Setup");
        Phone.screen("Setup");
        assertEquals("tea Me", Phone.field(0).getString() + " " + Phone.field(1).getString());
        Phone.command("Setup", "Cancel");
        Phone.command(CHAT, "Phrases");
        assertEquals("see you", ((List) Phone.screen("Phrases")).getString(0));
        Phone.command("Phrases", "Done");
        Phone.command(CHAT, "Buddies");
        List buddies = (List) Phone.screen("Select Buddies");
        // Entries read "name / number", and the first buddy is still unticked as it was left
        // before the exit.
        assertEquals("Ann / +4722222222 false, Bob / +4733333333 true", buddies.getString(0) + " " + buddies.isSelected(0) + ", " + buddies.getString(1) + " " + buddies.isSelected(1));
        Phone.command("Select Buddies", "Done");
        // The sent count of 1 from before the exit comes back too.
        assertTrue(Phone.about().contains("Sent messages: 1\n"));
    }

    @Test
    public void prefStoreSkipsRecordsWithoutSeparatorAndReadsNonNumbersAsTheDefault() throws Exception {
        Phone.startFresh();
        // Ending the suite first matters because it saves its data when destroyed, which would
        // overwrite the records added next.
        Phone.reset();
        RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("preferences", true);
        // Records are "key|value", and the asserts show how they are read: the alias splits at the
        // first bar and keeps "Me|too", the record without a bar is skipped, and the non-numeric
        // buddy count is read as the default, so buddy0 is never loaded.
        for (String record : new String[] { "alias|Me|too", "no separator", "numbuddies|many", "buddy0|Ann|+4722222222T", "numphrases|1", "phrase0|hi" }) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(record);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        }
        store.closeRecordStore();
        Phone.startChat();
        Phone.command(CHAT, "Setup");
        Phone.screen("Setup");
        assertEquals("Me|too", Phone.field(1).getString());
        Phone.command("Setup", "Cancel");
        Phone.command(CHAT, "Buddies");
        // Because "many" reads as the default count, the buddy list comes up empty even though a
        // buddy0 record exists.
        assertEquals(0, ((List) Phone.screen("Select Buddies")).size());
        Phone.command("Select Buddies", "Done");
        Phone.command(CHAT, "Phrases");
        // The phrase records are read normally, despite the faulty buddy records stored before
        // them.
        assertEquals("hi", ((List) Phone.screen("Phrases")).getString(0));
    }

    @Test
    public void aKeyThatDoesNotUnlockRemindsFromThe31stMessage() throws Exception {
        Phone.startFresh();
        Phone.addBuddies("Ann", "+4722222222");
        Phone.command(CHAT, "Setup");
        Phone.screen("Setup");
        // field(4) of the Setup form is the licence key; this key is answered with the Incorrect
        // License Key alert on Save.
        Phone.field(4).setString("ABC-12345-67890");
        Phone.command("Setup", "Save");
        Phone.command("Incorrect License Key", "OK");
        // Thirty sends pass with no alert; the 31st and each later send show it.
        for (int i = 1; i <= 30; i++) {
            Phone.type(CHAT, "m" + i);
            Phone.command(CHAT, "Send");
        }
        Phone.type(CHAT, "m31");
        Phone.command(CHAT, "Send");
        Phone.command("Incorrect License Key", "OK");
        Phone.type(CHAT, "m32");
        Phone.command(CHAT, "Send");
        Phone.command("Incorrect License Key", "OK");
        // Even the reminded sends still reach the log, newest first.
        assertTrue(Phone.log().startsWith("> m32\n> m31\n> m30\n"));
    }
}
