/*
 * Starts a new game from the main menu. Level 0 must open on its briefing text in mode 8; after
 * the map loads, it must hold six player units, some enemies, and the cursor on unit 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void newGameLoadsTheFirstLevelToItsBriefingAndThenTheMap() throws Exception {
        Phone phone = Phone.start().toMenu();
        MainCanvas game = phone.game();
        assertEquals("New game", game.menuList.getString(0));
        phone.choose("New game");
        phone.waitMode(8);
        assertEquals(0, game.levelIndex);
        assertEquals("Mission 1: the enemy holds the hill.", phone.text());
        phone.toMap();
        assertEquals(6, game.playerCount);
        assertTrue(game.enemyCount > 0);
        assertEquals(game.units[4][1], game.cursorPos[0]);
    }
}
