/*
 * Starts level 2, leaves it through pause item 25 and its question 58, then checks that main menu
 * item 55 resumes level 2 at full health.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest
{
    @Test
    public void continueResumesTheLevelLeftThroughThePauseMenu()
    {
        Emu.selectLevel(2);
        Emu.pauseAndConfirm(25, 58);
        Emu.loadToMenu();
        Emu.choose(55);
        Emu.enterLevel();
        assertEquals(2, GameScreen.saveSlot);
        assertEquals(100, GameScreen.player.health);
    }
}
