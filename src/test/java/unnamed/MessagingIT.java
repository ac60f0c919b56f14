package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.CHAT;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs that run through the SMS network: 3 send, 4 receive, 5 profile request, 13 exit, 17 recommend. */
public class MessagingIT {
    @Test
    public void sendGoesToEachTickedBuddyOnPort16566() throws Exception {
        Phone.startFresh();
        Phone.type(CHAT, "nobody");
        Phone.command(CHAT, "Send");
        // With no buddy ticked, Send shows this alert instead of sending.
        Phone.screen("No Buddy Selected");
        Phone.command("No Buddy Selected", "OK");

        // An empty profile and the alias "Me" make each sent text start with "Me: ".
        Phone.setup("", "Me");
        Phone.addBuddies("Bob", "+47 (333) 33-333", "Ann", "+4722222222");
        // Sending with an empty text field sends nothing; the single message each buddy ends up
        // with proves it.
        Phone.command(CHAT, "Send");
        Phone.type(CHAT, "hello");
        Phone.command(CHAT, "Send");
        Phone.waitFor("two messages", () -> Phone.messages("+4733333333", "16566").size() == 1 && Phone.messages("+4722222222", "16566").size() == 1);
        // The number typed with spaces and brackets was stored as digits only, so the message
        // lands in the folder named by those digits.
        assertEquals(Arrays.asList("sms://+4711111111\nMe: hello"), Phone.messages("+4733333333", "16566"));
        assertEquals(Arrays.asList("sms://+4711111111\nMe: hello"), Phone.messages("+4722222222", "16566"));
        assertEquals("> hello\n", Phone.log());
        // Send empties the field and counts one sent message per receiver, two in this case.
        assertEquals("", Phone.field(0).getString());
        assertTrue(Phone.about().contains("Sent messages: 2\n"));
    }

    @Test
    public void aFailedSendOrOpenShowsTheExceptionAlertAndGoesBack() throws Exception {
        Phone.startFresh();
        Phone.addBuddies("Ann", "+4722222222");
        // A plain file where the receiver's folder belongs makes the send fail, which shows the
        // Exception alert and then returns to the chat form.
        new File(Phone.NETWORK, "+4722222222").createNewFile();
        Phone.type(CHAT, "hello");
        Phone.command(CHAT, "Send");
        Phone.command("Exception", "OK");
        Phone.screen(CHAT);

        Phone.reset();
        Phone.NETWORK.mkdirs();
        // A file in place of this phone's own folder makes opening the connection fail at start;
        // after OK the suite still goes on to the splash screen.
        new File(Phone.NETWORK, Phone.OWN).createNewFile();
        Phone.start(true);
        Phone.command("Exception", "OK");
        Phone.waitFor("the splash screen", () -> Phone.current() instanceof Canvas);
    }

    @Test
    public void receivedMessagesShowInTheLogWithTheBuddysName() throws Exception {
        Phone.startFresh();
        Phone.addBuddies("Ann", "+4722222222");
        Phone.deliver("+4722222222", "hi");
        Phone.waitFor("the message", () -> Phone.log().equals("< hi\n"));
        // Flipping "Show number or buddy" labels later lines with the buddy's name, or with the
        // number for an unknown sender, in brackets; the earlier line keeps its plain form.
        Phone.setup("", "", "Show number or buddy");
        Phone.deliver("+4722222222", "again");
        Phone.deliver("+4799999999", "yo");
        Phone.waitFor("the messages", () -> Phone.log().equals("< (+4799999999) yo\n< (Ann) again\n< hi\n"));
    }

    @Test
    public void profileRequestIsAnsweredToTheSender() throws Exception {
        Phone.startFresh();
        Phone.setup("I like tea", "Me");
        // A text that only mentions "@p" draws no reply, while the bare "@P" does, so this sender
        // gets exactly one answer.
        Phone.deliver("+4755555555", "Bob: I like coffee, ask me with @p");
        Phone.deliver("+4755555555", "Bob: @P");
        Phone.waitFor("the reply", () -> Phone.messages("+4755555555", "16566").size() == 1);
        Thread.sleep(200); // the sender ignores a send while its thread still runs
        // A request without an alias prefix, from another number, is answered as well.
        Phone.deliver("+4766666666", "@p");
        Phone.waitFor("the second reply", () -> Phone.messages("+4766666666", "16566").size() == 1);
        // The reply carries the alias and the profile saved in Setup.
        assertEquals(Arrays.asList("sms://+4711111111\nMe: I like tea"), Phone.messages("+4755555555", "16566"));
    }

    @Test
    public void exitRegistersPushWithAutoStartAndRemovesItWithout() throws Exception {
        Phone.startFresh();
        Phone.setup("", "", "Auto-start");
        Phone.command(CHAT, "Exit");
        Phone.screen("Launcher");
        // With Auto-start on, exit writes one push entry: the connection, the suite class and the
        // "*" filter.
        assertEquals(Arrays.asList("sms://:16566 unnamed.JiminySMS *"), push());
        Phone.deliver("+4722222222", "while closed");
        Thread.sleep(500);
        // While the suite is closed, the delivered message stays unread in this phone's own port
        // folder.
        assertEquals(1, Phone.messages(Phone.OWN, "16566").size());

        Phone.startChat();
        // Flipping Auto-start again turns it off, so this exit removes the registration.
        Phone.setup("", "", "Auto-start");
        Phone.command(CHAT, "Exit");
        Phone.screen("Launcher");
        assertEquals(Arrays.asList(), push());

        Phone.startChat();
        // The class is loaded through the running suite's class loader, so the registrar used is
        // the one the suite uses; a true call then a false call leaves no entry.
        Class<?> registrar = Phone.midlet().getClass().getClassLoader().loadClass("unnamed.PushRegistrar");
        Object instance = registrar.getMethod("getInstance").invoke(null);
        Method register = registrar.getMethod("register", Phone.midlet().getClass(), String.class, boolean.class);
        register.invoke(instance, Phone.midlet(), "16566", true);
        register.invoke(instance, Phone.midlet(), "16566", false);
        assertEquals(Arrays.asList(), push());
    }

    /**
     * Reads the push file that the emulated network keeps in this phone's own folder.
     */
    private static List<String> push() throws IOException {
        return Files.readAllLines(new File(new File(Phone.NETWORK, Phone.OWN), "push").toPath());
    }

    @Test
    public void recommendSendsToTheInboxOnYesOnly() throws Exception {
        Phone.startFresh();
        Phone.addBuddies("Ann", "+4722222222");
        Phone.command(CHAT, "Recommend");
        // No sends nothing; the later Yes accounts for the only inbox message.
        Phone.command("Recommend", "No");
        Phone.command(CHAT, "Recommend");
        Phone.command("Recommend", "Yes");
        Phone.waitFor("the recommendation", () -> Phone.messages("+4722222222", "inbox").size() == 1);
        assertTrue(Phone.messages("+4722222222", "inbox").get(0).startsWith("sms://+4711111111\nDownload Jiminy! SMS"));
        // A recommendation never goes to the chat port.
        assertEquals(0, Phone.messages("+4722222222", "16566").size());
    }
}
