/*
 * Checks level 0's opening "New objective" box, then the pause menu's objectives list (142, screen
 * 19).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseObjectivesTest
{
    @Test
    public void theOpeningOfLevel0ShowsTheNewObjectiveBoxAndThePauseMenuListsThatObjective()
    {
        Emu.start();
        Emu.toMainMenu();
        Emu.choose(167);
        // openLevel stops while the box is fully open and not yet closed, so its fields can be
        // read.
        Emu.openLevel();
        assertEquals("a box is up", 0, Emu.read("dialogType"));
        assertEquals("fully open", Emu.read("boxW"), Emu.read("slideWidth"));
        assertEquals("New objective", Emu.field("titleText"));
        assertEquals("Reach the exit on the far right of the camp.", Emu.field("dialogText"));
        Emu.enterLevel();
        Emu.press(Emu.SOFT_RIGHT);
        Emu.waitScreen(11, 5000);
        Emu.choose(142);
        Emu.waitScreen(19, 5000);
        // Each objectiveSlots row holds a text id at index 0 and a flag at index 1. Flag 1 marks
        // the objective as open, and id 180 gives the sentence the box showed.
        int[][] objectives = (int[][]) Emu.field("objectiveSlots");
        assertEquals("objective text", 180, objectives[0][0]);
        assertEquals("open", 1, objectives[0][1]);
        assertEquals("Reach the exit on the far right of the camp.", GameScreen.getString(objectives[0][0]));
    }
}
