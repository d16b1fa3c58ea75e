/*
 * Crosses level 8 on normal and follows the ending with the left soft key: from the results (25)
 * through screens 26, 20, 27 and 28.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest
{
    @Test
    public void winningTheLastLevelOnNormalShowsTheEndingTheCreditsAndThePromo()
    {
        Emu.selectLevel(8);
        Emu.crossPlainLevel();
        Emu.waitScreen(25, 15000);
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitScreen(26, 5000);
        // By screen 26, byte 7 of the stored record is 1, which is normal, the difficulty just
        // finished.
        assertEquals("the highest difficulty finished is saved", 1, Emu.savedRecord()[7]);
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitScreen(20, 5000);
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitScreen(27, 5000);
        Emu.press(Emu.SOFT_LEFT);
        Emu.waitScreen(28, 5000);
    }
}
