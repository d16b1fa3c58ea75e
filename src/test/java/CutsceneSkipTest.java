/*
 * Starts level 0 from Play, waits until its opening dialog runs in play (screen 18, state 2),
 * presses the right soft key, and checks that the dialog closes and play (state 0) resumes within
 * 1.2 seconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CutsceneSkipTest
{
    @Test
    public void theRightSoftKeySkipsTheOpeningCutsceneOfLevel0()
    {
        Emu.start();
        Emu.toMainMenu();
        Emu.choose(167);
        Emu.waitScreen(5, 10000);
        Emu.waitFor(new Emu.Check() { public boolean ok() {
            // The loading screen waits for a key, so fire is pressed on each poll while it shows.
            if (GameScreen.buttonMode == 5)
                Emu.press(Emu.FIRE);
            return GameScreen.buttonMode == 18 && GameScreen.state == 2;
        } }, 40000);
        // Timing starts with the dialog already up, so only the time the skip takes is measured.
        long t0 = System.currentTimeMillis();
        assertTrue("the opening dialog shows", Emu.read("dialogType") != -1);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitFor(new Emu.Check() { public boolean ok() { return GameScreen.state == 0; } }, 10000);
        long ms = System.currentTimeMillis() - t0;
        System.out.println("cutscene ended after " + ms + " ms");
        assertEquals(0, GameScreen.state);
        assertEquals("the dialog is closed", -1, Emu.read("dialogType"));
        assertTrue("ended by the skip, not by its end (" + ms + " ms)", ms < 1200);
    }
}
