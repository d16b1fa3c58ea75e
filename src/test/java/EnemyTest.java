/*
 * Starts level 0 and tracks the actor with id 23 until the player loses health. It then presses
 * fire until that actor goes inactive, and checks that the player lives and baseScore is 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemyTest
{
    @Test
    public void anEnemyOfLevel0ComesAndHurtsThePlayerWhoStrikesItDownWithFire()
    {
        Emu.play();
        final Actor enemy = Actor.findById(23);
        final int[] straight = new int[1];
        Emu.waitFor(new Emu.Check() { public boolean ok() {
            // Between 25 and 65 degrees off the axes, the player lies on a diagonal from the enemy.
            int dx = Math.abs(GameScreen.player.posX - enemy.posX), dy = Math.abs(GameScreen.player.posY - enemy.posY);
            // Worked example: dx 100 and dy 100 give 10000, which is above 4700 and below 21400,
            // so the poll is counted when the enemy is in action 129 and faces an even direction.
            if (enemy.action == 129 && dy * 100 > dx * 47 && dy * 100 < dx * 214 && enemy.direction % 2 == 0)
                straight[0]++;
            return GameScreen.player.health < 100; } }, 15000);
        assertEquals("the enemy comes along the diagonal to the player", 0, straight[0]);
        assertTrue("hurt by the enemy", GameScreen.player.health < 100);
        // The loop makes at most eight presses and stops once the enemy is down, so no extra fire
        // reaches the game.
        for (int i = 0; i < 8 && enemy.active; i++)
            Emu.press(Emu.FIRE);
        // The wait gives the game time to handle the last hit.
        Emu.waitFor(new Emu.Check() { public boolean ok() { return !enemy.active; } }, 3000);
        assertFalse("the enemy is down", enemy.active);
        assertTrue("the player lives", GameScreen.player.health > 0);
        assertEquals("one enemy defeated", 1, GameScreen.baseScore);
    }
}
