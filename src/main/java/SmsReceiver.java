/*
 * Runs a background thread that receives SMS through the Wireless Messaging API and passes each
 * text message's payload and sender address to dice.handleMessage. The connection comes from the
 * push registry. openConnections prefers a registered connection that already has input waiting
 * and reads one message from it at once; otherwise it opens a registered connection without
 * reading. run then loops on receiveMessage with a 500 ms pause until close is called.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsReceiver extends Thread {
    private MessageConnection connection;

    private String senderAddress;
    private String payloadText;
    private Dice dice;
    private String port = "0";
    /**
     * volatile so a close call from another thread is seen by the run loop.
     */
    private volatile boolean stopped = false;

    public SmsReceiver(Dice midlet, String port) {
        dice = midlet;
        this.port = port;
    }

    public void openConnections(String port) { // check for open inbound connections first if found - open the connection. only if no inbound connections found - check for outbound connections and open the connection
        boolean openedConnection = false;
        String connections[] = {};
        try {
            connections = PushRegistry.listConnections(true);
            if (connections.length > 0) {
                for (int i=0;i<connections.length;i++)
                {
                    // Empty entries are skipped, and the outer loop stops after the first
                    // non-empty one, so only the inner loop opens connections.
                    if (connections[i].equals("")) {
                        continue;
                    }
                    for (int j = i; j < connections.length; j++) {
                        if (!connections[j].equals("")) {
                            connection = (MessageConnection) Connector.open(connections[j]);
                            receiveMessage();
                            openedConnection = true;
                            break;
                        }
                    }
                    break;
                }
            }
            if (!openedConnection) {
                // With false, the push registry lists every registered connection, whether or not
                // input is waiting.
                connections = PushRegistry.listConnections(false);
                for (int i=0;i<connections.length;i++)
                {
                    if (connections[i].equals("")) {
                        continue;
                    }
                    for (int j = i; j < connections.length; j++) {
                        if (!connections[j].equals("")) {
                            // Each non-empty entry from i on is opened in turn, and connection is
                            // left holding the last one.
                            connection = (MessageConnection) Connector.open(connections[j]);
                        }
                    }
                    break;
                }
            }

        }
        catch (Exception e) {}
    }

    /**
     * Polls every 500 ms until close sets stopped; receive may block, so the flag is checked only
     * between messages.
     */
    public void run() {
        openConnections(port);
        while (true) {
            if (stopped) {
                break;
            }
            // With no connection open, receiveMessage returns at once, so the loop just wakes
            // every 500 ms.
            receiveMessage();
            try {
                Thread.sleep(500);
            }
            catch (Exception e) {}
        }
    }

    public void receiveMessage() {
        Message m = null;
        try {
            if (connection != null) {
                m = connection.receive();
                if (m != null) {
                    senderAddress = m.getAddress();
                    // Non-text messages still update senderAddress but are not passed on.
                    if (m instanceof TextMessage) {
                        payloadText = ((TextMessage)m).getPayloadText();
                        dice.handleMessage(payloadText, senderAddress);
                    }
                }
            }
        }
        catch (Exception e) {
            // only fall into a black hole
        }
    }

    public void close() {
        // The flag is set first so the run loop exits after its current receive; connection is
        // cleared only if close succeeds.
        stopped = true;
        if (connection != null) {
            try {
                connection.close();
                connection = null;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
