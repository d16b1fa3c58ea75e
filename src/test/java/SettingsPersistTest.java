/*
 * Runs this class's main twice, each time in a child JVM that shares a temporary user.home holding
 * a file record store. The save run cheats, sets easy and enters the level two rows down. The load
 * run only boots to the menu and prints saveData[8], difficulty and saveSlot, which must match
 * what the save run set.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/** Runs the game twice in child JVMs sharing one file record store (user.home). */
public class SettingsPersistTest
{
    @Test
    public void unlockedLevelsDifficultyAndContinueLevelSurviveARestart() throws Exception
    {
        // createTempFile gives a unique name, which is deleted and then recreated as a directory.
        File home = File.createTempFile("rms", "");
        home.delete();
        home.mkdirs();
        run(home, "save");
        // 9 is the unlocked count from the cheat, 0 is easy, and 2 is the level two DOWN presses
        // select.
        assertEquals("9 0 2", run(home, "load"));
    }

    private static String run(File home, String step) throws Exception
    {
        // The child gets the test's class path and the temporary directory as user.home.
        Process p = new ProcessBuilder("java", "-Djava.awt.headless=true", "-Duser.home=" + home,
            "-cp", System.getProperty("java.class.path"), "SettingsPersistTest", step).redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line, last = null;
        // Emulator output is merged in and ignored; only the last line starting with STATE is
        // kept.
        while ((line = in.readLine()) != null)
            if (line.startsWith("STATE "))
                last = line.substring(6);
        // Waiting makes the save run exit, with its record written, before the load run starts.
        p.waitFor();
        return last;
    }

    /** save: cheat, easy difficulty, start level 3; load: print what the record brought back. */
    public static void main(String[] args)
    {
        // "file" keeps the store on disk under user.home rather than in memory.
        Emu.start(400, 188, "file");
        try {
            Emu.toMainMenu();
            if (args[0].equals("save")) {
                Emu.touch(20, 20, 3300);
                Emu.choose(33);
                Emu.waitScreen(9, 5000);
                Emu.choose(41);
                Emu.waitScreen(15, 5000);
                Emu.choose(42);
                // Fire clears the overlay raised by picking easy, and two right soft keys back out
                // to the main menu.
                Emu.press(Emu.FIRE);
                Emu.press(Emu.SOFT_RIGHT);
                Emu.press(Emu.SOFT_RIGHT);
                Emu.waitScreen(7, 5000);
                Emu.choose(26);
                Emu.waitScreen(8, 5000);
                Emu.press(Emu.DOWN);
                Emu.press(Emu.DOWN);
                Emu.press(Emu.FIRE);
                Emu.enterLevel();
            }
            System.out.println("STATE " + GameScreen.saveData[8] + " " + GameScreen.difficulty + " " + GameScreen.saveSlot);
        } finally {
            // Exiting here ends the child even when a step throws, so run's read loop reaches end
            // of stream.
            System.exit(0);
        }
    }
}
