/*
 * Runs the application lifecycle around a single InkCanvas. The first start builds the canvas,
 * shows it, makes this object its command listener and runs it on its own thread. Later starts
 * restore the screen saved at pause. Destroy saves through the canvas, waits for its thread to end
 * and clears shared statics. Commands are routed by InkCanvas.state.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class InkMIDlet extends MIDlet implements CommandListener
{

	public InkCanvas canvas;
	public Thread thread;
	public Displayable previousDisplayable;

	public final void startApp() throws MIDletStateChangeException
	{
		// A null instance means no live canvas exists, either at first launch or after destroyApp
		// cleared it.
		if (InkCanvas.instance == null)
		{
			canvas = new InkCanvas(this);

			canvas.setCommandListener(this);
			Display.getDisplay(this).setCurrent(canvas);

			try
			{
				thread = new Thread(canvas);
				thread.start();
			}
			catch (Error e)
			{
				// If the canvas thread cannot be created or started, the app shuts down instead of
				// showing a frozen canvas.
				destroyApp(false);
				notifyDestroyed();
			}
		}
		else
		{
			Display.getDisplay(this).setCurrent(previousDisplayable);
		}
	}

	public final void pauseApp()
	{
		InkCanvas.startTimer();
		// Saved so the next startApp can bring back whatever screen was showing.
		previousDisplayable = Display.getDisplay(this).getCurrent();
	}

	public final void destroyApp(boolean unconditional)
		throws MIDletStateChangeException
	{
		if (canvas != null)
			canvas.saveAndExit();

		if (thread != null)
		{
			// Polls every 100 ms until the canvas thread has finished; interruptions are ignored
			// and the wait goes on.
			while (thread.isAlive())
				try
				{
					Thread.sleep(100L);
				}
				catch (Exception e)
				{
				}
			thread = null;
		}

		// Clearing these statics lets a later startApp see a null instance and rebuild everything.
		canvas = null;
		InkCanvas.instance = null;
		Chaser.cursorSprites = null;
		Chaser.sprites = null;
		LevelRenderer.tiles = null;
		LevelRenderer.pathX = null;
		LevelRenderer.pathY = null;
		LevelRenderer.path = null;
		LevelRenderer.palette = null;
		System.gc();

		notifyDestroyed();
	}

	public void commandAction(Command c, Displayable d)
	{
		if (c == InkCanvas.sendCommand)
		{
			Display.getDisplay(this).setCurrent(canvas);

			canvas.sendRegistrationKey();

			InkCanvas.repaintNeeded = true;
		}
		else
		{
			switch (c.getCommandType())
			{
				case Command.BACK:
				case Command.CANCEL:
					if (canvas == null)
						break;

					// A screen other than the canvas is replaced by the canvas, and a repaint is
					// flagged for it.
					if (Display.getDisplay(this).getCurrent() != canvas)
					{
						InkCanvas.repaintNeeded = true;
						Display.getDisplay(this).setCurrent(canvas);
					}

					// States other than 1, 2, 5, 6 and 7 only bring the canvas back.
					switch (InkCanvas.state)
					{
						case 1:
							canvas.checkLevelExit();
							break;

						case 2:
							canvas.resumeGame();
							break;

						case 5:
							canvas.returnToTitle();
							break;

						case 6:
							canvas.goBack();
							break;

						case 7:
							canvas.returnToMenu();
							break;
					}
			}
		}
	}
}
