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
        Emu.waitFor(new Emu.Check() { public boolean ok() { return GameScreen.connection.health < 100; } }, 15000);
        assertTrue("hurt by the enemy", GameScreen.connection.health < 100);
        for (int i = 0; i < 8 && enemy.active; i++)
            Emu.press(Emu.FIRE);
        Emu.waitFor(new Emu.Check() { public boolean ok() { return !enemy.active; } }, 3000);
        assertFalse("the enemy is down", enemy.active);
        assertTrue("the player lives", GameScreen.connection.health > 0);
        assertEquals("one enemy defeated", 1, GameScreen.baseScore);
    }
}
