import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts GloftJUPK in the MicroEmulator (its headless host, resizable device) the way the
 * emulator starts a MIDlet, and sends keys to the canvas through the emulator's display.
 */
final class Emu
{
    /**
     * Negative key codes passed to the canvas for the directions, fire and the two soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void start()
    {
        // Landscape; a screen taller than 200 gets the portrait notice instead of the game.
        start(400, 188);
    }

    static void start(final int width, final int height)
    {
        // Keeps the record store in memory, not under user.home.
        start(width, height, "memory");
    }

    /** rms "file" keeps the record store under user.home, so a second JVM sees it. */
    static void start(final int width, final int height, final String rms)
    {
        // Runs on its own thread so start returns while the emulator runs.
        Thread host = new Thread() {
            public void run()
            {
                // The system class loader loads the game from the test classpath, so tests read
                // the same GameScreen statics the game writes.
                org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", rms,
                    "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF",
                    "--resizableDevice", "" + width, "" + height, "GloftJUPK"});
            }
        };
        // A daemon thread does not keep the JVM running once the test ends.
        host.setDaemon(true);
        host.start();
    }

    interface Check
    {
        boolean ok();
    }

    /**
     * Polls every 20 ms and runs check each time, so checks that press keys act on every poll.
     */
    static boolean waitFor(Check check, long ms)
    {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (check.ok())
                return true;
            sleep(20);
        }
        // One last check after the deadline, so a condition met at the very end still counts.
        return check.ok();
    }

    static void waitScreen(final int screen, long ms)
    {
        if (!waitFor(new Check() { public boolean ok() { return GameScreen.buttonMode == screen; } }, ms))
            throw new AssertionError("screen " + screen + " not reached, at " + GameScreen.buttonMode);
        // A short pause after the screen appears, before the caller sends keys.
        sleep(150);
    }

    static void press(int keyCode)
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        // Down for 120 ms, then 120 ms of rest: one press takes about 240 ms.
        sleep(120);
        display.keyReleased(keyCode);
        sleep(120);
    }

    /** Boots, answers no to "enable sound?", presses a key on the title: the main menu. */
    static void toMainMenu()
    {
        waitScreen(4, 40000);
        press(FIRE);
        // The first fire takes the question's default answer, no; a closed overlay with sound off
        // proves it.
        if (GameScreen.overlayOpen || GameScreen.soundOn)
            throw new AssertionError("the title's sound question was not answered no");
        // The second fire is the key on the title that opens main menu screen 7.
        press(FIRE);
        waitScreen(7, 5000);
    }

    /** Moves the menu's selection down to the item showing text id and selects it. */
    static void choose(int textId)
    {
        // A menu item keeps its text id in the low 28 bits. At most itemCount presses, one lap,
        // since the selection wraps.
        for (int i = 0; i < GameScreen.itemCount && (GameScreen.menuItems[GameScreen.itemIndex] & 0xfffffff) != textId; i++)
            press(DOWN);
        // Reached when a full lap did not land on textId.
        if ((GameScreen.menuItems[GameScreen.itemIndex] & 0xfffffff) != textId)
            throw new AssertionError("menu item " + textId + " not found");
        press(FIRE);
    }

    /** Touches the screen at x, y for ms milliseconds. */
    static void touch(int x, int y, long ms)
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.pointerPressed(x, y);
        sleep(ms);
        display.pointerReleased(x, y);
        sleep(150);
    }

    /** From a choice that loads a level, or a restart: presses fire on the loading screen until the opening's "New objective" box is fully open in play (screen 18). */
    static void openLevel()
    {
        if (!waitFor(new Check() { public boolean ok() {
                // The loading screen's "press any key" needs a fire on each poll.
                if (GameScreen.buttonMode == 5)
                    press(FIRE);
                return GameScreen.buttonMode == 18 && boxOpen();
            } }, 40000))
            throw new AssertionError("no New objective box, at screen " + GameScreen.buttonMode + " state " + GameScreen.state);
    }

    /** openLevel, then fire closes the box, as a player does, and play runs (state 0). */
    static void enterLevel()
    {
        openLevel();
        closeBox();
        // Play runs once state is 0 and fadeMode is back to -1.
        if (!waitFor(new Check() { public boolean ok() { return GameScreen.state == 0 && GameScreen.fadeMode == -1; } }, 10000))
            throw new AssertionError("play not reached, at screen " + GameScreen.buttonMode + " state " + GameScreen.state);
    }

    /** A box that waits for fire ("New objective", "Objective complete") is fully open. */
    static boolean boxOpen()
    {
        return read("closeKey") == 5 && read("dialogType") != -1 && read("dialogState") == -1;
    }

    /** Fire closes the box that waits for it, once it is fully open. */
    static void closeBox()
    {
        // If the box never opens, fire is still pressed after 10 s.
        waitFor(new Check() { public boolean ok() { return boxOpen(); } }, 10000);
        press(FIRE);
    }

    /** Main menu, first item (Play), into level 0. */
    static void play()
    {
        start();
        toMainMenu();
        // 167 is the Play item, the first in the main menu.
        choose(167);
        enterLevel();
    }

    /** Unlocks every level (the secret button), opens the level select on normal and starts level k. */
    static void selectLevel(int k)
    {
        start();
        toMainMenu();
        // Held 3.3 s, so every level is unlocked before the level select.
        touch(20, 20, 3300);
        choose(26);
        // Difficulty screen 15 may come up; 43 picks normal there.
        sleep(300);
        if (GameScreen.buttonMode == 15)
            choose(43);
        waitScreen(8, 5000);
        // Level k lies k rows below the first.
        for (int i = 0; i < k; i++)
            press(DOWN);
        press(FIRE);
        enterLevel();
    }

    /** The way through the three walls of levels 1, 2, 4, 5, 6 and 8 to their exit on the right; closes the "Objective complete" box. */
    static void crossPlainLevel()
    {
        // Pixel targets of the route past the walls; each walk must end within 15 s.
        walk(DOWN, 246);
        walk(RIGHT, 299);
        walk(UP, 62);
        walk(RIGHT, 407);
        walk(DOWN, 246);
        toExit();
        closeBox();
    }

    /** Presses fire on the loading screen (its "press any key") until the main menu shows. */
    static void loadToMenu()
    {
        // Waiting for screen 5 first keeps a menu still on screen 7 from ending the wait below at
        // once.
        waitScreen(5, 10000);
        waitFor(new Check() { public boolean ok() {
            if (GameScreen.buttonMode == 5)
                press(FIRE);
            return GameScreen.buttonMode == 7;
        } }, 20000);
        // The wait above already saw screen 7; this adds the settle pause and fails if the screen
        // changed again.
        waitScreen(7, 100);
    }

    /** The RGB colour at x, y of the game's screen buffer. */
    static int pixel(int x, int y)
    {
        javax.microedition.lcdui.Image img;
        try {
            // buffer is a private static Image of GameCanvas, so it is read by reflection.
            java.lang.reflect.Field f = GameCanvas.class.getDeclaredField("buffer");
            f.setAccessible(true);
            img = (javax.microedition.lcdui.Image) f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB gives ARGB; the mask drops alpha, so results compare with 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    static void hold(int keyCode, long ms)
    {
        // A check that never passes holds the key for the full ms.
        holdUntil(keyCode, new Check() { public boolean ok() { return false; } }, ms);
    }

    /** Holds a key until check passes or ms pass: the game moves per frame, so a slow host only takes longer. */
    static boolean holdUntil(int keyCode, Check check, long ms)
    {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        boolean ok = waitFor(check, ms);
        // Released even when the wait timed out, so the key never stays down.
        display.keyReleased(keyCode);
        sleep(100);
        return ok;
    }

    /** Holds a direction key until the player's x (y for UP and DOWN) reaches the pixel to. */
    static void walk(final int keyCode, final int to)
    {
        final boolean vertical = keyCode == UP || keyCode == DOWN, back = keyCode == UP || keyCode == LEFT;
        if (!holdUntil(keyCode, new Check() { public boolean ok() {
                // Positions are fixed point with 8 fraction bits.
                int at = px(vertical ? GameScreen.player.posY : GameScreen.player.posX);
                // UP and LEFT lower the coordinate, so they stop at or below to.
                return back ? at <= to : at >= to;
            } }, 15000))
            throw new AssertionError("the player did not reach " + to + " with key " + keyCode);
    }

    /** Holds RIGHT until the exit's "Objective complete" box is fully open. */
    static void toExit()
    {
        // dialogType 0, dialogState -1 and slideWidth equal to boxW: the box has slid to its full
        // width.
        if (!holdUntil(RIGHT, new Check() { public boolean ok() { return read("dialogType") == 0 && read("dialogState") == -1 && read("slideWidth") == read("boxW"); } }, 20000))
            throw new AssertionError("the exit's box did not open, at x " + px(GameScreen.player.posX));
    }

    static int px(int fixed)
    {
        // Drops 8 fraction bits: 20480 gives 80; the arithmetic shift floors, so -1 gives -1.
        return fixed >> 8;
    }

    /** Reads a (private) static int or boolean field of GameScreen. */
    static int read(String name)
    {
        Object v = field(name);
        // Booleans read as 1 or 0, so callers compare ints only.
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    static Object field(String name)
    {
        try {
            java.lang.reflect.Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            // get(null) needs a static field; an instance field throws, wrapped below.
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** In play: opens the pause menu, picks item and answers yes to its question. */
    static void pauseAndConfirm(int item, int question)
    {
        press(SOFT_RIGHT);
        waitScreen(11, 5000);
        choose(item);
        waitQuestion(question, 5000);
        press(UP);
        press(FIRE);
    }

    /** Waits until the yes/no question with text id is shown (screen 18's overlay). */
    static void waitQuestion(final int textId, long ms)
    {
        // overlayMode 1 shows a question; questionId must match too, so another question does not
        // count.
        if (!waitFor(new Check() { public boolean ok() { return read("overlayMode") == 1 && read("questionId") == textId; } }, ms))
            throw new AssertionError("question " + textId + " not shown, at screen " + GameScreen.buttonMode);
        sleep(200);
    }

    static void sleep(long ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so tests need no throws clauses.
            throw new RuntimeException(e);
        }
    }

    /** The record the game keeps in its record store (it keeps one store). */
    static byte[] savedRecord()
    {
        try {
            // listRecordStores gives null when no store exists, so [0] throws and this reports no
            // store.
            return GameCanvas.loadRecord(javax.microedition.rms.RecordStore.listRecordStores()[0]);
        } catch (RuntimeException e) {
            throw new AssertionError("no record store");
        }
    }
}
