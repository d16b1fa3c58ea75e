/*
 * Holds RIGHT in level 0. After 0.7 s the player must have moved more than 20 pixels. After 2.5 s
 * more it must rest between x 120 and 160, and the buffer pixel for world point (168, 100) must be
 * 0x5A5A6E.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest
{
    @Test
    public void playStartsLevel0WhereTheRightKeyMovesThePlayerUpToAWall()
    {
        Emu.play();
        Actor player = GameScreen.player;
        // px shifts the fixed-point value right 8 bits, so 0x2800 becomes x 40.
        int x0 = Emu.px(player.posX);
        Emu.hold(Emu.RIGHT, 700);
        int x1 = Emu.px(player.posX);
        assertTrue("moved right from " + x0 + " to " + x1, x1 > x0 + 20);
        Emu.hold(Emu.RIGHT, 2500);
        int x2 = Emu.px(player.posX);
        assertTrue("stopped by the wall at x 160, at " + x2, x2 > 120 && x2 < 160);
        assertEquals("the wall is drawn", 0x5A5A6E, Emu.pixel(168 - Sprite.viewX(1), 100 - Sprite.viewY(1)));
    }
}
