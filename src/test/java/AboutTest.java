/*
 * Starts the emulator, goes to the main menu and picks choice 36, then checks that the text
 * contains "1.0.0" and that DOWN and UP move progressSpeed between -1 and -2. Finally it presses
 * SOFT_RIGHT and calls waitScreen with 7.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest
{
    @Test
    public void creditsShowTheVersionScrollAndGoBack()
    {
        Emu.start();
        Emu.toMainMenu();
        Emu.choose(36);
        Emu.waitScreen(20, 5000);
        assertTrue(GameScreen.currentText, GameScreen.currentText.indexOf("1.0.0") > 0);
        assertEquals(-1, GameScreen.progressSpeed);
        Emu.press(Emu.DOWN);
        assertEquals(-2, GameScreen.progressSpeed);
        Emu.press(Emu.UP);
        assertEquals(-1, GameScreen.progressSpeed);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitScreen(7, 5000);
    }
}
