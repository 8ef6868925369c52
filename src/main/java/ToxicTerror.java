/*
 * Creates the GameCanvas only when none exists yet and makes it current on every start. quit calls
 * destroyApp(true) and then notifyDestroyed, which tells the host the MIDlet has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts. It shows one GameCanvas, and shows the same canvas again after a
 * pause.
 */
public final class ToxicTerror extends MIDlet {
	private GameCanvas canvas;

	public void startApp()
	{
		if (canvas == null)
			canvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp()
	{
	}

	public void destroyApp(boolean unconditional)
	{
	}

	/**
	 * Called by the menu's quit entry.
	 */
	public void quit()
	{
		destroyApp(true);
		notifyDestroyed();
	}
}
