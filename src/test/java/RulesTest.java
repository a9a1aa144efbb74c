import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;

import org.junit.Test;

/**
 * The rules the jobs rest on, on the first level as the game loads it; the game is left for the
 * main menu first, so its loop does not run while a rule is tried.
 */
public class RulesTest {

    static MainCanvas level() throws Exception {
        Phone phone = Phone.start().toMenu().play();
        phone.press(-12);
        Phone.waitFor("the menu", () -> phone.current() == phone.game().menuList);
        return phone.game();
    }

    static int reach(MainCanvas game, int x, int y) {
        int index = game.encodeOffset((byte) x, (byte) y);
        // Cells outside the table give -1. Otherwise the value is the move points spent, and -1
        // also marks a cell that cannot be entered.
        return index < 0 ? -1 : game.reachCosts[index];
    }

    @Test
    public void reachTablesAndPathCosts() throws Exception {
        MainCanvas game = level();
        for (int range = 1; range <= 5; range++) {
            HashSet cells = new HashSet();
            // A diamond of radius r holds 2(r² + r) + 1 cells: 5 for r = 1, 13 for r = 2, 61 for r
            // = 5.
            for (int i = 0; i < 2 * (range * range + range) + 1; i++) {
                byte[] offset = game.decodeOffset(i, (byte) range);
                assertTrue(Math.abs(offset[0]) + Math.abs(offset[1]) <= range);
                assertTrue(cells.add(offset[0] + "," + offset[1]));
                // Each index must give a distinct offset and map back to itself.
                assertEquals(i, MainCanvas.offsetIndex(offset[0], offset[1], (byte) range));
            }
        }
        // the scout's four moves: swamp takes all that are left, but only with three or more
        PlayTest.place(game, 1, 2, 7);
        game.prepareMoves(1);
        assertEquals(4, reach(game, 2, 6));
        assertEquals(1, reach(game, 1, 7));
        assertEquals(4, reach(game, 1, 4));
        game.units[1][4] = 2;
        game.prepareMoves(1);
        assertEquals(-1, reach(game, 2, 6));
        // forest costs two; an enemy's cell cannot be entered; water blocks
        game.units[1][4] = 4;
        PlayTest.place(game, 1, 4, 6);
        PlayTest.place(game, 8, 3, 6);
        game.prepareMoves(1);
        assertEquals(2, reach(game, 4, 5));
        assertEquals(3, reach(game, 4, 4));
        assertEquals(-1, reach(game, 3, 6));
        PlayTest.place(game, 1, 10, 7);
        game.prepareMoves(1);
        assertEquals(-1, reach(game, 10, 8));
        assertEquals(1, reach(game, 11, 7));
    }

    @Test
    public void lineOfSightAndRangeDecideTheTargets() throws Exception {
        MainCanvas game = level();
        assertFalse(game.traceLine(8, 3, 10, 3, false));
        assertTrue(game.traceLine(3, 4, 3, 6, false));
        // three along one axis and two along the other: the true line passes beside the wall
        assertTrue(game.traceLine(7, 0, 10, 2, false));
        assertTrue(game.traceLine(7, 2, 9, 5, false));
        // the gunner (range 2-4): one enemy behind the wall, one in the open, one too close
        PlayTest.place(game, 0, 10, 3);
        PlayTest.place(game, 6, 8, 3);
        PlayTest.place(game, 7, 10, 5);
        PlayTest.place(game, 8, 11, 3);
        game.selectedUnit = 0;
        game.phase = 1;
        game.findTargets(false);
        // Enemy 6 is two cells off but behind the wall, and enemy 8 is one cell off, inside range
        // 2. So only 7 is a target.
        assertArrayEquals(new byte[] {-1, 7}, game.targets);
        assertEquals(1, game.targetCount);
    }

