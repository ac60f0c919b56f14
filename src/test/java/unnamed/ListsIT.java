/*
 * Exercises the phrase list and the two buddy screens, Select Buddies for ticking who receives and
 * Manage Buddies for adding, editing, deleting and calling, along with the rules both lists keep:
 * sorted order, no duplicates, at most twenty entries, and ticks that follow their buddy when
 * entries move. The helpers addPhrases, edit, shown and ticks wrap the screen steps, and each
 * finds its screen by title through Phone.screen, which waits until that screen is current.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.CHAT;

import java.util.Arrays;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Jobs 8 phrases, 9 select buddies, 10 manage buddies, and the rules of both lists. */
public class ListsIT {
    @Test
    public void phrasesAreSortedRegardlessOfCaseWithoutDuplicatesAndInserted() throws Exception {
        Phone.startFresh();
        Phone.command(CHAT, "Phrases");
        // With the list empty, Insert goes back to the chat form, which is why the next command is
        // issued from CHAT.
        Phone.command("Phrases", "Insert");
        Phone.command(CHAT, "Phrases");
        // "apple" is dropped as a duplicate of "Apple" differing only in case, and the empty text
        // is not added, so three phrases remain.
        addPhrases("banana", "Apple", "cherry", "apple", "");
        assertEquals("[Apple, banana, cherry]", shown("Phrases"));
        // Editing "banana" into "date" moves the entry to its sorted place at the end.
        edit("Phrases", 1, "Edit Phrase", "date");
        assertEquals("[Apple, cherry, date]", shown("Phrases"));
        ((List) Phone.current()).setSelectedIndex(0, true);
        // Delete removes the selected "Apple", leaving cherry at index 0 and date at index 1.
        Phone.command("Phrases", "Delete");
        ((List) Phone.screen("Phrases")).setSelectedIndex(1, true);
        // Insert copies the selected phrase into the chat text field and returns to the chat form.
        Phone.command("Phrases", "Insert");
        Phone.waitFor("the phrase", () -> Phone.field(0).getString().equals("date"));
        Phone.command(CHAT, "Phrases");
        assertEquals("[cherry, date]", shown("Phrases"));
        Phone.command("Phrases", "Done");
        // Reopening the list after Done shows the same two phrases.
        Phone.command(CHAT, "Phrases");
        assertEquals("[cherry, date]", shown("Phrases"));
    }

    @Test
    public void listsHoldAtMostTwenty() throws Exception {
        Phone.startFresh();
        Phone.command(CHAT, "Phrases");
        // Adds 21 phrases, "phrase 10" to "phrase 30"; only 20 are kept.
        for (int i = 10; i < 31; i++) {
            addPhrases("phrase " + i);
        }
        assertEquals(20, ((List) Phone.screen("Phrases")).size());
        Phone.command("Phrases", "Done");
        String[] buddies = new String[42];
        // Fills the 42 slots with 21 name and number pairs, so the buddy list also reaches the
        // limit of 20.
        for (int i = 0; i < 42; i += 2) {
            buddies[i] = "Buddy " + (10 + i);
            buddies[i + 1] = "+47" + (10 + i);
        }
        Phone.addBuddies(buddies);
        Phone.command(CHAT, "Buddies");
        assertEquals(20, ((List) Phone.screen("Select Buddies")).size());
    }

    @Test
    public void tickedBuddiesReceiveSendAndRecommend() throws Exception {
        Phone.startFresh();
        Phone.addBuddies("Ann", "+4722222222", "Bob", "+4733333333");
        Phone.command(CHAT, "Buddies");
        ((List) Phone.screen("Select Buddies")).setSelectedIndex(0, false);
        Phone.command("Select Buddies", "Done");
        Phone.type(CHAT, "hi");
        Phone.command(CHAT, "Send");
        // Chat messages go to the ticked buddy's port-16566 folder.
        Phone.waitFor("the message", () -> Phone.messages("+4733333333", "16566").size() == 1);
        Thread.sleep(200); // the sender ignores a send while its thread still runs
        Phone.command(CHAT, "Recommend");
        Phone.command("Recommend", "Yes");
        // A recommendation goes to the ticked buddy's inbox folder instead of the chat port.
        Phone.waitFor("the recommendation", () -> Phone.messages("+4733333333", "inbox").size() == 1);
        // The unticked buddy receives nothing in either folder.
        assertEquals(0, Phone.messages("+4722222222", "16566").size() + Phone.messages("+4722222222", "inbox").size());
    }

