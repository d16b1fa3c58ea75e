import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    // Without --quit the headless emulator does not end the JVM on notifyDestroyed: it calls
    // destroyApp and makes its own launcher MIDlet the current one.
    @Test
    public void exitAsksThenTheMidletEnds()
    {
        Emu.start();
        Emu.toMainMenu();
        // 39 opens a yes/no overlay instead of leaving at once.
        Emu.choose(39);
        assertTrue(GameScreen.overlayOpen);
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof GloftJUPK);
        // UP then fire answers yes, and the game ends itself.
        Emu.press(Emu.UP);
        Emu.press(Emu.FIRE);
        assertTrue(Emu.waitFor(new Emu.Check() {
            public boolean ok() { return !(MIDletBridge.getCurrentMIDlet() instanceof GloftJUPK); }
        }, 3000));
    }
}
