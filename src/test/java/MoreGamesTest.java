/*
 * Opens More games (29) and checks screen 28 with the Device state at 0, as set by Device.enter.
 * The right soft key returns to the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MoreGamesTest
{
    @Test
    public void moreGamesOpensThePortalAndBackReturns()
    {
        Emu.start();
        Emu.toMainMenu();
        Emu.choose(29);
        Emu.waitScreen(28, 5000);
        assertEquals(0, Device.getState());
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitScreen(7, 5000);
    }
}
