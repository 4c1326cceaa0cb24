// Stand-in for the phone's SMS network, which this machine lacks: the class MicroEmulator opens for
// sms:// URLs. A message sent to a number and port is a file in the folder digits/port of the spool
// folder (setting sms.spool, default dice-sms in the temporary folder); a connection opened on a
// port receives each file of this phone's number (setting sms.number, default +15550000) and that
// port, with the sender's number: the file name up to its first '-'.
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private static int sent = 0;
    private String port;
    private boolean closed = false;

    static String ownNumber() {
        return System.getProperty("sms.number", "+15550000");
    }

    static File folder(String number, String port) {
        File spool = new File(System.getProperty("sms.spool", System.getProperty("java.io.tmpdir") + "/dice-sms"));
        StringBuffer digits = new StringBuffer();    // +15550002 and 15550002 are one number
        for (int i = 0; i < number.length(); i++) {
            if (Character.isDigit(number.charAt(i))) {
                digits.append(number.charAt(i));
            }
        }
        return new File(new File(spool, digits.toString()), port);
    }

    // The port of an address such as sms://+15550001:5432 or sms://:5432
    static String port(String address) {
        return address.substring(address.lastIndexOf(':') + 1);
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.port = port(name);
        return connection;
    }

    public Message newMessage(String type) {
        // The type is ignored and the address left null. Under JSR 120, a client connection's new
        // message carries the connection's address.
        return new Text(null, null);
    }

    public void send(Message message) throws IOException {
        String address = message.getAddress();
        File dir = folder(address.substring(address.indexOf("//") + 2, address.lastIndexOf(':')), port(address));
        dir.mkdirs();
        String name = ownNumber() + "-" + System.currentTimeMillis() + "-" + (sent++);
        File part = new File(dir, "." + name);
        OutputStream out = new FileOutputStream(part);
        out.write(((TextMessage) message).getPayloadText().getBytes("UTF-8"));
        out.close();
        if (!part.renameTo(new File(dir, name + ".sms"))) {
            throw new IOException("cannot spool " + name);
        }
    }

    // Waits for the oldest message sent to this port, until the connection is closed
    public Message receive() throws IOException {
        File dir = folder(ownNumber(), port);
        while (!closed) {
            String[] names = dir.list();
            String oldest = null;
            for (int i = 0; names != null && i < names.length; i++) {
                if (!names[i].startsWith(".") && (oldest == null || new File(dir, names[i]).lastModified() < new File(dir, oldest).lastModified())) {
                    oldest = names[i];
                }
            }
            if (oldest != null) {
                File file = new File(dir, oldest);
                byte[] data = new byte[(int) file.length()];
                InputStream in = new FileInputStream(file);
                int read = 0;
                while (read < data.length) {
                    read += in.read(data, read, data.length - read);
                }
                in.close();
                file.delete();
                int end = oldest.indexOf('-');
                String sender = end > 0 ? oldest.substring(0, end) : oldest.substring(0, Math.max(oldest.lastIndexOf('.'), 1));
                return new Text(sender, new String(data, "UTF-8"));
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                break;
            }
        }
        // Closing during receive gives a plain IOException here; JSR 120 names
        // InterruptedIOException for that case.
        throw new IOException("connection closed");
    }

    public void close() {
        closed = true;
    }

    static class Text implements TextMessage {
        private String address;
        private String text;

        Text(String address, String text) {
            this.address = address;
            this.text = text;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
