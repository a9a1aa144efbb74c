/*
 * Drives the main menu, its forms and the MIDlet lifecycle through the Phone helper. Each test
 * starts from a fresh MIDlet with no records. It then checks which Displayable is current, the
 * menu entries, the option flags and the stored records after key presses, commands, pauses and
 * restarts. entries() joins a List's labels so a whole menu can be compared in one assert.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    static String entries(List list) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            // A list holding "Resume" and "Exit" gives "Resume,Exit".
            all.append(i > 0 ? "," : "").append(list.getString(i));
        }
        return all.toString();
    }

    @Test
    public void menuEntriesFollowTheSaveAndTheGameInMemory() throws Exception {
        Phone phone = Phone.start().toMenu();
        // With no save and no game in memory, the menu has five entries.
        assertEquals("New game,Help,Options,About,Exit", entries(phone.game().menuList));
        phone.play();
        // Key code -12 leaves play for the main menu.
        phone.press(-12);
        Phone.waitFor("the menu", () -> phone.current() == phone.game().menuList);
        // A game in memory puts Resume first.
        assertEquals("Resume,New game,Help,Options,About,Exit", entries(phone.game().menuList));
        // save and quit from the in-game menu, then the first entry continues the save
        phone.choose("Resume");
        phone.waitMode(1);
        CampaignTest.menuEntry(phone, 5);
        assertEquals("Game saved.", phone.game().lines.elementAt(0));
        phone.confirm();
        Phone.waitFor("the menu", () -> phone.current() == phone.game().menuList);
        // After save and quit, Continue takes the first place instead.
        assertEquals("Continue,New game,Help,Options,About,Exit", entries(phone.game().menuList));
    }

    @Test
    public void leavingPlayWithTheEndKeyAndResumingKeepsTheGame() throws Exception {
        Phone phone = Phone.start().toMenu().play();
        MainCanvas game = phone.game();
        phone.press(Phone.RIGHT);
        phone.press(Phone.UP);
        // The array reference and the cursor are kept, to show that Resume goes on with the same
        // game rather than a reloaded one.
        byte[][] units = game.units;
        int x = game.cursorPos[0], y = game.cursorPos[1];
        phone.press(-12);
        Phone.waitFor("the menu", () -> phone.current() == game.menuList);
        // Leaving play clears gameThread.
        assertFalse(game.gameThread != null);
        phone.choose("Resume");
        phone.waitMode(1);
        assertSame(game, phone.current());
        assertSame(units, game.units);
        assertEquals(x, game.cursorPos[0]);
        assertEquals(y, game.cursorPos[1]);
        phone.press(Phone.LEFT);
        // After resuming, the game still reacts to keys: LEFT moves the cursor one cell.
        assertEquals(x - 1, game.cursorPos[0]);
    }

    @Test
    public void newGameFromTheNewGameFormReplacesTheGameInMemory() throws Exception {
        Phone phone = Phone.start().toMenu().play();
        MainCanvas game = phone.game();
        // A new game puts 20 back here, so this 3 tells the old game from the new.
        game.units[0][5] = 3;
        phone.press(-12);
        Phone.waitFor("the menu", () -> phone.current() == game.menuList);
        phone.choose("New game");
        // With a game in memory, New game first shows a form: closeCommand backs out and
        // confirmCommand starts afresh.
        assertSame(game.newGameForm, phone.current());
        phone.command(game.closeCommand);
        Phone.waitFor("the menu", () -> phone.current() == game.menuList);
        phone.choose("New game");
        phone.command(game.confirmCommand);
        phone.toMap();
        assertEquals(20, game.units[0][5]);
    }

    @Test
    public void helpAndAboutFormsCloseBackToTheMenu() throws Exception {
        Phone phone = Phone.start().toMenu();
        MainCanvas game = phone.game();
        phone.choose("Help");
        Phone.waitFor("help", () -> phone.current() == game.helpForm);
        assertTrue(((StringItem) game.helpForm.get(0)).getText().startsWith("Move the cursor"));
        phone.command(game.okCommand);
        Phone.waitFor("the menu", () -> phone.current() == game.menuList);
        phone.choose("About");
        Phone.waitFor("about", () -> phone.current() == game.aboutForm);
        assertTrue(((StringItem) ((Form) phone.current()).get(0)).getText().startsWith("Tactics, version 1.0.0"));
        phone.command(game.okCommand);
        Phone.waitFor("the menu", () -> phone.current() == game.menuList);
    }

    @Test
    public void soundOptionTogglesAndIsKeptForTheNextStart() throws Exception {
        Phone phone = Phone.start().toMenu();
        MainCanvas game = phone.game();
        assertTrue(phone.midlet.soundOn);
        phone.choose("Options");
        Phone.waitFor("options", () -> phone.current() == game.optionsList);
        assertEquals("Sound", game.optionsList.getString(0));
        // The on state shows images[6] and the off state shows images[5].
        assertSame(game.images[6], game.optionsList.getImage(0));
        phone.command(List.SELECT_COMMAND);
        assertFalse(phone.midlet.soundOn);
        assertSame(game.images[5], game.optionsList.getImage(0));
        phone.command(game.okCommand);
        Phone.waitFor("the menu", () -> phone.current() == game.menuList);
        phone.choose("Exit");
        // Exit saves the options. The cfg record holds "0" with sound off, as here, and "1" with
        // sound on; the next start reads it back.
        assertEquals("0", phone.midlet.readRecord("cfg"));
        phone.restart();
        assertNotSame(game, phone.game());
        assertFalse(phone.midlet.soundOn);
        assertFalse(phone.game().isOptionOn(0));
    }

    @Test
    public void menuBackCommandReturnsToTheGameInPlayOrExitsAndExitEndsTheMidlet() throws Exception {
        Phone phone = Phone.start().toMenu().play();
        MainCanvas game = phone.game();
        phone.press(-12);
        Phone.waitFor("the menu", () -> phone.current() == game.menuList);
        // With a game in memory, backCommand returns to play in mode 1.
        phone.command(game.backCommand);
        phone.waitMode(1);
        phone.press(-12);
        Phone.waitFor("the menu", () -> phone.current() == game.menuList);
        phone.choose("Exit");
        Phone.waitFor("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
        // Exit also stops the game thread and writes cfg as "1", since sound was left on.
        assertEquals(null, game.gameThread);
        assertEquals("1", phone.midlet.readRecord("cfg"));
        // with no game in memory the back command exits
        phone.restart().toMenu();
        DataReader second = phone.midlet;
        phone.command(phone.game().backCommand);
        Phone.waitFor("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != second);
    }

    @Test
    public void pausingTheMidletInPlayFallsBackToTheMenuAndResumes() throws Exception {
        Phone phone = Phone.start().toMenu().play();
        MainCanvas game = phone.game();
        // pauseApp in play brings back the main menu, and startApp afterwards stays on it with
        // Resume first.
        phone.pause();
        Phone.waitFor("the menu", () -> phone.current() == game.menuList);
        phone.resume();
        assertSame(game.menuList, phone.current());
        assertEquals("Resume", game.menuList.getString(0));
        phone.choose("Resume");
        phone.waitMode(1);
        // another screen over the game (a call), then the game again: back to the menu
        javax.microedition.lcdui.Display.getDisplay(phone.midlet).setCurrent(new Form("Call"));
        // Another screen over the canvas stops the game thread, and showing the canvas again opens
        // the menu, not play.
        Phone.waitFor("the game to stop", () -> game.gameThread == null);
        javax.microedition.lcdui.Display.getDisplay(phone.midlet).setCurrent(game);
        Phone.waitFor("the menu", () -> phone.current() == game.menuList);
        phone.choose("Resume");
        phone.waitMode(1);
    }
}
