/*
 * Starts in landscape and waits for screen 1 with a canvas shown. It then turns the emulated
 * display to 188×400 and checks that the MIDlet survives 4 s but ends within the next 8 s.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

public class PortraitRotationTest
{
    @Test
    public void turningToPortraitWhileTheGameStartsShowsTheNoticeForSixSeconds()
    {
        Emu.start();
        // While the game starts (screen 1), once the canvas is shown.
        assertTrue(Emu.waitFor(new Emu.Check() { public boolean ok() { return GameScreen.buttonMode == 1 && Display.getDisplay(GloftJUPK.instance).getCurrent() != null; } }, 20000));
        // What the emulator does when its window turns tall.
        ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 188, 400));
        // The rectangle is set first, so sizeChanged reports the tall size to the shown canvas.
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        // Four seconds is short of the notice's six, so the MIDlet must still be current.
        Emu.sleep(4000);
        assertTrue("ended too early", MIDletBridge.getCurrentMIDlet() instanceof GloftJUPK);
        assertTrue("the MIDlet did not end", Emu.waitFor(new Emu.Check() {
            public boolean ok() { return !(MIDletBridge.getCurrentMIDlet() instanceof GloftJUPK); } }, 8000));
    }
}
