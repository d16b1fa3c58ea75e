/*
 * Starts on a 188×400 screen and waits for the first frame. The MIDlet must still be current after
 * 4 s and be replaced within 8 s more.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PortraitNoticeTest
{
    @Test
    public void aScreenTallerThan200ShowsTheNoticeAndEndsTheMidletAfterSixSeconds()
    {
        Emu.start(188, 400);
        assertTrue(Emu.waitFor(new Emu.Check() { public boolean ok() { return GameCanvas.frameCount > 0; } }, 5000));
        Emu.sleep(4000);
        assertTrue("ended too early", MIDletBridge.getCurrentMIDlet() instanceof GloftJUPK);
        assertTrue("the MIDlet did not end", Emu.waitFor(new Emu.Check() {
            public boolean ok() { return !(MIDletBridge.getCurrentMIDlet() instanceof GloftJUPK); } }, 8000));
    }
}
