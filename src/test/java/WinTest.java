/*
 * Wins level 0 and checks that the camera moved over 150 pixels right and the results show a time
 * in scoreTable[3][0]. Level 1 must be unlocked (2) in memory and in the stored record, and the
 * left soft key starts it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WinTest
{
    @Test
    public void reachingTheExitEndsLevel0WithResultsAndUnlocksAndSavesLevel1ThenOkPlaysIt()
    {
        Emu.play();
        Emu.walk(Emu.DOWN, 246);
        // The view is sampled after the walk down, so the check below measures the run to the
        // exit.
        int view = Sprite.viewX(1);
        Emu.toExit();
        assertTrue("the camera follows to the right", Sprite.viewX(1) > view + 150);
        Emu.closeBox();
        Emu.waitScreen(25, 15000);
        assertTrue("the results show the time the level took", ((int[][]) Emu.field("scoreTable"))[3][0] > 0);
        assertEquals("level 1 unlocked", 2, GameScreen.saveData[8]);
        assertEquals("and saved", 2, Emu.savedRecord()[8]);
        Emu.press(Emu.SOFT_LEFT);
        Emu.enterLevel();
        assertEquals(1, GameScreen.saveSlot);
    }
}
