/*
 * Stand-in for the phone's SMS network and push registry, which MicroEmulator lacks. Given to the
 * emulator with "--impl phone.PhoneServices", it registers SmsConnection for sms:// URLs and
 * PushRegistryStandIn as the push registry. The network is a folder on this machine: system
 * property sms.dir (default target/sms); this phone's own number is sms.number (default
 * +4711111111).
 */
package phone;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;
import org.microemu.microedition.io.PushRegistryDelegate;

public class PhoneServices implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                return new SmsConnection(name);
            }
        });
        ImplFactory.register(PushRegistryDelegate.class, new PushRegistryStandIn());
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    static String ownNumber() {
        return System.getProperty("sms.number", "+4711111111");
    }

    /** The folder of one phone number: its ports and inbox are folders in it. */
    static File phoneDir(String number) {
        return new File(System.getProperty("sms.dir", "target/sms"), number);
    }
}
