/*
 * Boots the game and waits for screens 2, 5, then 4 in turn, each within its own timeout.
 */
import org.junit.Test;

public class BootTest
{
    @Test
    public void bootsThroughLogoAndLoadingToTheTitle()
    {
        Emu.start();
        Emu.waitScreen(2, 10000);
        Emu.waitScreen(5, 20000);
        Emu.waitScreen(4, 20000);
    }
}
