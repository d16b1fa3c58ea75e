/*
 * Runs the game's only canvas as a background loop. Each pass measures the frame time, latches the
 * keys that the event thread queued, resets the buffer's origin and clip, calls the subclass
 * tick() and clears the one-tick key edges. It then paints the off-screen buffer to the screen and
 * sleeps to hold the frame rate. Key state is written from the UI thread and read on the loop
 * thread, so writes and the latch go through keyLock. Around this loop sit static services: pack
 * files parsed as number lists, a line-based text table, one record per record store, a single
 * media player, 8.8 fixed-point helpers and a banded drawRGB blend that the flash and overlay
 * effects use.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine under GameScreen: the frame loop, the off-screen buffer, the keypad, the resource
 * packs and text table, the record store, one MMAPI player, 8.8 fixed-point math and the drawing
 * helpers (including the overlay effects Transition uses). Nearly everything is static because
 * the game has exactly one canvas.
 */
public abstract class GameCanvas extends Canvas implements Runnable
{

    /**
     * Both arguments are cast, so anything other than a MIDlet and a Display throws
     * ClassCastException here. They land in statics that every static helper shares.
     */
    protected GameCanvas(Object midlet, Object display)
    {
        GameCanvas.midlet = (MIDlet) midlet;
        GameCanvas.display = (Display) display;
        // Full screen from the start, so the subclass constructor already sees the real height.
        setFullScreenMode(true);
    }

    // ---------------------------------------------------------------- life cycle and loop

