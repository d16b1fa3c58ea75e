import javax.microedition.lcdui.Graphics;

/**
 * Touch input. GameScreen's pointer methods feed onPress/onDrag/onRelease (UI thread); the frame
 * loop latches them once per frame (beginFrame), so a press or release is seen for exactly one
 * frame and "held" follows the pointer. Areas are rectangles {x, y, w, h}; menu rows are
 * registered with addMenuButtons and addressed by index.
 */
final class Input
{

    private Input()
    {
    }

    // ---------------------------------------------------------------- pointer events

    static void onPress(int x, int y)
    {
        // The in* fields are written on the UI thread and read by beginFrame, so every access to
        // them holds this lock.
        synchronized (lock)
        {
            inDown = true;
            inX = x;
            inY = y;
            // inPressed stays set until beginFrame clears it, so a press and a release that both
            // come between two frames reach the same frame.
            inPressed = true;
            inPressX = x;
            inPressY = y;
        }
        // This is set outside the lock.
        GameCanvas.lastInputTime = System.currentTimeMillis();
    }

    static void onDrag(int x, int y)
    {
        synchronized (lock)
        {
            inX = x;
            inY = y;
        }
    }

    static void onRelease(int x, int y)
    {
        synchronized (lock)
        {
            inDown = false;
            inX = x;
            inY = y;
            // The release point is stored apart from inX/inY so that a later drag event cannot
            // move it before the frame latches it.
            inReleased = true;
            inReleaseX = x;
            inReleaseY = y;
        }
        GameCanvas.lastInputTime = System.currentTimeMillis();
    }

    /** Called by the frame loop before each tick. */
    static void beginFrame()
    {
        synchronized (lock)
        {
            down = inDown;
            x = inX;
            y = inY;
            pressed = inPressed;
            if (pressed)
            {
                pressX = inPressX;
                pressY = inPressY;
                // startX/startY change only on a press, so isClicked can compare a release with
                // the point where its stroke began, even frames later.
                startX = inPressX;
                startY = inPressY;
            }
            released = inReleased;
            // These are copied every frame but are only read while released is true.
            releaseX = inReleaseX;
            releaseY = inReleaseY;
            inPressed = false;
            inReleased = false;
        }
        // Both waitRelease and lockFrames drop this frame's press and release but leave down, x
        // and y as latched.
        if (waitRelease)
        {
            // The stroke that was down when input was locked belongs to the previous screen.
            if (released || !down)
                waitRelease = false;
            pressed = false;
            released = false;
        }
        if (lockFrames > 0)
        {
            lockFrames--;
            pressed = false;
            released = false;
        }
    }

    /** Drops this frame's press/release; the held pointer stays. */
    static void endFrame()
    {
        pressed = false;
        released = false;
    }

    /** Discards pending events and locks (the held pointer is kept). */
    static void reset()
    {
        synchronized (lock)
        {
            inPressed = false;
            inReleased = false;
        }
        pressed = false;
        released = false;
        lockFrames = 0;
    }

    static void clear()
    {
        reset();
    }

    static void flush()
    {
        reset();
    }

    /** Ignores touch for n frames and until the pointer now down is lifted. */
    static void check(int frames)
    {
        lockFrames = frames;
        // This uses down as latched by the last beginFrame, not the live pointer.
        waitRelease = down;
        pressed = false;
        released = false;
    }

    static void poll(int frames)
    {
        check(frames);
    }

    // ---------------------------------------------------------------- queries

    private static boolean inside(int px, int py, int[] r)
    {
        // The test is half-open: {0, 158, 70, 30} holds x 0..69 and y 158..187. A null area never
        // matches.
        return r != null && px >= r[0] && py >= r[1] && px < r[0] + r[2] && py < r[1] + r[3];
    }

    /** Pointer down inside r now. */
    static boolean isHeld(int[] r)
    {
        return down && !waitRelease && inside(x, y, r);
    }

    static boolean check(int[] r)
    {
        return isHeld(r);
    }

    static boolean isTapped(int[] r)
    {
        return isHeld(r);
    }

    /** Pointer went down inside r this frame. */
    static boolean isPressed(int[] r)
    {
        return pressed && inside(pressX, pressY, r);
    }

    /** Pointer lifted inside r this frame. */
    static boolean isReleased(int[] r)
    {
        return released && inside(releaseX, releaseY, r);
    }

