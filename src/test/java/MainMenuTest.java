/*
 * From item 0, DOWN gives 1, and two UPs wrap through 0 to the last item. DOWN from the last item
 * returns to 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest
{
    @Test
    public void keysMoveTheSelectionAndWrap()
    {
        Emu.start();
        Emu.toMainMenu();
        assertEquals(0, GameScreen.itemIndex);
        Emu.press(Emu.DOWN);
        assertEquals(1, GameScreen.itemIndex);
        Emu.press(Emu.UP);
        Emu.press(Emu.UP);
        assertEquals(GameScreen.itemCount - 1, GameScreen.itemIndex);
        Emu.press(Emu.DOWN);
        assertEquals(0, GameScreen.itemIndex);
    }
}
