import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest
{
    @Test
    public void continueResumesTheLevelLeftThroughThePauseMenu()
    {
        Emu.selectLevel(2);
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitScreen(11, 5000);
        Emu.choose(25);
        Emu.waitQuestion(58, 5000);
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        Emu.loadToMenu();
        Emu.choose(55);
        Emu.enterLevel();
        assertEquals(2, GameScreen.saveSlot);
        assertEquals(100, GameScreen.connection.health);
    }
}
