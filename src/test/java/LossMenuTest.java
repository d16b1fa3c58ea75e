/*
 * Lets level 0 kill the player, answers no (DOWN, then FIRE) to retry question 59 and expects the
 * main menu.
 */
import org.junit.Test;

public class LossMenuTest
{
    @Test
    public void answeringNoToTheRetryQuestionGoesToTheMainMenu()
    {
        Emu.play();
        Emu.waitQuestion(59, 40000);
        Emu.press(Emu.DOWN);
        Emu.press(Emu.FIRE);
        Emu.loadToMenu();
    }
}
