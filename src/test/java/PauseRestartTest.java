/*
 * Walks down to y 201, restarts through pause item 57 and question 164, and checks that level 0 is
 * back at y 160 with full health and objective 180 given again.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseRestartTest
{
    @Test
    public void restartFromThePauseMenuReloadsLevel0AtItsStart()
    {
        Emu.play();
        Emu.walk(Emu.DOWN, 201);
        Emu.pauseAndConfirm(57, 164);
        Emu.enterLevel();
        assertEquals(0, GameScreen.saveSlot);
        assertEquals("back at the start", 160, Emu.px(GameScreen.player.posY));
        assertEquals(100, GameScreen.player.health);
        assertEquals("the opening gave the objective again", 180, ((int[][]) Emu.field("objectiveSlots"))[0][0]);
    }
}
