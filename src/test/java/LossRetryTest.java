/*
 * Lets level 0 kill the player and answers yes to retry with fire. It checks that level 0 restarts
 * in play with full health and retryCount 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LossRetryTest
{
    @Test
    public void thePlayerKilledByTheEnemyIsAskedToRetryAndYesRestartsLevel0WithOneRetryCounted()
    {
        Emu.play();
        Emu.waitQuestion(59, 40000);
        // Health 0 shows that the question came from a death.
        assertEquals(0, GameScreen.player.health);
        Emu.press(Emu.FIRE);
        Emu.enterLevel();
        assertEquals(18, GameScreen.buttonMode);
        assertEquals(0, GameScreen.saveSlot);
        assertEquals("full health again", 100, GameScreen.player.health);
        assertEquals("one retry", 1, Emu.read("retryCount"));
    }
}
