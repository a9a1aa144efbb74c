/*
 * Plays the campaign through the Phone helper and checks the game's state. Each test starts a
 * fresh MIDlet with no records and walks from the main menu to the map. It then sets unit, coin,
 * bonus and trap fields on the MainCanvas directly, drives the game with key presses, and asserts
 * on those fields, the mode and the message box lines. menuEntry and menuTo open the in-game menu
 * and move to an entry, and saved() checks for the save store. Three tests win a level by typing a
 * fixed digit sequence, then dismiss message boxes until they reach the mode they want.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class CampaignTest {

    // Opens the in-game menu and runs its entry.
    static void menuEntry(Phone phone, int entry) throws Exception {
        // FIRE runs whichever entry menuTo stopped on.
        menuTo(phone, entry);
        phone.press(Phone.FIRE);
    }

    static void menuTo(Phone phone, int entry) throws Exception {
        phone.press(Phone.SOFT_LEFT);
        // optionIndex is read only once mode 3 is reached and the box has finished opening. Then
        // DOWN is pressed until the highlight equals entry, so entry must be one the menu can land
        // on.
        phone.waitMode(3);
        Phone.waitFor("the menu box", () -> phone.game().boxReady);
        while (phone.game().optionIndex != entry) {
            phone.press(Phone.DOWN);
        }
    }

    static boolean saved() {
        try {
            // Opening with false throws when the store is absent, so this reports whether a save
            // exists.
            RecordStore.openRecordStore("TheFall", false).closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void endTurnLetsEveryEnemyActThenGivesTheTurnBackRefreshed() throws Exception {
        Phone phone = Phone.start().toMenu().play();
        MainCanvas game = phone.game();
        // the enemy scout stands next to the player's gunner
        PlayTest.place(game, 8, 2, 9);
        // Fields 3, 4 and 9 of unit 0 are set to 32, 0 and 1 so that the refresh can be seen
        // later: the asserts expect 35, 2 and 0 when the player's turn comes back.
        game.units[0][3] = 32;
        game.units[0][4] = 0;
        game.units[0][9] = 1;
        // Only unit 6's pair is compared later. It is packed as first*100+second, so 5 and 3 give
        // 503.
        int[] before = {game.units[6][1], game.units[6][2], game.units[7][1], game.units[7][2]};
        menuEntry(phone, 1);
        assertEquals("[End turn]", game.lines.toString());
        // Right after End turn, turnSide is 1.
        assertEquals(1, game.turnSide);
        phone.dismissUntil("the player's turn", () -> game.turnSide == 0 && game.mode == 1);
        // Field 5 of at least one of units 0, 1 and 2 has dropped below 20, 24 or 30 in turn.
        assertTrue(game.units[0][5] < 20 || game.units[1][5] < 24 || game.units[2][5] < 30);
        assertNotEquals(before[0] * 100 + before[1], game.units[6][1] * 100 + game.units[6][2]);
        assertEquals(35, game.units[0][3]);
        assertEquals(2, game.units[0][4]);
        assertEquals(0, game.units[0][9]);
        // The cursor comes back to field 1 of unit 4.
        assertEquals(game.units[4][1], game.cursorPos[0]);
    }

    @Test
    public void inGameMenuBackBriefingUnitInfoAndRestart() throws Exception {
        Phone phone = Phone.start().toMenu().play();
        MainCanvas game = phone.game();
        // Entry 0 returns to the map in mode 1, and entry 2 shows the briefing text in mode 8.
        menuEntry(phone, 0);
        phone.waitMode(1);
        menuEntry(phone, 2);
        phone.waitMode(8);
        assertEquals("Mission 1: the enemy holds the hill.", phone.text());
        phone.toMap();
        // Entry 3 opens unit info in mode 13 for unit 4, and FIRE closes it.
        menuEntry(phone, 3);
        phone.waitMode(13);
        assertEquals(4, game.infoUnit);
        phone.press(Phone.FIRE);
        phone.waitMode(1);
        // the unit info entry is skipped where no own unit is under the cursor
        phone.press(Phone.RIGHT);
        menuTo(phone, 2);
        phone.press(Phone.DOWN);
        // DOWN from entry 2 lands on 4 here.
        assertEquals(4, game.optionIndex);
        // SOFT_RIGHT closes the menu without running the entry.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitMode(1);
        // restart: the level is loaded again from its start
        PlayTest.place(game, 1, 6, 6);
        game.units[1][5] = 3;
        menuEntry(phone, 4);
        assertEquals("[Mission failed.]", game.lines.toString());
        phone.confirm();
        phone.toMap();
        // After the restart, unit 1 is back at 2 and 10 with 24 in field 5, so both the move and
        // the change to field 5 are undone.
        assertEquals(2, game.units[1][1]);
        assertEquals(10, game.units[1][2]);
        assertEquals(24, game.units[1][5]);
    }

    @Test
    public void saveAndQuitThenContinueRestoresTheGame() throws Exception {
        Phone phone = Phone.start().toMenu().play();
        MainCanvas game = phone.game();
        // Each change made here — unit 3's place and field 5, unit 1's field 5, coins, bonus and
        // trap 5 — is checked again after the reload.
        PlayTest.place(game, 3, 7, 7);
        game.units[3][5] = 11;
        game.units[1][5] = 0;
        game.heldCoins[2] = 3;
        game.bonus = 4;
        game.traps[5][0] = 9;
        game.traps[5][1] = 9;
        game.traps[5][2] = 4;
        game.traps[5][3] = 1;
        menuEntry(phone, 5);
        assertEquals("[Game saved.]", game.lines.toString());
        phone.confirm();
        Phone.waitFor("the menu", () -> phone.current() == game.menuList);
        // restart keeps the record stores, so the new MIDlet's first menu entry is Continue.
        phone.restart();
        MainCanvas again = phone.toMenu().game();
        assertEquals("Continue", again.menuList.getString(0));
        phone.play();
        assertEquals(7, again.units[3][1]);
        assertEquals(11, again.units[3][5]);
        assertEquals(3, again.heldCoins[2]);
        assertEquals(4, again.bonus);
        // The trap set up before saving is found again at index 5.
        assertEquals(5, again.findTrap(9, 9, 1));
        assertEquals(game.enemyCount, again.enemyCount);
        // the enemy scout lives on, shown, beside the fallen player scout
        assertEquals(1, again.units[8][0]);
        assertTrue(again.sprites[8].isVisible());
        assertFalse(again.sprites[1].isVisible());
    }

    @Test
    public void cheatWinsThenDebriefingUpgradesAndTheNextLevelKeepsThem() throws Exception {
        Phone phone = Phone.start().toMenu().play();
        MainCanvas game = phone.game();
        // Unit 1's field 5 is zeroed before the win, so slot 1 takes no part in what follows.
        game.units[1][5] = 0;
        // Typed in play, this digit sequence ends the level as won.
        phone.press("22011978");
        phone.dismissUntil("the upgrades", () -> game.mode == 5);
        // five survivors: a coin each and five bonus points; the first live slot is 0
        assertEquals(0, game.selected);
        assertEquals(5, game.bonus);
        assertEquals(1, game.heldCoins[0]);
        assertEquals(0, game.heldCoins[1]);
        // RIGHT moves the selection from 0 to 2, passing over slot 1.
        phone.press(Phone.RIGHT);
        assertEquals(2, game.selected);
        // '1' raises field 7 of slot 2 from 9 to 10, spending its coin and one bonus point;
        // SOFT_RIGHT then undoes both.
        phone.press('1');
        assertEquals(10, game.baseStats[2][7]);
        assertEquals(0, game.heldCoins[2]);
        assertEquals(4, game.bonus);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(9, game.baseStats[2][7]);
        assertEquals(1, game.heldCoins[2]);
        assertEquals(5, game.bonus);
        // Two presses of '2' bring field 5 to 32.
        phone.press('2');
        phone.press('2');
        assertEquals(32, game.baseStats[2][5]);
        // points are left: the confirmation, back to the upgrades, then on
        phone.press(Phone.SOFT_LEFT);
        // SOFT_LEFT asks for confirmation in mode 15, and SOFT_RIGHT goes back to the upgrades in
        // mode 5. A second SOFT_LEFT pair accepts and moves on.
        phone.waitMode(15);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitMode(5);
        phone.press(Phone.SOFT_LEFT);
        phone.waitMode(15);
        phone.press(Phone.SOFT_LEFT);
        phone.toMap();
        // The next level has levelIndex 1. Unit 2 keeps 32 in field 5, and unit 1 is back with
        // field 5 above 0.
        assertEquals(1, game.levelIndex);
        assertEquals(32, game.units[2][5]);
        assertEquals(32, game.baseStats[2][5]);
        assertTrue(game.units[1][5] > 0);
    }

    @Test
    public void upgradesNeedTheirPointsAndTheTypesUpgradeMask() throws Exception {
        Phone phone = Phone.start().toMenu().play();
        MainCanvas game = phone.game();
        phone.press("22011978");
        phone.dismissUntil("the upgrades", () -> game.mode == 5);
        // With 20 bonus points, a refused upgrade cannot be down to a lack of points.
        game.bonus = 20;
        // the medic may not upgrade its moves, only strength and health
        phone.press(Phone.LEFT);
        assertEquals(5, game.selected);
        // '3' on slot 5 changes nothing: field 4 stays 4 and the bonus stays 20.
        phone.press('3');
        assertEquals(4, game.baseStats[5][4]);
        assertEquals(20, game.bonus);
        phone.press('1');
        assertEquals(1, game.baseStats[5][7]);
        // moves cost seven: the slot's coin first, then six from the bonus
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        assertEquals(3, game.selected);
        phone.press('3');
        assertEquals(6, game.baseStats[3][4]);
        assertEquals(0, game.heldCoins[3]);
        assertEquals(13, game.bonus);
        game.bonus = 1;
        // With the coin spent and 1 bonus point, '1' is refused: field 7 stays 8 and the bonus
        // stays 1.
        phone.press('1');
        assertEquals(8, game.baseStats[3][7]);
        assertEquals(1, game.bonus);
    }

    @Test
    public void lossShowsItsMessageAndReturnsToTheMainMenu() throws Exception {
        Phone phone = Phone.start().toMenu().play();
        MainCanvas game = phone.game();
        // Field 5 of all six player units is set to 0, so ending the turn loses the mission.
        for (int i = 0; i < 6; i++) {
            game.units[i][5] = 0;
        }
        menuEntry(phone, 1);
        phone.waitMode(8);
        assertEquals("[Mission failed.]", game.lines.toString());
        phone.confirm();
        Phone.waitFor("the menu", () -> phone.current() == game.menuList);
        // The menu then starts with New game, so no game is left to resume.
        assertEquals("New game", game.menuList.getString(0));
    }

    @Test
    public void afterTheLastLevelTheCreditsLeadToTheMenuAndTheSaveIsGone() throws Exception {
        Phone phone = Phone.start().toMenu().play();
        MainCanvas game = phone.game();
        // A save is made first, so the test can see that finishing the campaign deletes it.
        menuEntry(phone, 5);
        phone.confirm();
        Phone.waitFor("the menu", () -> phone.current() == game.menuList);
        assertTrue(saved());
        phone.play();
        // levelIndex 9 makes this win the last one, which leads to the credits in mode 12.
        game.levelIndex = 9;
        phone.press("22011978");
        phone.dismissUntil("the credits", () -> game.mode == 12);
        assertFalse(saved());
        phone.press(Phone.FIRE);
        Phone.waitFor("the menu", () -> phone.current() == game.menuList);
        assertEquals("New game", game.menuList.getString(0));
    }
}
