/*
 * Walks level 0 past its checkpoint, waits for the retry question (59) that follows a death,
 * answers yes with fire alone and checks that play resumes past x 330 with health left.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheckpointTest
{
    @Test
    public void aRetryAfterTheCheckpointOfLevel0ResumesThere()
    {
        Emu.play();
        Emu.walk(Emu.DOWN, 246);
        Emu.walk(Emu.RIGHT, 380);
        Emu.waitQuestion(59, 60000);
        Emu.press(Emu.FIRE);
        // Play has restarted once restartStep is back to 0 and state is 0.
        Emu.waitFor(new Emu.Check() { public boolean ok() { return Emu.read("restartStep") == 0 && GameScreen.state == 0; } }, 15000);
        assertTrue("resumed at the checkpoint, x " + Emu.px(GameScreen.player.posX), Emu.px(GameScreen.player.posX) > 330);
        assertTrue(GameScreen.player.health > 0);
    }
}
