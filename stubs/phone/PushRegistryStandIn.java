/*
 * Stand-in for the phone's push registry, registered by PhoneServices. Registrations persist in
 * the file <sms.dir>/<own number>/push, one line each: connection URL, MIDlet class name, filter.
 */
package phone;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.microemu.microedition.Implementation;
import org.microemu.microedition.io.PushRegistryDelegate;

public class PushRegistryStandIn implements PushRegistryDelegate, Implementation {

    public synchronized void registerConnection(String connection, String midlet, String filter) throws IOException {
        List<String> lines = read();
        lines.removeIf(line -> line.startsWith(connection + " "));
        lines.add(connection + " " + midlet + " " + filter);
        write(lines);
    }

    public synchronized boolean unregisterConnection(String connection) {
        try {
            List<String> lines = read();
            boolean found = lines.removeIf(line -> line.startsWith(connection + " "));
            write(lines);
            return found;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * available is ignored and every registered URL is listed, where MIDP lists only connections
     * with input waiting when it is true.
     */
    public synchronized String[] listConnections(boolean available) {
        try {
            List<String> lines = read();
            String[] urls = new String[lines.size()];
            for (int i = 0; i < urls.length; i++) {
                urls[i] = lines.get(i).substring(0, lines.get(i).indexOf(' '));
            }
            return urls;
        } catch (IOException e) {
            return new String[0];
        }
    }

    /**
     * getMIDlet and getFilter give null even for a registered connection, where the MIDP push
     * registry returns the stored MIDlet class name or filter.
     */
    public String getMIDlet(String connection) {
        return null;
    }

    public String getFilter(String connection) {
        return null;
    }

    public long registerAlarm(String midlet, long time) {
        return 0;
    }

    private static File file() {
        return new File(PhoneServices.phoneDir(PhoneServices.ownNumber()), "push");
    }

    private static List<String> read() throws IOException {
        return file().exists() ? new ArrayList<>(Files.readAllLines(file().toPath(), StandardCharsets.UTF_8)) : new ArrayList<>();
    }

    private static void write(List<String> lines) throws IOException {
        file().getParentFile().mkdirs();
        Files.write(file().toPath(), lines, StandardCharsets.UTF_8);
    }
}
