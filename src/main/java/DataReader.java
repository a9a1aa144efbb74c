/*
 * Runs the game as a MIDlet and serves it resources and stored settings. startApp builds the
 * MainCanvas once, loads options and sets its state 7; a later startApp only shows the canvas's
 * current display again. pauseApp raises MainCanvas.stopRequested, and destroyApp stops the canvas
 * threads and saves options. Text and binary resources are found by numeric id. Named records and
 * player slots live in one in-memory table, which settings() fills from the "Settings" record
 * store on first use and commit() writes back as a single record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet: owns the canvas, the strings and resources by id, the option flags and the
 * settings records (options and player slot stats). The saved game itself lives in the canvas's
 * own record store.
 */
public class DataReader extends MIDlet {

    public boolean musicOn;
    public boolean soundOn;
    public boolean vibrationOn;
    public boolean lightOn;
    public int scoreCount;
    public String[] scoreNames = new String[0];
    public int[] scoreValues = new int[0];

    /**
     * Null until startApp builds it, and destroyApp checks for that null; after that it is kept
     * for the life of the MIDlet.
     */
    MainCanvas canvas;
    Hashtable strings;
    // Named settings records and the six player slot records ("slot0".."slot5"), kept in memory
    // and written to the "Settings" record store by commit().
    Hashtable records;

    public void startApp() {
        // A second startApp, as after a pause, keeps the existing canvas and its game and only
        // shows the display it last had.
        if (canvas != null) {
            canvas.setDisplay(canvas.currentDisplay);
            return;
        }
        try {
            // If the canvas cannot be built, the MIDlet ends here with no options loaded or saved.
            canvas = new MainCanvas(this);
        } catch (IOException e) {
            log("startApp: " + e);
            notifyDestroyed();
            return;
        }
        // Options are read before setState(7) puts the canvas into its first state.
        canvas.loadOptions();
        canvas.setState(7);
    }

    public void pauseApp() {
        // Only raises the shared flag; the tests show that in play this stops the game thread and
        // brings back the main menu.
        MainCanvas.stopRequested = true;
    }

    public void destroyApp(boolean unconditional) {
        // Skipped when startApp failed to build the canvas, but notifyDestroyed is still called.
        if (canvas != null) {
            canvas.stopThreads();
            canvas.saveOptions();
        }
        notifyDestroyed();
    }

    public void log(String message) {
        System.out.println(message);
    }

