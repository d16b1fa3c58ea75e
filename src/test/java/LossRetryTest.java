import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LossRetryTest
{
    @Test
    public void thePlayerKilledByTheEnemyIsAskedToRetryAndYesRestartsLevel0WithOneRetryCounted()
    {
        Emu.play();
        Emu.waitQuestion(59, 40000);
        assertEquals(0, GameScreen.connection.health);
        Emu.press(Emu.FIRE);
        Emu.waitFor(new Emu.Check() { public boolean ok() { return Emu.read("frameCounter") == 0 && GameScreen.state == 0; } }, 15000);
        assertEquals(18, GameScreen.buttonMode);
        assertEquals(0, GameScreen.saveSlot);
        assertEquals("full health again", 100, GameScreen.connection.health);
        assertEquals("one retry", 1, Emu.read("bonus"));
    }
}
