/*
 * After New game (27), picks easy (42) on the difficulty screen, enters level 0 and checks that
 * the first hit takes health from 100 to 95.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DifficultyTest
{
    @Test
    public void onEasyTheFirstEnemyHitOfLevel0CostsFiveHealth()
    {
        Emu.start();
        Emu.toMainMenu();
        Emu.choose(27);
        Emu.waitScreen(15, 5000);
        Emu.choose(42);
        Emu.enterLevel();
        Emu.waitFor(new Emu.Check() { public boolean ok() { return GameScreen.player.health < 100; } }, 15000);
        assertEquals(95, GameScreen.player.health);
    }
}
