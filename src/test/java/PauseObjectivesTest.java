import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseObjectivesTest
{
    @Test
    public void thePauseMenuListsTheObjectiveTheOpeningScriptOfLevel0Gave()
    {
        Emu.play();
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitScreen(11, 5000);
        Emu.choose(142);
        Emu.waitScreen(19, 5000);
        int[][] objectives = (int[][]) Emu.field("groupSlots");
        assertEquals("objective text", 180, objectives[0][0]);
        assertEquals("open", 1, objectives[0][1]);
        assertEquals("Reach the exit on the far right of the camp.", GameScreen.getString(objectives[0][0]));
    }
}
