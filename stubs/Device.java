import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the publisher's online "more games" catalogue, an outside service that is not
 * rebuilt here. It opens a plain local page showing the title it was given; no network, no
 * catalogue. Back (action 26) closes it.
 */
final class Device
{
    private static Object midlet;
    private static Object canvas;
    private static int width;
    private static int height;
    private static boolean interrupted;
    private static String title;
    private static int state = 1;

    static void init(Object m, Object c, int w, int h)
    {
        midlet = m;
        canvas = c;
        width = w;
        height = h;
    }

    static int getVariant()
    {
        return 0;
    }

    static boolean isHighlighted()
    {
        return true;
    }

    static boolean isAvailable()
    {
        return canvas != null && !interrupted;
    }

    static void drawImage(Graphics g, Image img, int x, int y, int anchor)
    {
        if (img != null)
            g.drawImage(img, x, y, anchor);
    }

    static void enter(String pageTitle, int mode)
    {
        title = pageTitle;
        state = 0;
    }

    static boolean update(int action)
    {
        if (action == 26)
            state = 1;
        return action != 0;
    }

    static int getState()
    {
        return state;
    }

    static void paint(Graphics g)
    {
        g.setClip(0, 0, width, height);
        g.setColor(0x000000);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        if (title != null)
            g.drawString(title, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
    }

    static void setAppActive(boolean active)
    {
        interrupted = !active;
    }
}