    public void start()
    {
        setFullScreenMode(true);
        display.setCurrent(this);
        // initDone is per instance, so onInit runs only on the first start. A later call after
        // shutdown only sets running again and starts a fresh thread in run().
        if (!initDone)
        {
            initDone = true;
            onInit();
        }
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void onInit()
    {
        touchMode = hasPointerEvents();
        rng = new Random(System.currentTimeMillis());
        // The buffer is made before Transition.init and before the first tick so graphics is never
        // null there. lastFrame is reset so that the first frame does not count the time spent in
        // init.
        makeBuffer();
        Transition.init();
        lastFrame = System.currentTimeMillis();
    }

    protected void onPause()
    {
        // Nothing is painted while the canvas is hidden.
        paintState = -1;
        // Dropping every key here means a key that is still held when the canvas hides does not
        // stay held after it shows again.
        clearKeys();
    }

    protected void onResume()
    {
        // The game reads this once (it drops into its pause menu), then the loop clears it.
        pauseRequested = true;
        // 0 lets the loop paint again. Restarting lastFrame keeps the hidden time out of the next
        // dt.
        paintState = 0;
        lastFrame = System.currentTimeMillis();
    }

    protected void hideNotify()
    {
        hidden = true;
        onPause();
    }

    protected void showNotify()
    {
        hidden = false;
        onResume();
    }

    /**
     * Only flags the change; the loop thread rebuilds the buffer at the start of its next frame,
     * so the event thread never swaps the buffer in the middle of a tick.
     */
    protected void sizeChanged(int w, int h)
    {
        sizeDirty = true;
    }

    abstract void tick();

    public void run()
    {
        lastFrame = System.currentTimeMillis();
        while (running)
        {
            long start = System.currentTimeMillis();
            if (hidden)
            {
                // A hidden canvas (an incoming call) does not run the game; the timer restarts on
                // resume so the pause does not count as one long frame.
                lastFrame = start;
                pause(100);
                continue;
            }
            // dt is clamped to 0..MAX_FRAME_MS. A 40 ms sleep plus a 30 ms tick gives dt 70; a
            // clock that moves backwards gives 0; a 3 s stall gives 1000.
            int dt = (int) (start - lastFrame);
            if (dt < 0)
                dt = 0;
            if (dt > MAX_FRAME_MS)
                dt = MAX_FRAME_MS;
            lastFrame = start;
            frameTime = dt;
            frameDelta = dt;
            frameScale = dt;
            frameCount++;
            // Also catches a canvas size that changed without a sizeChanged call.
            if (sizeDirty || buffer == null || buffer.getWidth() != getWidth()
                    || buffer.getHeight() != getHeight())
                makeBuffer();
            // The latch comes before Input.beginFrame and tick, so the whole frame sees one
            // snapshot of the presses.
            latchKeys();
            Input.beginFrame();
            // Translating by the negative of the current translation puts the origin back at 0,0,
            // whatever tick left behind on the previous frame.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
            // Captured before tick so that only a request that was already pending is cleared. A
            // request that arrives during the tick while none was pending survives to the next
            // tick.
            boolean pauseSeen = pauseRequested;
            try
            {
                tick();
            } catch (Throwable t)
            {
                // Errors from one tick are printed and swallowed, so the loop keeps running.
                t.printStackTrace();
            }
            if (pauseSeen)
                pauseRequested = false;
            // Key edges live for exactly one tick.
            synchronized (keyLock)
            {
                for (int i = 0; i < KEY_COUNT; i++)
                    pressed[i] = false;
                pressedKey = -1;
            }
            if (running && !hidden && paintState != -1)
            {
                repaint();
                // serviceRepaints waits until paint has copied the buffer, so the next tick does
                // not draw into it during the copy.
                serviceRepaints();
            }
            long used = System.currentTimeMillis() - start;
            // The target is FRAME_MS per pass: 15 ms of work sleeps 25 ms. Work of 40 ms or more
            // still sleeps 1 ms, so other threads get to run.
            pause(used < FRAME_MS ? FRAME_MS - used : 1);
        }
    }

    protected void paint(Graphics g)
    {
        if (buffer != null)
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    private void makeBuffer()
    {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0)
        {
            // A canvas that does not know its size yet gets the 400x188 area that the effect code
            // assumes.
            w = 400;
            h = 188;
        }
        sizeDirty = false;
        buffer = Image.createImage(w, h);
        // graphics and screenGraphics are the same object, and both are replaced on every rebuild.
        graphics = buffer.getGraphics();
        screenGraphics = graphics;
    }

    private static void pause(long ms)
    {
        try
        {
            Thread.sleep(ms);
        } catch (InterruptedException e)
        {
        }
    }

    public static void shutdown()
    {
        // The loop ends after the frame it is running. The player is closed and the pack is
        // dropped at once, without waiting for the thread.
        running = false;
        resetSound();
        closeResource();
        thread = null;
    }

    public static void quit()
    {
        // destroyApp is protected in MIDlet; GloftJUPK's override is public and does the cleanup.
        GloftJUPK.instance.destroyApp(true);
        // destroyApp(true) runs the application's own cleanup before the MIDlet tells the platform
        // that it has ended.
        midlet.notifyDestroyed();
    }

    public static void exitApp()
    {
        quit();
    }

    public static void requestRepaint()
    {
        // Frames are painted every tick; a request only lifts a "do not paint" state.
        paintState = 0;
    }

    public static void refresh()
    {
        requestRepaint();
    }

    public static void markDirty()
    {
        requestRepaint();
    }

    public static void resetFrame()
    {
        // The next frame measures from now, so a long load does not become one long frame.
        lastFrame = System.currentTimeMillis();
        frameTime = 0;
        frameDelta = 0;
        frameScale = 0;
        clearKeys();
    }

    public static void reset()
    {
        resetFrame();
        pauseRequested = false;
        // Also drops a pending pause request and turns painting back on.
        paintState = 0;
    }

    // ---------------------------------------------------------------- keys

    protected void keyPressed(int keyCode)
    {
        int id = keyId(keyCode);
        // lastInputTime is updated for every key, even one that maps to no id.
        lastInputTime = System.currentTimeMillis();
        if (id < 0)
            return;
        synchronized (keyLock)
        {
            held[id] = true;
            // The press goes into queued rather than pressed, so the loop only sees it at its next
            // latch. queuedKey keeps only the last id pressed between two latches.
            queued[id] = true;
            queuedKey = id;
        }
    }

    protected void keyReleased(int keyCode)
    {
        int id = keyId(keyCode);
        if (id < 0)
            return;
        synchronized (keyLock)
        {
            // Only held is cleared. A press that is still queued will latch, so a tap between two
            // frames is still seen for one tick.
            held[id] = false;
        }
    }

    /**
     * Resolution order: explicit mappings by game action or raw code, soft keys to 18 and 19,
     * digits to 6..15, star to 16, pound to 17, then game actions to 1..5, and -1 otherwise.
     * KEY_NUM5 (53) gives 53 - 48 + 6 = 11. Digits are checked before game actions, so a digit key
     * that a device also reports as UP stays a digit unless it is mapped.
     */
    private int keyId(int keyCode)
    {
        int action = -1;
        try
        {
            // getGameAction throws for a code that is not a key, and then action stays -1.
            action = getGameAction(keyCode);
        } catch (Exception e)
        {
        }
        // Explicit mappings win over everything else.
        for (int i = 0; i < mapCount; i++)
        {
            if (mapIsAction[i] ? mapCodes[i] == action : mapCodes[i] == keyCode)
                return mapIds[i];
        }
        if (keyCode == SOFT_LEFT)
            return 18;
        if (keyCode == SOFT_RIGHT)
            return 19;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            return keyCode - KEY_NUM0 + 6;
        if (keyCode == KEY_STAR)
            return 16;
        if (keyCode == KEY_POUND)
            return 17;
        switch (action)
        {
        case UP:
            return 1;
        case DOWN:
            return 2;
        case LEFT:
            return 3;
        case RIGHT:
            return 4;
        case FIRE:
            return 5;
        }
        return -1;
    }

    private static void latchKeys()
    {
        // queued is copied and cleared under the same lock, so a press the event thread adds in
        // between is not lost.
        synchronized (keyLock)
        {
            for (int i = 0; i < KEY_COUNT; i++)
            {
                pressed[i] = queued[i];
                queued[i] = false;
            }
            pressedKey = queuedKey;
            queuedKey = -1;
        }
    }

    /** Maps a key code (or, with gameAction set, a Canvas game action) to a key id. */
    public static void mapKey(boolean gameAction, int code, int id)
    {
        // A code that is already mapped with the same kind gets its id replaced. Once 32 entries
        // are stored, further new mappings are ignored.
        for (int i = 0; i < mapCount; i++)
        {
            if (mapCodes[i] == code && mapIsAction[i] == gameAction)
            {
                mapIds[i] = id;
                return;
            }
        }
        if (mapCount < mapCodes.length)
        {
            mapCodes[mapCount] = code;
            mapIsAction[mapCount] = gameAction;
            mapIds[mapCount] = id;
            mapCount++;
        }
    }

    /** True on the frame the key went down. */
    public static boolean isKeyPressed(int id)
    {
        // Id 0 and ids outside the table are never pressed. Ids start at 1.
        return id > 0 && id < KEY_COUNT && pressed[id];
    }

    public static boolean isKeyDown(int id)
    {
        // Same edge test as isKeyPressed: true only on the frame the key went down, not while it
        // is held.
        return isKeyPressed(id);
    }

    /** True while the key is held, and on the frame of a tap shorter than one frame. */
    public static boolean isKeyActive(int id)
    {
        return id > 0 && id < KEY_COUNT && (held[id] || pressed[id]);
    }

    public static int getPressedKey()
    {
        return pressedKey;
    }

    public static int lastKey()
    {
        return pressedKey;
    }

    public static int getHeldKey()
    {
        // Returns the lowest held id. It reads without the lock, so a change made during the scan
        // can be missed until the next call.
        for (int i = 1; i < KEY_COUNT; i++)
        {
            if (held[i])
                return i;
        }
        return -1;
    }

    public static void clearKeys()
    {
        synchronized (keyLock)
        {
            for (int i = 0; i < KEY_COUNT; i++)
            {
                held[i] = false;
                pressed[i] = false;
                queued[i] = false;
            }
            pressedKey = -1;
            queuedKey = -1;
        }
    }

    // ---------------------------------------------------------------- drawing

    public static void setClip(int x, int y, int w, int h)
    {
        // These helpers draw on the frame buffer's Graphics, which every makeBuffer call replaces.
        // The Graphics-taking variants draw wherever they are given.
        graphics.setClip(x, y, w, h);
    }

    public static void setClip(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
    }

    public static void clipTo(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
    }

    public static void setViewport(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
    }

    public static void clipArea(Graphics g, int x, int y, int w, int h)
    {
        // Resets the clip to the area the following overlay draws into.
        g.setClip(x, y, w, h);
    }

    public static void setColor(int rgb)
    {
        graphics.setColor(rgb);
    }

    public static void setDrawColor(int rgb)
    {
        graphics.setColor(rgb);
    }

    public static void fillRect(int x, int y, int w, int h)
    {
        graphics.fillRect(x, y, w, h);
    }

    public static void fill(int x, int y, int w, int h)
    {
        graphics.fillRect(x, y, w, h);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h)
    {
        g.fillRect(x, y, w, h);
    }

    public static void drawBar(Graphics g, int x, int y, int w, int h)
    {
        g.fillRect(x, y, w, h);
    }

    public static void drawRect(int x, int y, int w, int h)
    {
        graphics.drawRect(x, y, w, h);
    }

    public static void drawOutline(Graphics g, int x, int y, int w, int h)
    {
        g.drawRect(x, y, w, h);
    }

    public static void drawImage(Image image, int x, int y, int anchor)
    {
        // A null image is skipped rather than throwing.
        if (image != null)
            graphics.drawImage(image, x, y, anchor);
    }

    // ---------------------------------------------------------------- overlay effects (Transition)

    public static void prepareTables()
    {
        // One band 400 pixels wide and BAND rows high, 6400 ints. overlayFill 0 records that the
        // band holds zeros.
        overlayRows = new int[400 * BAND];
        overlayFill = 0;
        clearState();
    }

    public static void clearState()
    {
        // The defaults give a steady 100 percent flash over the full 400x188 area once it is
        // switched on.
        flashOn = false;
        flashColor = 0;
        flashPhase = 0;
        pulseLow = 0;
        pulseHigh = 100;
        pulsePeriod = 1;
        flashX = 0;
        flashY = 0;
        flashW = 400;
        flashH = 188;
        overlayColor = 0;
        effectId = -1;
        effectLoop = false;
    }

    /** Effect 0 ends the flash; any effect id is remembered with its loop flag. */
    public static void startEffect(int id, boolean loop)
    {
        // A repeated looping request for the effect that is already looping is ignored, so nothing
        // else is reset.
        if (id == effectId && loop && effectLoop)
            return;
        effectId = id;
        effectLoop = loop;
        if (id == 0)
            flashOn = false;
    }

    public static void applyMode(int mode)
    {
        stateMode = mode;
    }

    /** Flash colour (0xRRGGBB) and whether the flash shows. */
    public static void setFlash(int rgb, boolean on)
    {
        // Masked to 24 bits because drawFlash supplies the alpha from the pulse.
        flashColor = rgb & 0xffffff;
        flashOn = on;
        flashPhase = 0;
    }

    /** The flash region. */
    public static void setFlashRegion(int x, int y, int w, int h)
    {
        flashX = x;
        flashY = y;
        flashW = w;
        flashH = h;
    }

    /** The flash alternates between low and high percent opacity every period frames. */
    public static void setPulse(int low, int high, int period)
    {
        pulseLow = low;
        pulseHigh = high;
        // Clamped to at least 1 because drawFlash divides by it.
        pulsePeriod = period < 1 ? 1 : period;
    }

    public static void setOverlayColor(int argb)
    {
        overlayColor = argb;
    }

    /** Blends the overlay colour (ARGB) over a rectangle. */
    public static void fillOverlay(Graphics g, int x, int y, int w, int h)
    {
        blend(g, overlayColor, x, y, w, h);
    }

    public static void drawFlash(Graphics g)
    {
        if (!flashOn)
            return;
        // flashPhase counts drawFlash calls. With period 3, high 80 and low 20, phases 0..2 draw
        // at 80 and phases 3..5 at 20, and so on. 80 percent becomes alpha 80*255/100 = 204. The
        // phase still advances when percent is 0 and nothing is drawn.
        int percent = (flashPhase / pulsePeriod) % 2 == 0 ? pulseHigh : pulseLow;
        flashPhase++;
        if (percent <= 0)
            return;
        if (percent > 100)
            percent = 100;
        int alpha = percent * 255 / 100;
        blend(g, alpha << 24 | flashColor, flashX, flashY, flashW, flashH);
    }

    public static void drawStep(Graphics g, int argb)
    {
        blend(g, argb, 0, 0, 400, 188);
    }

    private static void blend(Graphics g, int argb, int x, int y, int w, int h)
    {
        // drawRGB is not clipped on every device (the emulator throws outside the image), so the
        // rectangle is cut to the clip and, for the frame buffer, to the buffer itself.
        int x1 = maxOf(x, g.getClipX());
        int y1 = maxOf(y, g.getClipY());
        int x2 = min(x + w, g.getClipX() + g.getClipWidth());
        int y2 = min(y + h, g.getClipY() + g.getClipHeight());
        if (g == graphics && buffer != null)
        {
            // These limits are in translated coordinates, so the buffer's edges sit at -translate
            // and size - translate.
            x1 = maxOf(x1, -g.getTranslateX());
            y1 = maxOf(y1, -g.getTranslateY());
            x2 = min(x2, buffer.getWidth() - g.getTranslateX());
            y2 = min(y2, buffer.getHeight() - g.getTranslateY());
        }
        x = x1;
        y = y1;
        // Width is capped at 400 because each band is a 400*BAND array read with scan length w.
        // Rows are at most BAND, so w*rows never exceeds the array.
        w = min(x2 - x1, 400);
        h = y2 - y1;
        if (w <= 0 || h <= 0 || (argb >>> 24) == 0)
            return;
        if (overlayRows == null)
            prepareTables();
        // The band is refilled only when the colour changes, so repeated fills of one colour reuse
        // it.
        if (overlayFill != argb)
        {
            for (int i = 0; i < overlayRows.length; i++)
                overlayRows[i] = argb;
            overlayFill = argb;
        }
        // drawRGB in bands of BAND rows from one pre-filled buffer.
        for (int row = 0; row < h; row += BAND)
        {
            int rows = h - row < BAND ? h - row : BAND;
            g.drawRGB(overlayRows, 0, w, x, y + row, w, rows, true);
        }
    }

    // ---------------------------------------------------------------- packs, text, records

    /** Opens pack name ("/N", the resource folder N). */
    public static void selectPack(String name)
    {
        // Only the name is stored; nothing is opened until readResource.
        packName = name;
    }

    public static void closeResource()
    {
        packName = null;
    }

    /** Whole file "/N/index" of the open pack, or null. */
    public static byte[] readResource(int index)
    {
        if (packName == null)
            return null;
        // Pack "/3" and entry 7 read the file "/3/7".
        return readFile(packName + "/" + index);
    }

    /** Entry index of the open pack as text: a type word (bytes, shorts, ints) and its numbers. */
    public static Object loadResource(int index)
    {
        // For example "shorts 1 -2 0x10" gives short[]{1, -2, 16}. Values are narrowed by a cast,
        // so "bytes 200" yields -56. A bad number throws NumberFormatException.
        byte[] data = readResource(index);
        if (data == null)
            return null;
        String text;
        try
        {
            text = new String(data, "UTF-8");
        } catch (Exception e)
        {
            // Falls back to the platform's default charset when UTF-8 is not supported.
            text = new String(data);
        }
        String[] tokens = tokenize(text);
        if (tokens.length == 0)
            throw new IllegalArgumentException("empty entry " + packName + "/" + index);
        String type = tokens[0];
        int n = tokens.length - 1;
        if (type.equals("bytes"))
        {
            byte[] out = new byte[n];
            for (int i = 0; i < n; i++)
                out[i] = (byte) parseNumber(tokens[i + 1]);
            return out;
        }
        if (type.equals("shorts"))
        {
            short[] out = new short[n];
            for (int i = 0; i < n; i++)
                out[i] = (short) parseNumber(tokens[i + 1]);
            return out;
        }
        if (type.equals("ints"))
        {
            int[] out = new int[n];
            for (int i = 0; i < n; i++)
                out[i] = parseNumber(tokens[i + 1]);
            return out;
        }
        throw new IllegalArgumentException("unknown type " + type + " in " + packName + "/" + index);
    }

    /**
     * Whitespace is any char up to space, and '#' starts a comment to the end of the line, even
     * inside a token. "ints 1#x\n2" gives ints, 1, 2.
     */
    private static String[] tokenize(String text)
    {
        java.util.Vector list = new java.util.Vector();
        int len = text.length();
        int i = 0;
        while (i < len)
        {
            char c = text.charAt(i);
            if (c == '#')
            {
                while (i < len && text.charAt(i) != '\n')
                    i++;
            } else if (c <= ' ')
            {
                i++;
            } else
            {
                int start = i;
                while (i < len && text.charAt(i) > ' ' && text.charAt(i) != '#')
                    i++;
                list.addElement(text.substring(start, i));
            }
        }
        String[] out = new String[list.size()];
        list.copyInto(out);
        return out;
    }

    private static int parseNumber(String s)
    {
        // The number is parsed as a long and then narrowed, so "0xFFFFFFFF" becomes -1 and "-0x10"
        // becomes -16.
        boolean negative = s.startsWith("-");
        if (negative)
            s = s.substring(1);
        long value;
        if (s.startsWith("0x") || s.startsWith("0X"))
            value = Long.parseLong(s.substring(2), 16);
        else
            value = Long.parseLong(s, 10);
        return (int) (negative ? -value : value);
    }

    /** Opens the text pack and remembers where the text table starts (entry) and how many entries it spans. */
    public static void openTextPack(String pack, int entry, int count)
    {
        selectPack(pack);
        textEntry = entry;
        // A count below 1 still reads one entry.
        textEntries = count < 1 ? 1 : count;
    }

    /** Reads the text table from the pack opened by openTextPack, decoded with the given charset. */
    public static void loadTextTable(String encoding)
    {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int i = 0; i < textEntries; i++)
        {
            // Entries are joined byte for byte, and a missing entry is skipped. The pack is closed
            // afterwards, so readResource returns null until selectPack is called again.
            byte[] data = readResource(textEntry + i);
            if (data != null)
                all.write(data, 0, data.length);
        }
        closeResource();
        String text;
        try
        {
            text = new String(all.toByteArray(), encoding);
        } catch (Exception e)
        {
            text = new String(all.toByteArray());
        }
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        int len = text.length();
        // A leading byte-order mark is dropped so it does not prefix the first line.
        if (len > 0 && text.charAt(0) == '\uFEFF')
            start = 1;
        for (int i = start; i <= len; i++)
        {
            if (i == len || text.charAt(i) == '\n')
            {
                // Lines split on \n with a trailing \r stripped. A final newline adds no empty
                // line: "a\nb\n" gives a and b, while "a\n\nb" gives a, empty and b. Empty text
                // gives no lines.
                if (i == len && i == start)
                    break;
                int end = i;
                if (end > start && text.charAt(end - 1) == '\r')
                    end--;
                lines.addElement(unescape(text.substring(start, end)));
                start = i + 1;
            }
        }
        texts = new String[lines.size()];
        lines.copyInto(texts);
    }