    @Test
    public void damageFollowsTerrainAndHealthAndOnlyAnArmedDefenderInRangeStrikesBack() throws Exception {
        MainCanvas game = level();
        PlayTest.place(game, 1, 4, 6);
        // Strength 10 at full health: forest at (4,5) lets 70% through, giving 7, while grass at
        // (4,7) gives 10.
        assertEquals(7, game.computeDamage((byte) 1, (byte) 4, (byte) 5));
        assertEquals(10, game.computeDamage((byte) 1, (byte) 4, (byte) 7));
        game.units[1][5] = 12;
        // At 12 of 24 health: 10 x 12/24 = 5, then 70% of that is 3.5, truncated to 3.
        assertEquals(3, game.computeDamage((byte) 1, (byte) 4, (byte) 5));
        game.units[1][5] = 24;
        // the enemy scout next to it strikes back
        PlayTest.place(game, 8, 4, 7);
        game.attackUnit((byte) 1, (byte) 8);
        assertEquals(14, game.units[8][5]);
        // The counter at 14 of 24 health: 10 x 14/24 = 5.8, truncated to 5.
        assertEquals(5, game.attackParams[7]);
        assertEquals(19, game.units[1][5]);
        // out of supplies it cannot
        game.units[8][6] = 0;
        game.attackUnit((byte) 1, (byte) 8);
        assertEquals(0, game.attackParams[7]);
        // nor can a gunner (range 2-4) at one cell, nor a defender that falls
        PlayTest.place(game, 6, 5, 6);
        game.attackUnit((byte) 1, (byte) 6);
        assertEquals(0, game.attackParams[7]);
        game.units[8][6] = 5;
        game.units[8][5] = 4;
        game.attackUnit((byte) 1, (byte) 8);
        assertTrue(game.units[8][5] <= 0);
        assertEquals(0, game.attackParams[7]);
        // the fallen defender faces the attacker: up (2), fall (4)
        assertEquals(4 + 2 * 5, game.animationQueue[1][1]);
    }

    @Test
    public void trapsGoOnFreeCellsThatAllowThemAndAnyTrapCanBeTakenBack() throws Exception {
        MainCanvas game = level();
        PlayTest.place(game, 4, 10, 7);
        game.selectedUnit = 4;
        game.markTrapCells();
        // Tile 0 marks an offered cell, so (9,7) is offered and (10,8) is not.
        assertEquals(3, game.targetCount);
        assertEquals(1, game.foregroundMap.getCell(10, 8));
        assertEquals(0, game.foregroundMap.getCell(9, 7));
        PlayTest.place(game, 2, 9, 7);
        game.markTrapCells();
        // A unit standing on (9,7) takes that cell off the list.
        assertEquals(2, game.targetCount);
        game.units[4][6] = 0;
        game.markTrapCells();
        assertEquals(0, game.targetCount);
        game.traps[0][0] = 11;
        game.traps[0][1] = 7;
        game.traps[0][3] = 2;
        game.markTrapCells();
        // With no supplies left, a trap beside the sapper is still offered so it can be taken
        // back.
        assertEquals(1, game.targetCount);
    }

    static void kill(MainCanvas game, int from, int to) {
        for (int i = from; i < to; i++) {
            game.units[i][5] = 0;
        }
    }

    @Test
    public void endOfLevelOutcomes() throws Exception {
        MainCanvas game = level();
        assertFalse(game.checkEndOfLevel());
        kill(game, 6, 9);
        // Units 6 to 8 are the enemy. With all of them down, the level ends in mode 4.
        assertTrue(game.checkEndOfLevel());
        assertEquals(4, game.mode);
        game.units[6][5] = 20;
        // the enemy's guns are empty: it gives up
        game.units[6][6] = 0;
        // Only unit 6 stands again, so its empty guns are enough for the enemy to give up.
        assertTrue(game.checkEndOfLevel());
        assertEquals(225, game.messageIds[0]);
        assertEquals(4, game.boxStyle);
        game.units[6][6] = 4;
        // only the medic left, then nobody; then nobody armed
        kill(game, 0, 5);
        assertTrue(game.checkEndOfLevel());
        assertEquals(224, game.messageIds[0]);
        assertEquals(10, game.boxStyle);
        kill(game, 5, 6);
        assertTrue(game.checkEndOfLevel());
        assertEquals(264, game.messageIds[0]);
        for (int i = 0; i < 5; i++) {
            game.units[i][5] = 10;
            game.units[i][6] = 0;
        }
        assertTrue(game.checkEndOfLevel());
        assertEquals(224, game.messageIds[0]);
    }

