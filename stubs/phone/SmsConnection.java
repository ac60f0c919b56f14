/*
 * Stand-in for the phone's SMS connection (Wireless Messaging API), registered by PhoneServices.
 * Sending to sms://NUMBER:PORT writes one file into <sms.dir>/NUMBER/PORT/ (into
 * <sms.dir>/NUMBER/inbox/ without a port): its first line is the sender's address, the rest the
 * text, UTF-8. A connection opened as sms://:PORT receives the oldest file of this phone's PORT
 * folder and deletes it.
 */
package phone;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public class SmsConnection implements MessageConnection {
    private static int sent;
    private final File receiving;
    private boolean closed;

    SmsConnection(String url) throws IOException {
        String target = url.substring("sms://".length());
        // "sms://:16566" is a server connection that receives on its port
        receiving = target.startsWith(":") ? new File(PhoneServices.phoneDir(PhoneServices.ownNumber()), target.substring(1)) : null;
        if (receiving != null && !receiving.isDirectory() && !receiving.mkdirs()) {
            throw new IOException("cannot open " + url);
        }
    }

    public Message newMessage(String type) {
        return newMessage(type, null);
    }

    public Message newMessage(String type, String address) {
        return new Text(address, null, null);
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public void send(Message message) throws IOException {
        String target = message.getAddress().substring("sms://".length());
        int colon = target.indexOf(':');
        File box = new File(PhoneServices.phoneDir(colon < 0 ? target : target.substring(0, colon)),
                colon < 0 ? "inbox" : target.substring(colon + 1));
        box.mkdirs();
        String name;
        synchronized (SmsConnection.class) {
            name = String.format("%013d-%06d.sms", System.currentTimeMillis(), ++sent);
        }
        // written under another name, then renamed, so a receiver never reads half a message
        File part = new File(box, "." + name);
        String body = "sms://" + PhoneServices.ownNumber() + "\n" + ((TextMessage) message).getPayloadText();
        Files.write(part.toPath(), body.getBytes(StandardCharsets.UTF_8));
        if (!part.renameTo(new File(box, name))) {
            throw new IOException("cannot deliver to " + box);
        }
    }

    public synchronized Message receive() throws IOException {
        while (!closed) {
            String[] names = receiving == null ? null : receiving.list((dir, name) -> !name.startsWith("."));
            if (names != null && names.length > 0) {
                Arrays.sort(names);
                File file = new File(receiving, names[0]);
                String body = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                Date sentAt = new Date(file.lastModified());
                Files.delete(file.toPath());
                int end = body.indexOf('\n');
                return new Text(end < 0 ? body : body.substring(0, end), end < 0 ? "" : body.substring(end + 1), sentAt);
            }
            try {
                wait(100);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new IOException("connection closed");
    }

    public void setMessageListener(MessageListener listener) {
    }

    /** Ends a waiting receive with an IOException. */
    public synchronized void close() {
        closed = true;
        notifyAll();
    }

    static class Text implements TextMessage {
        private String address;
        private String text;
        private final Date timestamp;

        Text(String address, String text, Date timestamp) {
            this.address = address;
            this.text = text;
            this.timestamp = timestamp;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
