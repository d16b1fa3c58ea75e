/*
 * Hides the game during level 0 behind a blank canvas and checks that GameCanvas.frameCount stays
 * still for half a second. It then shows the game canvas again and expects the pause menu (screen
 * 11).
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class IncomingCallTest
{
    @Test
    public void hidingTheCanvasDuringPlayPausesAndShowingItOpensThePauseMenu()
    {
        Emu.play();
        Display display = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
        Displayable game = display.getCurrent();
        display.setCurrent(new Canvas() { protected void paint(Graphics g) { } });
        // The first sleep lets the switch settle before the frame count is sampled.
        Emu.sleep(500);
        int frames = GameCanvas.frameCount;
        Emu.sleep(500);
        assertEquals("the game ran while hidden", frames, GameCanvas.frameCount);
        display.setCurrent(game);
        Emu.waitScreen(11, 3000);
    }
}