    // Strings are lines "id=text" of the resource /strings, read once.
    public String getString(int id) {
        // The whole resource is parsed on the first call. A line "12=New game" maps 12 to "New
        // game", and only the first '=' splits the line. Lines without '=', or starting with it,
        // are skipped. The part before '=' must parse as an integer after trimming.
        if (strings == null) {
            strings = new Hashtable();
            byte[] data = loadResource("/strings");
            String text;
            try {
                // UTF-8 is tried first; if the platform rejects it, the default encoding is used.
                text = new String(data, "UTF-8");
            } catch (Exception e) {
                text = new String(data);
            }
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end);
                int split = line.indexOf('=');
                if (split > 0) {
                    strings.put(Integer.valueOf(line.substring(0, split).trim()), line.substring(split + 1));
                }
                start = end + 1;
            }
        }
        String value = (String) strings.get(new Integer(id));
        // Unknown ids give the empty string, never null.
        return value != null ? value : "";
    }

    // The size in bytes of the resource with this id, or -1 when there is none.
    public int lookup(int id) {
        // Reads the whole resource only to measure it.
        byte[] data = loadResource(id);
        return data != null ? data.length : -1;
    }

    // The mimeTypes index of packed sound data, plus 3: the first format the player supports.
    public int getSoundFormat() {
        // Lists every content type the player supports, for any protocol. The outer loop walks
        // MainCanvas.mimeTypes in order, so the earliest listed supported type wins: if index 1 is
        // the first match, the result is 4. With no match the result is 3, the same as for index
        // 0.
        String[] types = Manager.getSupportedContentTypes(null);
        for (int format = 0; format < MainCanvas.mimeTypes.length; format++) {
            for (int i = 0; i < types.length; i++) {
                if (MainCanvas.mimeTypes[format].equals(types[i])) {
                    return format + 3;
                }
            }
        }
        return 3;
    }

    public String readRecord(String name) {
        byte[] data = (byte[]) settings().get(name);
        // The bytes become a String in the platform's default encoding, the same encoding
        // writeRecord uses; a missing name gives null.
        return data != null ? new String(data) : null;
    }

    public void writeRecord(String name, String value, boolean commit) {
        // Replaces any earlier value under that name. With commit false, the change stays in
        // memory until some later commit.
        settings().put(name, value.getBytes());
        if (commit) {
            commit();
        }
    }

    public byte[] readRecord(int slot) {
        // Slot 3 is kept under "slot3". The caller gets a copy, so changing it does not touch the
        // table.
        byte[] data = (byte[]) settings().get("slot" + slot);
        return data != null ? copy(data) : null;
    }

    public void writeRecord(int slot, byte[] data, boolean commit) {
        // The caller's array is copied before it is stored; null removes the slot.
        setRecord(slot, data != null ? copy(data) : null, commit);
    }

    /**
     * Unlike writeRecord(int, ...), this stores the given array itself, so the caller's later
     * changes to it go into the next commit.
     */
    public void setRecord(int slot, byte[] data, boolean commit) {
        if (data != null) {
            settings().put("slot" + slot, data);
        } else {
            settings().remove("slot" + slot);
        }
        if (commit) {
            commit();
        }
    }

    // Writes every settings record, as one record of (name, length, bytes) entries.
    public void commit() {
        try {
            // For each entry, writeUTF writes a 2-byte length and the name, then a 16-bit byte
            // count and the bytes follow. For example, "cfg" holding "1" becomes 0x0003, 'c', 'f',
            // 'g', 0x0001, '1'. Entries come in Hashtable order, which settings() does not depend
            // on.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (Enumeration names = settings().keys(); names.hasMoreElements();) {
                String name = (String) names.nextElement();
                byte[] data = (byte[]) records.get(name);
                out.writeUTF(name);
                // settings() reads this count back with readShort, so the two methods must change
                // together.
                out.writeShort(data.length);
                out.write(data);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("Settings", true);
            // The store keeps a single record, id 1: it is added on the first commit and
            // overwritten after that.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // A failure is only logged. The in-memory table keeps the new values, and the store
            // may keep its older contents.
            log("commit: " + e);
        }
    }

    Hashtable settings() {
        // The store is read only on first use. After that, every read and write goes through this
        // table.
        if (records == null) {
            records = new Hashtable();
            try {
                // Opening with true creates the store when it is missing, so a fresh install reads
                // as an empty table.
                RecordStore store = RecordStore.openRecordStore("Settings", true);
                if (store.getNumRecords() > 0) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    // Entries are read until the record's bytes run out, in the layout commit()
                    // writes; on a damaged record, the entries read before the failure are kept.
                    while (in.available() > 0) {
                        String name = in.readUTF();
                        byte[] data = new byte[in.readShort()];
                        in.readFully(data);
                        records.put(name, data);
                    }
                }
                store.closeRecordStore();
            } catch (Exception e) {
                log("settings: " + e);
            }
        }
        return records;
    }

    /**
     * readRecord(int) and writeRecord(int, ...) copy through this, so their callers never share an
     * array with the table.
     */
    static byte[] copy(byte[] data) {
        byte[] result = new byte[data.length];
        System.arraycopy(data, 0, result, 0, data.length);
        return result;
    }

    // The bytes of the data resource /_<HEX id>, or null when there is none.
    public static byte[] loadResource(int id) {
        // Ids map to upper-case hex names: id 26 is /_1A and id 255 is /_FF.
        return loadResource("/_" + Integer.toHexString(id).toUpperCase());
    }

    public static byte[] readResource(int id) {
        // Gives the same result as loadResource(int); so does loadBytes.
        return loadResource(id);
    }

    public static byte[] loadBytes(int id) {
        return loadResource(id);
    }

    public static byte[] loadResource(String name) {
        // A missing resource gives null from getResourceAsStream, and a read error also returns
        // null.
        InputStream in = DataReader.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies 1 KB at a time until read reports no more bytes.
            for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    // A resource of big-endian 16-bit values.
    public static short[] loadShorts(int id) {
        byte[] data = loadResource(id);
        if (data == null) {
            return null;
        }
        // Each pair of bytes becomes one signed value, high byte first. 0x01, 0x2C gives 300 and
        // 0xFF, 0xFE gives -2; an odd last byte is dropped.
        short[] values = new short[data.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) ((data[2 * i] << 8) | (data[2 * i + 1] & 0xFF));
        }
        return values;
    }
}
