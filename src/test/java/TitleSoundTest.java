import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Yes here; no is answered by Emu.toMainMenu in every other test. */
public class TitleSoundTest
{
    @Test
    public void yesTurnsTheSoundOnAndAKeyOpensTheMainMenu()
    {
        Emu.start();
        Emu.waitScreen(4, 40000);
        assertTrue(GameScreen.overlayOpen);
        // DOWN moves the sound question from no to yes.
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        assertFalse(GameScreen.overlayOpen);
        assertTrue(GameScreen.soundOn);
        // With the question answered, a key on the title opens the main menu.
        Emu.press(Emu.FIRE);
        Emu.waitScreen(7, 5000);
    }
}
