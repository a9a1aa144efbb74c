import java.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game's MIDlet in MicroEmulator, headless, on the Siemens device profile,
 * and presses its keys the way the emulator does.
 */
class Phone {
    static final int SOFT_LEFT = -1, SOFT_RIGHT = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;

    DataReader midlet;

    static Phone start() throws Exception {
        String jad = new File(Phone.class.getResource("/tactics.jad").toURI()).getPath();
        Headless.main(new String[] {"--usesystemclassloader", "--device", "siemens/device.xml", "DataReader",
                "--propertiesjad", jad});
        return new Phone().attach();
    }

    // Starts the MIDlet again in the same emulator, with the records kept.
    Phone restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return attach();
    }

    Phone attach() throws Exception {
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

    MainCanvas game() {
        return midlet.canvas;
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    void press(int keyCode) throws InterruptedException {
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(keyCode);
        Thread.sleep(40);
        display.keyReleased(keyCode);
        Thread.sleep(160);
    }

    void press(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    void command(Command command) throws InterruptedException {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().commandAction(command, current());
        Thread.sleep(300);
    }

    // Picks the main menu entry with this label.
    void choose(String label) throws Exception {
        final List menu = (List) current();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(label)) {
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
                return game().dirty2;
            }
        });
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
        while (game().mode != 1) {
            press(FIRE);
        }
        return this;
    }

    void waitMode(final int mode) throws Exception {
        waitFor("mode " + mode + " (in mode " + game().mode + ")", new Condition() {
            public boolean holds() {
                return game().mode == mode && game().currentState == 2;
            }
        });
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }
}
