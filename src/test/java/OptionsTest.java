/*
 * Starts a level so that progress exists, then returns to the menu. In Options (33) it turns sound
 * on through 10 and 15, and sets easy through 41 and 42. Erasing progress (48) then lands on the
 * title with normal difficulty and saveSlot -1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest
{
    @Test
    public void soundDifficultyAndEraseProgress()
    {
        Emu.play(); // a started level is progress, so erase is offered
        Emu.pauseAndConfirm(25, 58);
        Emu.loadToMenu();
        Emu.choose(33);
        Emu.waitScreen(9, 5000);
        Emu.choose(10);
        Emu.waitScreen(10, 5000);
        Emu.choose(15);
        Emu.waitScreen(9, 5000);
        assertTrue(GameScreen.soundOn);
        Emu.choose(41);
        Emu.waitScreen(15, 5000);
        Emu.choose(42);
        assertEquals(0, GameScreen.difficulty);
        assertTrue(GameScreen.overlayOpen);
        // Fire dismisses the overlay raised by picking easy, and the right soft key backs out to
        // Options.
        Emu.press(Emu.FIRE);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitScreen(9, 5000);
        Emu.choose(48);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        assertTrue(GameScreen.overlayOpen);
        // A second overlay after yes needs its own fire before the title shows.
        Emu.press(Emu.FIRE);
        Emu.waitScreen(4, 5000);
        assertEquals(1, GameScreen.difficulty);
        assertEquals(-1, GameScreen.saveSlot);
    }
}
