/*
 * MIDlet entry point. The constructor stores the running instance in a static field. startApp
 * creates and starts a GameScreen only while none exists. destroyApp stops sounds, shuts the
 * canvas down and drops that screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftJUPK extends MIDlet
{

    public GloftJUPK()
    {
    	instance = this;
    }

    public final void startApp()
    {
        // A resume after pauseApp finds the screen already built, so the game is not restarted.
        if(game == null)
        {
            game = new GameScreen(this, Display.getDisplay(this));
            game.start();
        }
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
        if(game != null)
        {
        	GameScreen.stopAllSounds();
            GameCanvas.shutdown();
            game = null;
        }
    }

    private static GameScreen game = null;
	public static GloftJUPK instance;
}
