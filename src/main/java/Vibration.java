/*
 * Plays one of four fixed vibration lengths on the MIDlet's display. An out-of-range index or a
 * null midlet does nothing, and any exception from vibrate is ignored.
 */
import javax.microedition.lcdui.Display;

/** Vibration patterns (durations in ms, weakest first) played through Display.vibrate. */
final class Vibration
{
    static final int[] patterns = { 40, 80, 150, 300 };

    static void vibrate(int pattern)
    {
        if (pattern < 0 || pattern >= patterns.length || GameCanvas.midlet == null)
            return;
        try
        {
            Display.getDisplay(GameCanvas.midlet).vibrate(patterns[pattern]);
        } catch (Exception e)
        {
        }
    }

    private Vibration()
    {
    }
}
