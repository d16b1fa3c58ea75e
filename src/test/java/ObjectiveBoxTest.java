/*
 * Walks down to y 246 in level 0 and holds RIGHT until the exit box is fully open. Checks that
 * play continues with a box 360 wide titled "Objective complete".
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ObjectiveBoxTest
{
    @Test
    public void atTheExitOfLevel0TheObjectiveCompleteBoxOpensToItsFullWidthBeforeTheResults()
    {
        Emu.play();
        Emu.walk(Emu.DOWN, 246);
        Emu.toExit();
        assertEquals("still in play", 18, GameScreen.buttonMode);
        assertEquals(360, Emu.read("boxW"));
        assertEquals("Objective complete", Emu.field("titleText"));
    }
}
