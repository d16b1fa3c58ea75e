/*
 * Opens Help (34) on screen 14. RIGHT moves from page 0 to 1, and two LEFTs wrap through 0 to 5.
 * The right soft key returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest
{
    @Test
    public void leftAndRightTurnTheSixPagesAndBackReturns()
    {
        Emu.start();
        Emu.toMainMenu();
        Emu.choose(34);
        Emu.waitScreen(14, 5000);
        Emu.press(Emu.RIGHT);
        assertEquals(1, GameScreen.itemIndex);
        Emu.press(Emu.LEFT);
        Emu.press(Emu.LEFT);
        assertEquals(5, GameScreen.itemIndex);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitScreen(7, 5000);
    }
}
