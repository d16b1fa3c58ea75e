/*
 * Wins level 1 and checks that the last scoreTable row scores above 0 on the results screen (25).
 * Back (right soft key) must lead to the main menu with saveSlot 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WinMenuTest
{
    @Test
    public void backOnTheResultsOfLevel1GoesToTheMainMenu()
    {
        Emu.selectLevel(1);
        Emu.crossPlainLevel();
        Emu.waitScreen(25, 15000);
        int[][] scores = (int[][]) Emu.field("scoreTable");
        assertTrue("the results score the level", scores[scores.length - 1][1] > 0);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.loadToMenu();
        assertEquals(2, GameScreen.saveSlot);
    }
}
