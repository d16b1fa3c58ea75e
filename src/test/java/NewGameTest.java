/*
 * Picks New game (27), then normal (43). Checks that the loading screen shows a "Tip:" text, and
 * that level 0 starts on difficulty 1 at full health.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest
{
    @Test
    public void newGameAsksTheDifficultyThenLoadsTheFirstLevelWithATip()
    {
        Emu.start();
        Emu.toMainMenu();
        Emu.choose(27);
        Emu.waitScreen(15, 5000);
        Emu.choose(43);
        Emu.waitScreen(5, 10000);
        // infoText is a private field, so it is read by reflection.
        String tip = (String) Emu.field("infoText");
        assertTrue("a tip on the loading screen: " + tip, tip != null && tip.startsWith("Tip:"));
        Emu.enterLevel();
        assertEquals(0, GameScreen.saveSlot);
        assertEquals("normal", 1, GameScreen.difficulty);
        assertEquals(100, GameScreen.player.health);
    }
}