    /** Pointer lifted inside menu row index this frame (index out of range: false). */
    static boolean isReleased(int index)
    {
        // Entries at rowCount and above are null, so the index check must come first.
        return index >= 0 && index < rowCount && isReleased(rows[index]);
    }

    /** A tap that started and ended inside r, completed this frame. */
    static boolean isClicked(int[] r)
    {
        // The stroke must also have started inside r, so a drag that ends inside r does not count.
        return released && inside(releaseX, releaseY, r) && inside(startX, startY, r);
    }

    static boolean wasPressed(int[] r)
    {
        return isClicked(r);
    }

    /** Non-consuming: pressed this frame or held inside r. */
    static boolean poll(int[] r)
    {
        return isPressed(r) || isHeld(r);
    }

    /**
     * Eight-way touch pad around (cx, cy) within radius r: 1 up-left, 2 up, 3 up-right, 4 left,
     * 5 right, 6 down-left, 7 down, 8 down-right; 0 when not touched, outside, or in the centre.
     */
    static int getDirection(int cx, int cy, int r)
    {
        if (!down || waitRelease)
            return 0;
        int dx = x - cx;
        int dy = y - cy;
        int dist2 = dx * dx + dy * dy;
        // The dead zone is r/6. With r = 60 it is 10, so a touch 10 px or less from the centre
        // gives 0, and one beyond 60 px also gives 0.
        int dead = r / 6;
        if (dist2 > r * r || dist2 <= dead * dead)
            return 0;
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        // 106/256 = tan 22.5 degrees: an axis counts when the angle is within 67.5 degrees of it.
        int col = (ax << 8) > ay * 106 ? (dx < 0 ? 0 : 2) : 1;
        int row = (ay << 8) > ax * 106 ? (dy < 0 ? 0 : 2) : 1;
        // Index 4 (col 1 and row 1) needs ax = ay = 0, and the dead-zone test has already returned
        // for that.
        return PAD_CODES[row * 3 + col];
    }

    // ---------------------------------------------------------------- menu rows

    /** count rows of height pitch from y = top, spanning the horizontal extent of area. */
    static void addMenuButtons(int[] area, int top, int pitch, int count)
    {
        // At most 8 rows are kept (rows.length) and extra rows are dropped. Rows add up across
        // calls until clearButtons.
        for (int i = 0; i < count && rowCount < rows.length; i++)
        {
            rows[rowCount++] = new int[] { area[0], top + i * pitch, area[2], pitch };
        }
    }

    static void clearButtons()
    {
        for (int i = 0; i < rowCount; i++)
            rows[i] = null;
        rowCount = 0;
    }

    // ---------------------------------------------------------------- drawing

    static void setCurrentButtonSprite(Sprite2 sprite)
    {
        buttonSprite = sprite;
    }

    /** Outline of a touch area (white when held). */
    static void drawButton(Graphics g, int[] r)
    {
        g.setColor(isHeld(r) ? 0xffffff : 0xffcc00);
        // The width and height are reduced by 1 so the outline covers exactly w x h pixels.
        g.drawRect(r[0], r[1], r[2] - 1, r[3] - 1);
    }

    /** The selection pointer at the left end of a menu row. */
    static void drawPointer(Graphics g, int px, int py, int anchor)
    {
        // With no sprite set, nothing is drawn.
        if (buttonSprite != null)
            buttonSprite.drawFrame(g, POINTER_FRAME, px, py, anchor);
    }

    static void drawCursor(Graphics g, int px, int py, int anchor)
    {
        drawPointer(g, px, py, anchor);
    }

    private static final int[] PAD_CODES = { 1, 2, 3, 4, 0, 5, 6, 7, 8 };
    // The right-pointing list arrow of the button sheet.
    private static final int POINTER_FRAME = 31;

    private static final Object lock = new Object();
    private static boolean inDown, inPressed, inReleased;
    private static int inX, inY, inPressX, inPressY, inReleaseX, inReleaseY;

    private static boolean down, pressed, released;
    private static int x, y, pressX, pressY, releaseX, releaseY, startX, startY;
    private static int lockFrames;
    private static boolean waitRelease;

    private static final int[][] rows = new int[8][];
    private static int rowCount;
    private static Sprite2 buttonSprite;
}
