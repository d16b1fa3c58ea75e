import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts GloftJUPK in the MicroEmulator (its headless host, resizable device) the way the
 * emulator starts a MIDlet, and sends keys to the canvas through the emulator's display.
 */
final class Emu
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void start()
    {
        start(400, 188);
    }

    static void start(final int width, final int height)
    {
        Thread host = new Thread() {
            public void run()
            {
                org.microemu.app.Headless.main(new String[] {"--usesystemclassloader",
                    "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF",
                    "--resizableDevice", "" + width, "" + height, "GloftJUPK"});
            }
        };
        host.setDaemon(true);
        host.start();
    }

    interface Check
    {
        boolean ok();
    }

    static boolean waitFor(Check check, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (check.ok())
                return true;
            sleep(20);
        }
        return check.ok();
    }

    static void waitScreen(final int screen, long ms)
    {
        if (!waitFor(new Check() { public boolean ok() { return GameScreen.buttonMode == screen; } }, ms))
            throw new AssertionError("screen " + screen + " not reached, at " + GameScreen.buttonMode);
        sleep(150);
    }

    static void press(int keyCode)
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        sleep(120);
        display.keyReleased(keyCode);
        sleep(120);
    }

    static void sleep(long ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
