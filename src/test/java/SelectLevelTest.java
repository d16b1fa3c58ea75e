/*
 * Starts level 5 through the level select. Checks saveSlot 5 and that an actor with id 5 exists.
 * Holding DOWN must raise the player's y.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SelectLevelTest
{
    @Test
    public void theLevelSelectStartsLevel5WithItsOwnMap()
    {
        Emu.selectLevel(5);
        assertEquals(5, GameScreen.saveSlot);
        assertTrue("level 5's companion (unit 5) is there", Actor.findById(5) != null);
        int y = GameScreen.player.posY;
        Emu.hold(Emu.DOWN, 600);
        assertTrue("the player moves", GameScreen.player.posY > y);
    }
}
