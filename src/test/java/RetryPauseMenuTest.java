/*
 * After a death and a retry in level 0, opens the pause menu. Checks that the selected row's
 * colour 0x3C5C7C is at (100, 36) in the screen buffer.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RetryPauseMenuTest
{
    @Test
    public void afterARetryThePauseMenuDrawsItsList()
    {
        Emu.play();
        Emu.waitQuestion(59, 40000);
        Emu.press(Emu.FIRE);
        Emu.enterLevel();
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitScreen(11, 5000);
        assertEquals("the selected row is drawn", 0x3C5C7C, Emu.pixel(100, 36));
    }
}
