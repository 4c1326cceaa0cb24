/*
 * Loads two resource tables of texts and numbers by id, reads the SMS port property, then creates
 * the Game and starts a sound thread, an SMS receiver and the game loop. The game reads texts and
 * values through getText and getValue. Records and strings each live in a record store of their
 * own, named "r" plus the id or "s" plus the key. A write can be held in pendingRecords until
 * flushRecords, and read looks there first, so a held value is seen before it reaches storage.
 * Received messages queue in two parallel vectors that the game loop drains.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. Starts the game canvas, the sound thread and the SMS receiver, and holds the texts,
 * values, record store and received SMS the game reads.
 */
public class Dice extends MIDlet {
    Game game;
    SoundPlayerThread soundPlayer;
    SmsReceiver smsReceiver;

    // Received SMS payloads and their senders, in step; smsTexts is the lock for both
    public Vector smsTexts = new Vector();
    public Vector smsSenders = new Vector();
    public String smsPort;

    public boolean sfxEnabled = true;
    public boolean musicEnabled = true;

    private Hashtable texts = new Hashtable();
    private Hashtable values = new Hashtable();
    // Records written with now false, by record store name, until flushRecords
    private Hashtable pendingRecords = new Hashtable();
    private static Random random = new Random();

    protected void startApp() {
        // startApp runs again when a paused MIDlet resumes, so an existing game means everything
        // is already built and nothing is created twice.
        if (game != null) {
            return;
        }
        // readTable swallows every error, so a missing file leaves its table empty; getText then
        // gives "" and getValue gives 0.
        readTable("/texts.txt", texts);
        readTable("/values.txt", values);
        smsPort = getAppProperty("SMS-Port");
        game = new Game(this);
        // If the sound thread cannot be built, soundPlayer stays null; destroyApp and
        // Game.triggerEvent check for that.
        try {
            soundPlayer = new SoundPlayerThread(this);
            soundPlayer.start();
        } catch (IOException e) {
        }
        smsReceiver = new SmsReceiver(this, smsPort);
        smsReceiver.start();
        // The loop starts last, after soundPlayer and smsReceiver are set, so events raised by the
        // game find them.
        game.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // A null roster means the agents never loaded, so there is nothing to save.
        if (game.agentScreen.agents != null) {
            game.agentScreen.saveAll();
        }
        // These flags end the loops of the game thread and the sound thread.
        game.stopped = true;
        smsReceiver.close();
        if (soundPlayer != null) {
            soundPlayer.stopped = true;
        }
    }

    public void exit() {
        // notifyDestroyed does not call destroyApp itself, so the saving and thread shutdown are
        // done here first.
        destroyApp(true);
        notifyDestroyed();
    }

    // Each line holds an id, one space and its value
    private void readTable(String name, Hashtable table) {
        try {
            // A missing resource gives a null stream; readAll then throws, and the catch below
            // leaves the table as it is.
            String content = new String(readAll(getClass().getResourceAsStream(name)), "UTF-8");
            int start = 0;
            while (start < content.length()) {
                int end = content.indexOf('\n', start);
                // A last line without a newline ends at the end of the content. For example, "12
                // Hello\n7 Bye" gives 12 for "Hello" and 7 for "Bye".
                if (end == -1) {
                    end = content.length();
                }
                String line = content.substring(start, end);
                int space = line.indexOf(' ');
                // A line with no space, or one that starts with a space, is skipped. An id that is
                // not a number throws, which ends the reading but keeps the lines already read. A
                // trailing "\r" stays in the value; getValue trims it.
                if (space > 0) {
                    table.put(Integer.valueOf(line.substring(0, space)), line.substring(space + 1));
                }
                start = end + 1;
            }
        } catch (Exception e) {
        }
    }

    static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        // The loop stops at -1 (end of stream) and also on a read of 0 bytes.
        while ((count = is.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
        is.close();
        return out.toByteArray();
    }

    public String getText(int id) {
        String text = (String) texts.get(new Integer(id));
        return text == null ? "" : text;
    }

    public int getValue(int id) {
        String value = (String) values.get(new Integer(id));
        // A value that is not a number throws NumberFormatException to the caller.
        return value == null ? 0 : Integer.parseInt(value.trim());
    }

    public byte[] readRecord(int id) {
        // The "r" and "s" prefixes keep record ids and string keys apart, so record 5 and string
        // "5" use different stores.
        return read("r" + id);
    }

    public void writeRecord(int id, byte[] data, boolean now) {
        write("r" + id, data, now);
    }

    public String readString(String key) {
        byte[] data = read("s" + key);
        try {
            return data == null ? null : new String(data, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    public void writeString(String key, String value, boolean now) {
        try {
            // A null value is stored as no bytes, so it reads back as "" and not as null.
            write("s" + key, (value == null ? "" : value).getBytes("UTF-8"), now);
        } catch (IOException e) {
        }
    }

    /**
     * This method holds the same lock as read and write, so no value is added or read halfway
     * through the flush. A value whose store fails is still dropped from pending.
     */
    public synchronized void flushRecords() {
        Enumeration names = pendingRecords.keys();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            store(name, (byte[]) pendingRecords.get(name));
        }
        pendingRecords.clear();
    }

    private synchronized byte[] read(String name) {
        byte[] pending = (byte[]) pendingRecords.get(name);
        if (pending != null) {
            return pending;
        }
        try {
            // The store is opened without creating it, so reading a key never written throws and
            // gives null instead of making an empty store.
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                // Record ids in a new store start at 1, and store only ever keeps that record.
                return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private synchronized void write(String name, byte[] data, boolean now) {
        if (now) {
            // The held copy is removed first, so a later read cannot return it instead of the
            // value just stored.
            pendingRecords.remove(name);
            store(name, data);
        } else {
            pendingRecords.put(name, data);
        }
    }

    // The store holds one record, its first
    private void store(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            try {
                if (rs.getNumRecords() == 0) {
                    // In an empty store the added record gets id 1, which later writes overwrite.
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Keeps a received message and its sender; the game's loop imports the agent once the main
     * menu shows.
     */
    public void handleMessage(String text, String sender) {
        synchronized (smsTexts) {
            // Both elements are added under one lock, so index i of smsTexts always belongs with
            // index i of smsSenders.
            smsTexts.addElement(text);
            smsSenders.addElement(sender);
        }
    }

    // A number from 1 to n
    public static int roll(int n) {
        // For example, roll(6) gives 1 to 6. An n of 0 or less makes nextInt throw.
        return random.nextInt(n) + 1;
    }

    // A resource named by the decimal id, or null so the caller tries its own file names
    public static InputStream openResource(int id) {
        // For example, id 12 opens "/12".
        return Dice.class.getResourceAsStream("/" + id);
    }

    public static InputStream openSound(int id) {
        return openResource(id);
    }

    // Format of the sounds openSound gives: 4 is audio/x-wav
    public int getSoundFormat() {
        return 4;
    }
}
