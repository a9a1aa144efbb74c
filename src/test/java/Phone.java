import java.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game's MIDlet in MicroEmulator, headless, on the Siemens device profile,
 * and presses its keys the way the emulator does.
 */
class Phone {
    /**
     * Key codes of the emulated device profile; soft and arrow keys are negative there.
     */
    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;

    DataReader midlet;

    static Phone last;

    // Starts the game with no records; one emulator serves all the tests of a class.
    static Phone start() throws Exception {
        // The emulator starts once per run. Later starts end the MIDlet and delete every record
        // store, so each test begins with no save and default options.
        if (last == null) {
            String jad = new File(Phone.class.getResource("/tactics.jad").toURI()).getPath();
            Headless.main(new String[] {"--usesystemclassloader", "--device", "siemens/device.xml", "DataReader",
                    "--propertiesjad", jad});
            last = new Phone().attach();
            return last;
        }
        // Ended before the stores are deleted, since destroyApp writes the options again.
        last.midlet.destroyApp(true);
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores gives null when there are none.
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
        Phone p = last.restart();
        return p;
    }

    // Starts the MIDlet again in the same emulator, with the records kept.
    Phone restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return attach();
    }

    Phone attach() throws Exception {
        // A start counts only for a MIDlet other than the previous one and with its canvas built,
        // so a stale instance is not picked up.
        final DataReader old = midlet;
        waitFor("the MIDlet to start", new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() instanceof DataReader && MIDletBridge.getCurrentMIDlet() != old
                        && ((DataReader) MIDletBridge.getCurrentMIDlet()).canvas != null;
            }
        });
        midlet = (DataReader) MIDletBridge.getCurrentMIDlet();
        return this;
    }

    void pause() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    void resume() throws Exception {
        MIDletBridge.getMIDletAccess(midlet).startApp();
        // Gives startApp time to change the display.
        Thread.sleep(300);
    }

    MainCanvas game() {
        return midlet.canvas;
    }

    // The text of the message box, its lines joined.
    String text() {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < game().lines.size(); i++) {
            text.append(i > 0 ? " " : "").append(game().lines.elementAt(i));
        }
        return text.toString();
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    void press(int keyCode) throws Exception {
        // 40 ms down and 160 ms after release, enough for the game loop to see the key.
        hold(keyCode, 40);
        Thread.sleep(160);
    }

    // Holds a key down for ms; in play, each change waits for a tick of the game loop to see it.
    void hold(int keyCode, long ms) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        // Waits up to 1 s for the game loop to take the key state. Without a game thread it
        // returns at once.
        tick();
        Thread.sleep(ms);
        display.keyReleased(keyCode);
        tick();
    }

    void tick() throws Exception {
        final MainCanvas game = game();
        long end = System.currentTimeMillis() + 1000;
        while (game.gameThread != null && (game.keyPressedState != 0 || game.releasedKeys != 0)
                && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
    }

    void press(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            // A char is passed as its key code, so '5' is 53, the MIDP code for key 5.
            press(keys.charAt(i));
        }
    }

    void command(Command command) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command, current());
        Thread.sleep(300);
    }

    // Picks the main menu entry with this label.
    void choose(String label) throws Exception {
        final List menu = (List) current();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(label)) {
                // The entry is selected first, because SELECT_COMMAND acts on the selected entry.
                menu.setSelectedIndex(i, true);
                command(List.SELECT_COMMAND);
                return;
            }
        }
        throw new AssertionError("no entry " + label);
    }

    // From the splash to the main menu.
    Phone toMenu() throws Exception {
        waitFor("loading", new Condition() {
            public boolean holds() {
                return game().loaded;
            }
        });
        // Key 5 leaves the splash once loading has finished.
        press('5');
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return current() == game().menuList;
            }
        });
        return this;
    }

    // From the main menu's first entry through the loading and the briefing to the map.
    Phone play() throws Exception {
        choose(((List) current()).getString(0));
        return toMap();
    }

    // Through the briefing to the map.
    Phone toMap() throws Exception {
        waitMode(8);
        // Each FIRE moves the briefing on until the map (mode 1) shows.
        while (game().mode != 1) {
            press(FIRE);
        }
        return this;
    }

    void waitMode(final int mode) throws Exception {
        waitFor("mode " + mode + " (in mode " + game().mode + ", state " + game().currentState + ")", new Condition() {
            public boolean holds() {
                // The mode alone is not enough; state 2 must hold as well.
                return game().mode == mode && game().currentState == 2;
            }
        });
    }

    // Closes the message box with fire once it has opened.
    void confirm() throws Exception {
        waitFor("the message box", new Condition() {
            public boolean holds() {
                return game().mode == 8 && game().boxReady;
            }
        });
        press(FIRE);
    }

    // Waits, dismissing the message boxes on the way.
    void dismissUntil(String what, Condition condition) throws Exception {
        // Longer than waitFor's 20 s, since whole enemy turns may pass.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (in mode " + game().mode + ")");
            }
            if (game().mode == 8 && game().boxReady) {
                press(FIRE);
            }
            Thread.sleep(20);
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 20 ms and fails after 20 s, naming what it waited for.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
