// Stand-in for the phone's push registry, loaded with MicroEmulator's --impl: it lists the
// MIDlet's MIDlet-Push-n connections, and as available those whose spool folder holds a message.
package org.microemu.cldc.sms;

import java.util.Map;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.PushRegistryDelegate;
import org.microemu.microedition.io.PushRegistryImpl;

public class SmsPushRegistry extends PushRegistryImpl implements ImplementationInitialization {
    public void registerImplementation(Map parameters) {
        ImplFactory.register(PushRegistryDelegate.class, this);
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public String[] listConnections(boolean available) {
        Vector connections = new Vector();
        String entry;
        for (int n = 1; (entry = MIDletBridge.getAppProperty("MIDlet-Push-" + n)) != null; n++) {
            // The entry's allowed-sender filter is ignored here, while a real push registry
            // applies it.
            String connection = entry.substring(0, entry.indexOf(',')).trim();
            String[] waiting = Connection.folder(Connection.ownNumber(), Connection.port(connection)).list();
            if (!available || waiting != null && waiting.length > 0) {
                connections.addElement(connection);
            }
        }
        String[] list = new String[connections.size()];
        connections.copyInto(list);
        return list;
    }
}