    @Test
    public void saveAndLoadRoundTripAndLoadingWithoutASaveReturnsToTheMenu() throws Exception {
        MainCanvas game = level();
        game.levelIndex = 3;
        PlayTest.place(game, 2, 6, 6);
        game.units[7][5] = 9;
        game.heldCoins[0] = 1;
        game.heldCoins[5] = 6;
        game.bonus = 7;
        game.traps[4][0] = 8;
        game.traps[4][1] = 2;
        game.traps[4][3] = 1;
        byte[][] units = game.units;
        // The trap rows are copied because they are changed before loading.
        byte[][] traps = new byte[30][];
        for (int i = 0; i < 30; i++) {
            traps[i] = game.traps[i].clone();
        }
        assertTrue(game.saveGame());
        game.levelIndex = 0;
        game.bonus = 0;
        game.heldCoins[5] = 0;
        game.traps[4][0] = -1;
        game.loadGame();
        assertEquals(3, game.levelIndex);
        assertEquals(7, game.bonus);
        assertEquals(1, game.heldCoins[0]);
        assertEquals(6, game.heldCoins[5]);
        for (int i = 0; i < units.length; i++) {
            assertArrayEquals(units[i], game.units[i]);
        }
        for (int i = 0; i < 30; i++) {
            assertArrayEquals(traps[i], game.traps[i]);
        }
        javax.microedition.rms.RecordStore.deleteRecordStore("TheFall");
        game.continued = true;
        // With the record store deleted, loading clears continued and sets currentState to 1.
        game.loadGame();
        assertFalse(game.continued);
        assertEquals(1, game.currentState);
    }

    @Test
    public void enemiesGoForAUnitTheyCanDefeatElseTheNearestInRangeAndSight() throws Exception {
        MainCanvas game = level();
        // enemy scout 8 (enemy index 2): the gunner at 20 health is nearest, the far guard at 5 falls
        PlayTest.place(game, 8, 10, 1);
        PlayTest.place(game, 0, 10, 3);
        game.units[2][5] = 5;
        // Unit 2 at 5 health can be defeated, so it is chosen over the nearer gunner.
        assertEquals(2, game.pickNearestTarget(2));
        assertEquals(1, game.attackCounts[2]);
        game.units[2][5] = 30;
        // At 30 health it cannot be defeated, so the nearest unit, gunner 0 two cells away, is
        // chosen.
        assertEquals(0, game.pickNearestTarget(2));
        assertEquals(0, game.attackCounts[2]);
        // enemy gunner 6 at (11,4), range 2-4: too close, behind the wall, in the open
        for (int i = 0; i < 6; i++) {
            // All own units are moved to column 0 first, out of the way of these checks.
            PlayTest.place(game, i, 0, i);
        }
        PlayTest.place(game, 3, 11, 5);
        PlayTest.place(game, 2, 8, 3);
        PlayTest.place(game, 1, 11, 6);
        // Unit 3 is too close and unit 2 is behind the wall, so unit 1, two cells away in the
        // open, is chosen.
        assertEquals(1, game.findTargetInRange(0));
        PlayTest.place(game, 0, 13, 4);
        game.units[0][5] = 3;
        // Unit 0 at 3 health can be defeated and wins over unit 1.
        assertEquals(0, game.findTargetInRange(0));
        assertEquals(1, game.attackCounts[0]);
        // enemy scout 8 (range 1) goes only for the unit next to it
        PlayTest.place(game, 8, 12, 6);
        assertEquals(1, game.findTargetInRange(2));
    }

    @Test
    public void optionsRecordHoldsOneDigitAnOptionAndDefaultsToOn() throws Exception {
        MainCanvas game = level();
        DataReader midlet = game.midlet;
        game.loadOptions();
        // With no cfg record yet, the option defaults to on.
        assertTrue(game.isOptionOn(0));
        midlet.writeRecord("cfg", "0", true);
        game.loadOptions();
        assertFalse(game.isOptionOn(0));
        // "0" turns option 0 off, and the sound with it.
        assertFalse(midlet.soundOn);
        game.storeOption(0, true);
        game.saveOptions();
        assertEquals("1", midlet.readRecord("cfg"));
    }
}