    @Test
    public void buddiesAreSortedByNameNormalizedUniqueAndKeepTheirTicks() throws Exception {
        Phone.startFresh();
        Phone.command(CHAT, "Buddies");
        Phone.command("Select Buddies", "Manage");
        // Call with no buddies must leave Manage Buddies open, as the following Done on that
        // screen requires.
        Phone.command("Manage Buddies", "Call");
        Phone.command("Manage Buddies", "Done");
        Phone.command("Select Buddies", "Done");
        // The first number is stored without spaces or brackets, "ann" is dropped as a case-only
        // duplicate of "Ann", and "Eve", having no number, is not added, leaving three buddies.
        Phone.addBuddies("bob", "+47 (333) 33-333", "Ann", "+4722222222", "carl", "+4744444444", "ann", "+4799999999", "Eve", "");
        Phone.command(CHAT, "Buddies");
        assertEquals("[Ann / +4722222222, bob / +4733333333, carl / +4744444444]", shown("Select Buddies"));
        ((List) Phone.current()).setSelectedIndex(0, false);
        ((List) Phone.current()).setSelectedIndex(2, false);
        Phone.command("Select Buddies", "Manage");
        Phone.command("Manage Buddies", "Add");
        Phone.type("Add Buddy", "Abe", "+4755555555");
        Phone.command("Add Buddy", "Save");
        Phone.command("Manage Buddies", "Done");
        // The new buddy "Abe" sorts first and comes in unticked, so bob's tick moves from index 1
        // to index 2.
        assertEquals("[false, false, true, false]", ticks());
        Phone.command("Select Buddies", "Manage");
        ((List) Phone.screen("Manage Buddies")).setSelectedIndex(0, true);
        Phone.command("Manage Buddies", "Delete");
        Phone.command("Manage Buddies", "Done");
        // Deleting "Abe" shifts the entries back, and bob's tick moves with them to index 1.
        assertEquals("[false, true, false]", ticks());

        Phone.command("Select Buddies", "Manage");
        // Editing "carl" at index 2 into "Al" stores "+47 444" as "+47444" and moves the entry to
        // the top.
        edit("Manage Buddies", 2, "Edit Buddy", "Al", "+47 444");
        assertEquals("[Al / +47444, Ann / +4722222222, bob / +4733333333]", shown("Manage Buddies"));
        ((List) Phone.current()).setSelectedIndex(1, true);
        Phone.command("Manage Buddies", "Call");
        // Call hands the platform a tel: URL with the selected buddy's number, which shows up only
        // in Phone.requests.
        Phone.waitFor("the call", () -> Phone.requests.contains("MIDlet requests that the device handle the following URL: tel:+4722222222"));
    }

    /**
     * Each phrase goes through Add, the text box and Save, which ends back on the Phrases list for
     * the next one.
     */
    private static void addPhrases(String... phrases) {
        for (String phrase : phrases) {
            Phone.command("Phrases", "Add");
            ((TextBox) Phone.screen("Add Phrase")).setString(phrase);
            Phone.command("Add Phrase", "Save");
        }
    }

    /** Selects an entry of the list, chooses Edit, and saves the texts typed on the edit screen. */
    private static void edit(String list, int index, String editor, String... texts) {
        ((List) Phone.screen(list)).setSelectedIndex(index, true);
        Phone.command(list, "Edit");
        // The phrase editor is a TextBox that takes a single text, while the buddy editor is a
        // form whose fields are filled in order.
        if (Phone.screen(editor) instanceof TextBox) {
            ((TextBox) Phone.current()).setString(texts[0]);
        } else {
            Phone.type(editor, texts);
        }
        Phone.command(editor, "Save");
    }

    /**
     * Returns the titled list's entries in display order as "[a, b, c]".
     */
    private static String shown(String title) {
        List list = (List) Phone.screen(title);
        String[] entries = new String[list.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = list.getString(i);
        }
        return Arrays.toString(entries);
    }

    /**
     * Returns the tick flags of Select Buddies in list order.
     */
    private static String ticks() {
        List list = (List) Phone.screen("Select Buddies");
        boolean[] ticks = new boolean[list.size()];
        list.getSelectedFlags(ticks);
        return Arrays.toString(ticks);
    }
}
