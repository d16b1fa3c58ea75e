/*
 * Checks that a 3.3-second touch at (20, 20) on the main menu raises the unlocked-level count in
 * saveData[8] from 1 to 9.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CheatTest
{
    @Test
    public void holdingTheSecretButtonThreeSecondsUnlocksEveryLevel()
    {
        Emu.start();
        Emu.toMainMenu();
        assertEquals(1, GameScreen.saveData[8]);
        Emu.touch(20, 20, 3300);
        // The pause gives the game time to act on the release before the count is read.
        Emu.sleep(200);
        assertEquals(9, GameScreen.saveData[8]);
    }
}
