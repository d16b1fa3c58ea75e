import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ObjectiveBoxTest
{
    @Test
    public void atTheExitOfLevel0TheObjectiveCompleteBoxOpensToItsFullWidthBeforeTheResults()
    {
        Emu.play();
        Emu.hold(Emu.DOWN, 1000);
        new Thread() { public void run() { Emu.hold(Emu.RIGHT, 7000); } }.start();
        assertTrue("the box finishes opening", Emu.waitFor(new Emu.Check() { public boolean ok() {
            return Emu.read("dialogType") == 0 && Emu.read("dialogState") == -1 && Emu.read("slideY") == Emu.read("boxW");
        } }, 15000));
        assertEquals("still in play", 18, GameScreen.buttonMode);
        assertEquals(360, Emu.read("boxW"));
        assertEquals("Objective complete", Emu.field("titleText"));
    }
}
