/*
 * Plays the first level through the emulated phone: each test starts the phone, opens the menu,
 * starts play, then presses keys and checks the public state of MainCanvas (cursor, mode, phase,
 * unit rows and the foreground map). The place and open helpers edit unit coordinates directly and
 * open a unit's action menu. Each action is followed by a wait for mode 1 before the next open, so
 * the game loop and the checks never overlap. SOFT_RIGHT closes a menu without acting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.game.TiledLayer;

import org.junit.Test;

public class PlayTest {

    /**
     * Writes columns 1 and 2 of the unit's row, which every check here reads as x and y; the byte
     * cast means coordinates must stay within -128..127.
     */
    static void place(MainCanvas game, int unit, int x, int y) {
        game.units[unit][1] = (byte) x;
        game.units[unit][2] = (byte) y;
    }

    static String menu(MainCanvas game) {
        // The result is compared with bracketed, comma-separated entry lists such as "[Move,
        // Trap]", so entry order matters.
        return game.lines.toString();
    }

    // Puts the cursor on the unit and opens its action menu with fire.
    static void open(Phone phone, int unit) throws Exception {
        MainCanvas game = phone.game();
        game.setCursor(game.units[unit][1], game.units[unit][2]);
        phone.press(Phone.FIRE);
        // Mode 1 is accepted as well, because a unit with a single possible action skips the menu
        // (see the out-of-supplies case). Mode 2 only counts once boxReady is set, so the menu is
        // filled before menu() reads it.
        Phone.waitFor("the action menu", () -> game.mode == 1 || game.mode == 2 && game.boxReady);
    }

    @Test
    public void cursorMovesByOneAndFiveCellsRepeatsWhenHeldAndStaysOnTheMap() throws Exception {
        Phone phone = Phone.start().toMenu().play();
        MainCanvas game = phone.game();
        // Play opens with the cursor on (2,8). cursorInfo[2] holds the index of the unit under it
        // (4 here) and becomes -1 once the cursor moves off.
        assertEquals(2, game.cursorPos[0]);
        assertEquals(8, game.cursorPos[1]);
        assertEquals(4, game.cursorInfo[2]);
        phone.press(Phone.RIGHT);
        assertEquals(3, game.cursorPos[0]);
        assertEquals(-1, game.cursorInfo[2]);
        // '6' and '2' jump five cells: x goes 3, 8, 13, and at 13 the view scrolls to origin 4. y
        // goes 8 to 3, and the next jump would reach -2, so it stops at 0.
        phone.press('6');
        assertEquals(8, game.cursorPos[0]);
        phone.press('6');
        assertEquals(13, game.cursorPos[0]);
        assertEquals(4, game.viewOrigin[0]);
        phone.press('2');
        assertEquals(3, game.cursorPos[1]);
        phone.press('2');
        assertEquals(0, game.cursorPos[1]);
        assertEquals(0, game.viewOrigin[1]);
        // forest at (5,5): damage taken 70%, shown as defence 3
        game.setCursor((byte) 5, (byte) 4);
        phone.press(Phone.DOWN);
        assertEquals(3, game.cursorInfo[1]);
        phone.press(Phone.LEFT);
        // A single press moves x from 5 to 4, so only the repeat while the key is held can bring
        // it to 1 or less.
        phone.hold(Phone.LEFT, 700);
        assertTrue(game.cursorPos[0] <= 1);
    }

    @Test
    public void unitCyclingMinimapAndRangeView() throws Exception {
        Phone phone = Phone.start().toMenu().play();
        MainCanvas game = phone.game();
        // '3' steps to the next unit: from the starting unit 4 it goes to 5, then wraps to 0. '1'
        // steps back to 5.
        phone.press('3');
        assertEquals(game.units[5][1], game.cursorPos[0]);
        assertEquals(game.units[5][2], game.cursorPos[1]);
        phone.press('3');
        assertEquals(game.units[0][1], game.cursorPos[0]);
        phone.press('1');
        assertEquals(game.units[5][1], game.cursorPos[0]);
        // With column 3 set to 32, unit 0 is skipped, so '3' goes from 5 straight to 1.
        game.units[0][3] = 32;
        phone.press('3');
        assertEquals(game.units[1][1], game.cursorPos[0]);
        phone.press('#');
        assertTrue(game.showMinimap);
        phone.press('#');
        assertFalse(game.showMinimap);
        // gunner (range 2-4): cells two away are marked, the cell next to it is not
        game.setCursor(game.units[0][1], game.units[0][2]);
        phone.press('*');
        assertTrue(game.rangeShown);
        TiledLayer range = game.foregroundMap;
        // While range is shown, foreground cells of 2 or more mark attack range. Turning it off
        // resets them to 0.
        assertTrue(range.getCell(game.units[0][1] + 2, game.units[0][2]) >= 2);
        assertTrue(range.getCell(game.units[0][1] + 1, game.units[0][2]) < 2);
        phone.press('*');
        assertFalse(game.rangeShown);
        assertEquals(0, range.getCell(game.units[0][1] + 2, game.units[0][2]));
    }

    @Test
    public void actionMenuOffersOnlyTheActionsTheUnitCanTakeAndBackCancels() throws Exception {
        Phone phone = Phone.start().toMenu().play();
        MainCanvas game = phone.game();
        open(phone, 4);
        // The sapper gets a real menu (mode 2). Cancelling returns to mode 1 with no unit selected
        // and phase 5.
        assertEquals(2, game.mode);
        assertEquals("[Move, Trap]", menu(game));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitMode(1);
        assertEquals(-1, game.selectedUnit);
        assertEquals(5, game.phase);
        // medic next to a hurt and an emptied unit; gunner with an enemy three cells away
        game.units[2][5] = 10;
        game.units[2][6] = 0;
        place(game, 5, 4, 9);
        place(game, 6, 1, 6);
        open(phone, 5);
        // Heal is offered because unit 2 has 10 health, and Resupply because its supplies are 0.
        // Attack appears for the gunner only because enemy 6 sits three cells away, inside its
        // range of 2 to 4.
        assertEquals("[Move, Heal, Resupply]", menu(game));
        phone.press(Phone.SOFT_RIGHT);
        open(phone, 0);
        assertEquals("[Move, Attack]", menu(game));
        // out of supplies (as a new turn leaves it): no attack, and a single action needs no menu
        phone.press(Phone.SOFT_RIGHT);
        game.units[0][6] = 0;
        game.units[0][3] -= 2;
        open(phone, 0);
        // With only Move left, the menu is skipped: the game goes straight to mode 1, phase 0,
        // with unit 0 selected.
        assertEquals(1, game.mode);
        assertEquals(0, game.phase);
        assertEquals(0, game.selectedUnit);
    }

    @Test
    public void moveShowsTheReachableCellsAndWalksThePathSpendingMovePoints() throws Exception {
        Phone phone = Phone.start().toMenu().play();
        MainCanvas game = phone.game();
        // the scout (4 moves) from (4,6): forest row above costs 2
        place(game, 1, 4, 6);
        open(phone, 1);
        assertEquals(0, game.phase);
        TiledLayer reach = game.foregroundMap;
        // In the move phase a foreground cell is 0 if the unit can reach it and 1 if not. (4,4)
        // costs 2 for the forest plus 1, so 3 of the 4 moves. (8,6) costs 4 and (9,6) would cost
        // 5.
        assertEquals(0, reach.getCell(4, 4));
        assertEquals(0, reach.getCell(8, 6));
        assertEquals(1, reach.getCell(9, 6));
        assertEquals(1, reach.getCell(4, 2));
        phone.press(Phone.UP);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        Phone.waitFor("the walk", () -> game.units[1][2] == 4 && game.mode != 6);
        assertEquals(4, game.units[1][1]);
        // Two steps up spend 2 for the forest and 1 for the next cell, so 4 - 3 leaves 1 move
        // point.
        assertEquals(1, game.units[1][4]);
    }

    @Test
    public void attackDamagesByHealthAndTerrainAndTheDefenderStrikesBack() throws Exception {
        Phone phone = Phone.start().toMenu().play();
        MainCanvas game = phone.game();
        // scout (strength 10, 24 health) against the enemy scout next to it on grass
        place(game, 1, 5, 9);
        place(game, 8, 6, 9);
        open(phone, 1);
        // DOWN selects Attack, the second entry. Phase 1 then puts the cursor on the only target,
        // at (6,9).
        assertEquals("[Move, Attack]", menu(game));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(1, game.phase);
        assertEquals(6, game.cursorPos[0]);
        phone.press(Phone.FIRE);
        assertEquals(10, game.attackParams[0]);
        // The first hit takes the full strength of 10, leaving the enemy 24 - 10 = 14. At 14
        // health it strikes back for 5, bringing the scout to 19. Each side is then left with 5
        // supplies.
        assertEquals(14, game.units[8][5]);
        assertEquals(5, game.attackParams[7]);
        assertEquals(19, game.units[1][5]);
        assertEquals(5, game.units[1][6]);
        assertEquals(5, game.units[8][6]);
        Phone.waitFor("the fight", () -> game.mode == 1);
        // the enemy gunner (range 2-4) cannot strike back at a neighbour; a second hit kills
        place(game, 6, 5, 8);
        game.units[6][5] = 5;
        // Setting column 3 to 35 lets the scout act again this turn.
        game.units[1][3] = 35;
        open(phone, 1);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        game.setCursor((byte) 5, (byte) 8);
        phone.press(Phone.FIRE);
        // The gunner cannot reach a neighbour and falls anyway, so attackParams[7] stays 0.
        assertEquals(0, game.attackParams[7]);
        assertTrue(game.units[6][5] <= 0);
        Phone.waitFor("the fight", () -> game.mode == 1);
        CampaignTest.menuEntry(phone, 1);
        // The in-game menu entry used here hands play to the enemy. The fallen gunner's sprite
        // must then be hidden.
        phone.dismissUntil("the enemy's turn", () -> game.turnSide == 1);
        assertFalse(game.sprites[6].isVisible());
    }


    @Test
    public void medicHealsAndResuppliesOwnUnitsWithinTheirLimits() throws Exception {
        Phone phone = Phone.start().toMenu().play();
        MainCanvas game = phone.game();
        game.units[2][5] = 10;
        game.units[2][6] = 1;
        place(game, 5, 4, 9);
        open(phone, 5);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(2, game.phase);
        phone.press(Phone.FIRE);
        // The heal adds 10, taking unit 2 from 10 to 20 health.
        assertEquals(20, game.units[2][5]);
        // healing uses up resupplying too: the medic may only move on
        assertEquals(33, game.units[5][3]);
        Phone.waitFor("the heal", () -> game.mode == 1);
        // next turn: resupply fills the supplies; 35% of 30 is 10, so a heal stops at the maximum
        game.units[5][3] = 45;
        game.units[2][5] = 25;
        game.setCursor((byte) 4, (byte) 9);
        phone.press(Phone.SOFT_RIGHT);
        open(phone, 5);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(3, game.phase);
        phone.press(Phone.FIRE);
        // Resupply refills the supplies to 5.
        assertEquals(5, game.units[2][6]);
        Phone.waitFor("the resupply", () -> game.mode == 1);
        game.units[5][3] = 45;
        phone.press(Phone.SOFT_RIGHT);
        open(phone, 5);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        // 35% of 30 rounds down to 10, so 25 + 10 = 35, which is cut back to the maximum of 30.
        assertEquals(30, game.units[2][5]);
        Phone.waitFor("the heal", () -> game.mode == 1);
        // both full: the medic has nothing to do
        game.units[5][3] = 45;
        phone.press(Phone.SOFT_RIGHT);
        open(phone, 5);
        assertEquals(1, game.mode);
        assertEquals(0, game.phase);
    }

    @Test
    public void trapIsPlacedAndRemovedAndHurtsTheUnitThatStepsOnIt() throws Exception {
        Phone phone = Phone.start().toMenu().play();
        MainCanvas game = phone.game();
        open(phone, 4);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(4, game.phase);
        // (2,7) is grass above the sapper; its own cell is not offered
        game.setCursor((byte) 2, (byte) 7);
        phone.press(Phone.FIRE);
        // Column 2 of the trap row records the placing unit (4). The sapper's supplies drop to 2.
        assertEquals(game.traps[game.findTrap(2, 7, 1)][2], 4);
        assertEquals(2, game.units[4][6]);
        Phone.waitFor("the placing", () -> game.mode == 1);
        // a new turn lets it act again: it takes the trap back
        game.units[4][3] = 51;
        game.units[4][10] = 0;
        open(phone, 4);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        game.setCursor((byte) 2, (byte) 7);
        phone.press(Phone.FIRE);
        assertEquals(-1, game.findTrap(2, 7, -1));
        // Taking the trap back leaves the supplies at 2; nothing is returned.
        assertEquals(2, game.units[4][6]);
        Phone.waitFor("the removal", () -> game.mode == 1);
        // the scout walks over the enemy trap at (5,7): hurt by the sapper's strength, explosion shown
        place(game, 1, 5, 9);
        phone.press(Phone.SOFT_RIGHT);
        open(phone, 1);
        game.setCursor((byte) 5, (byte) 6);
        phone.press(Phone.FIRE);
        Phone.waitFor("the walk", () -> game.mode != 6);
        // The walk toward (5,6) stops on the trap at (5,7). The trap is used up and health drops
        // from 24 to 18.
        assertEquals(7, game.units[1][2]);
        assertEquals(18, game.units[1][5]);
        assertEquals(-1, game.findTrap(5, 7, -1));
        assertTrue(game.explosionSprite.isVisible());
    }

    @Test
    public void sapperRevealsTrapsInReachAndDoneMedicsComeBackWhenNeeded() throws Exception {
        Phone phone = Phone.start().toMenu().play();
        MainCanvas game = phone.game();
        int trap = game.findTrap(5, 7, -1);
        // Column 3 of the enemy trap is 2 at first. It becomes 3 after a turn in which the sapper
        // stands at (4,8), next to the trap.
        assertEquals(2, game.traps[trap][3]);
        place(game, 4, 4, 8);
        CampaignTest.menuEntry(phone, 1);
        phone.dismissUntil("the player's turn", () -> game.turnSide == 0 && game.mode == 1);
        assertEquals(3, game.traps[trap][3]);
        // a medic that has nothing to do is marked done; a wounded neighbour brings it back
        place(game, 5, 8, 11);
        game.units[5][3] = 44;
        game.units[5][4] = 0;
        open(phone, 5);
        assertEquals(5, game.phase);
        // A medic with nothing to do gets phase 5 and column 9 set to 1.
        assertEquals(1, game.units[5][9]);
        place(game, 1, 8, 10);
        game.units[1][5] = 5;
        place(game, 3, 13, 11);
        open(phone, 3);
        game.setCursor((byte) 12, (byte) 11);
        phone.press(Phone.FIRE);
        Phone.waitFor("the walk", () -> game.mode != 6);
        // Once another unit ends its walk, a wounded scout next to the medic clears its column 9
        // back to 0.
        assertEquals(0, game.units[5][9]);
    }
}