    private static String unescape(String line)
    {
        // Only the two-char sequence \n becomes a newline; other backslashes stay as they are.
        if (line.indexOf("\\n") < 0)
            return line;
        StringBuffer sb = new StringBuffer(line.length());
        for (int i = 0; i < line.length(); i++)
        {
            char c = line.charAt(i);
            if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n')
            {
                sb.append('\n');
                i++;
            } else
                sb.append(c);
        }
        return sb.toString();
    }

    public static String lookupText(int id)
    {
        // An id out of range, or a table that was never loaded, gives the empty string.
        if (texts == null || id < 0 || id >= texts.length)
            return "";
        return texts[id];
    }

    /** The credits scroll speed (0 to -14) as a line count. */
    public static int linesFrom(int scroll)
    {
        return scroll < 0 ? -scroll : scroll;
    }

    public static byte[] loadRecord(String name)
    {
        RecordStore rs = null;
        try
        {
            // Only record 1 is used. A missing store, an empty store or any error gives null, and
            // the store is closed in every case.
            rs = RecordStore.openRecordStore(name, false);
            if (rs.getNumRecords() < 1)
                return null;
            return rs.getRecord(1);
        } catch (Exception e)
        {
            return null;
        } finally
        {
            closeStore(rs);
        }
    }

    public static void saveRecord(String name, byte[] data)
    {
        RecordStore rs = null;
        try
        {
            // The store is created if needed. The first save adds record 1 and later saves
            // overwrite it. Errors, including null data, are printed and otherwise ignored.
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() < 1)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            closeStore(rs);
        }
    }

    private static void closeStore(RecordStore rs)
    {
        if (rs == null)
            return;
        try
        {
            rs.closeRecordStore();
        } catch (Exception e)
        {
        }
    }

    private static byte[] readFile(String path)
    {
        InputStream in = null;
        try
        {
            in = GameCanvas.class.getResourceAsStream(path);
            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            // read returns -1 at the end, which stops the copy. Any read error makes the whole
            // file null.
            while ((n = in.read(chunk)) > 0)
                out.write(chunk, 0, n);
            return out.toByteArray();
        } catch (Exception e)
        {
            return null;
        } finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                } catch (Exception e)
                {
                }
            }
        }
    }

    // ---------------------------------------------------------------- sound

    /**
     * Loads entry index of pack and starts it: mode 0 plays once, any other mode loops. A device
     * without audio just ends up with no player.
     */
    public static void playTrack(String pack, int index, int mode)
    {
        // The previous player is closed first, so at most one player exists.
        resetSound();
        byte[] data = readFile(pack + "/" + index);
        if (data == null)
            return;
        try
        {
            Player p = Manager.createPlayer(new ByteArrayInputStream(data), mimeOf(data));
            p.realize();
            p.prefetch();
            // Mode 0 plays once. Any other mode gives -1, which MMAPI treats as looping forever.
            p.setLoopCount(mode == 0 ? 1 : -1);
            // Stored before start so a start that throws still leaves the player where resetSound
            // can close it.
            sound = p;
            p.start();
        } catch (Throwable t)
        {
            resetSound();
        }
    }

    private static String mimeOf(byte[] data)
    {
        // Data that begins with the standard MIDI header is MIDI; anything else is handed over as
        // WAV.
        if (data.length >= 4 && data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd')
            return "audio/midi";
        return "audio/x-wav";
    }

    public static boolean hasTrack()
    {
        return sound != null;
    }

    public static void stopTrack()
    {
        if (sound == null)
            return;
        try
        {
            // Stops playback but keeps the player, so hasTrack stays true until resetSound.
            sound.stop();
        } catch (Throwable t)
        {
        }
    }

    public static void resetSound()
    {
        Player p = sound;
        // The field is cleared before close, so a close that throws still leaves no player behind.
        sound = null;
        if (p == null)
            return;
        try
        {
            p.close();
        } catch (Throwable t)
        {
        }
    }

    // ---------------------------------------------------------------- math (8.8 fixed point)

    public static int toFixed(int px)
    {
        // 3 px is 768 units.
        return px << 8;
    }

    public static int scale(int px)
    {
        return px << 8;
    }

    public static int scaleValue(int v)
    {
        return v << 8;
    }

    public static int toUnits(int px)
    {
        return px << 8;
    }

    public static int fromFixed(int units)
    {
        // An arithmetic shift rounds toward minus infinity: -300 >> 8 is -2.
        return units >> 8;
    }

    public static int toPixels(int units)
    {
        return units >> 8;
    }

    /** Per-tick step that covers dist in duration (both 8.8): a fixed-point divide. */
    public static int stepPerTick(int dist, int duration)
    {
        if (duration == 0)
            return dist;
        // dist 512 (2.0) over duration 1024 (4.0) gives (512 << 8) / 1024 = 128, which is 0.5. The
        // long keeps dist << 8 from overflowing. A zero duration returns dist unchanged.
        return (int) (((long) dist << 8) / duration);
    }

    public static int magnitude(int v)
    {
        return v < 0 ? -v : v;
    }

    public static int subtract(int a, int b)
    {
        return a - b;
    }

    public static int diffOf(int a, int b)
    {
        return a - b;
    }

    public static int min(int a, int b)
    {
        return a < b ? a : b;
    }

    public static int maxOf(int a, int b)
    {
        return a > b ? a : b;
    }

    /** A value in [lo, hi). */
    public static int random(int lo, int hi)
    {
        // random(3, 7) gives 3..6. An empty or reversed range gives lo. The generator is created
        // here if onInit has not run.
        if (hi <= lo)
            return lo;
        if (rng == null)
            rng = new Random(System.currentTimeMillis());
        return lo + rng.nextInt(hi - lo);
    }

    public static int randomInt(int lo, int hi)
    {
        return random(lo, hi);
    }

    public static int randomRange(int lo, int hi)
    {
        return random(lo, hi);
    }

    // ---------------------------------------------------------------- state

    static final int KEY_COUNT = 20;
    // MicroEmulator's default device sends its soft keys as -6 (left) and -7 (right).
    private static final int SOFT_LEFT = -6;
    private static final int SOFT_RIGHT = -7;
    /**
     * 40 ms per pass is about 25 frames per second when the work fits.
     */
    private static final int FRAME_MS = 40;
    private static final int MAX_FRAME_MS = 1000;
    private static final int BAND = 16;

    public static MIDlet midlet;
    static Display display;
    private static Thread thread;
    private static volatile boolean running;
    private static volatile boolean hidden;
    /**
     * Per instance, unlike the other state, because it guards onInit for this canvas.
     */
    private boolean initDone;
    private static volatile boolean sizeDirty;
    private static Image buffer;

    public static Graphics graphics;
    public static Graphics screenGraphics;
    public static int frameTime;
    public static int frameDelta;
    public static int frameCount;
    public static int frameScale;
    private static long lastFrame;
    public static long lastInputTime;
    public static boolean touchMode;
    /**
     * -1 stops the loop from painting while the canvas is hidden; 0 paints every frame.
     */
    public static int paintState = 0;
    public static int stateMode;
    /**
     * Set on resume by the event thread and cleared by the loop thread, hence volatile.
     */
    public static volatile boolean pauseRequested;

    /**
     * Guards held, pressed, queued, pressedKey and queuedKey between the event thread and the
     * loop.
     */
    private static final Object keyLock = new Object();
    private static final boolean[] held = new boolean[KEY_COUNT];
    private static final boolean[] pressed = new boolean[KEY_COUNT];
    private static final boolean[] queued = new boolean[KEY_COUNT];
    /**
     * The last id latched this frame, or -1. It is reset after every tick.
     */
    private static int pressedKey = -1;
    private static int queuedKey = -1;
    private static final int[] mapCodes = new int[32];
    private static final int[] mapIds = new int[32];
    private static final boolean[] mapIsAction = new boolean[32];
    private static int mapCount;

    private static int[] overlayRows;
    /**
     * The colour the band currently holds, compared in blend to skip a refill.
     */
    private static int overlayFill;
    private static int overlayColor;
    private static boolean flashOn;
    private static int flashColor;
    private static int flashPhase;
    private static int flashX, flashY, flashW = 400, flashH = 188;
    private static int pulseLow, pulseHigh = 100, pulsePeriod = 1;
    private static int effectId = -1;
    private static boolean effectLoop;

    /**
     * null means no pack is selected, and then readResource returns null.
     */
    private static String packName;
    private static int textEntry;
    private static int textEntries = 1;
    private static String[] texts;
    private static Player sound;
    private static Random rng;
}
