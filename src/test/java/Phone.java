import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.After;
import org.microemu.app.Headless;

/**
 * Starts InkMIDlet in MicroEmulator's headless phone, in this JVM, and drives it as a player would.
 * A test that extends it has the MIDlet closed after each test.
 */
public class Phone
{
	/** The Back command a player presses; the phone must be started first. */
	public static Command back()
	{
		return new Command("Back", Command.BACK, 1);
	}

	/** Starts the MIDlet with these emulator options and waits for its canvas. */
	public static InkCanvas start(String... options) throws Exception
	{
		String[] args = new String[options.length + 3];
		args[0] = "--appclassloader";
		args[1] = "system";
		args[2] = "InkMIDlet";
		System.arraycopy(options, 0, args, 3, options.length);
		Headless.main(args);
		waitFor(() -> InkCanvas.instance != null && InkCanvas.instance.isShown());
		return InkCanvas.instance;
	}

	/** Closes the MIDlet as the phone does, so that the next start is a fresh one. */
	@After
	public void stop() throws Exception
	{
		if (InkCanvas.instance != null)
			InkCanvas.instance.midlet.destroyApp(true);
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(5);
		}
	}

	public static void press(InkCanvas canvas, int key)
	{
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	/** Chooses a menu entry (0 is level 1) and skips the intro to play. */
	public static void play(InkCanvas canvas, int entry) throws InterruptedException
	{
		press(canvas, Canvas.KEY_NUM5);
		for (int i = 0; i < entry; i++)
			press(canvas, Canvas.KEY_NUM8);
		press(canvas, Canvas.KEY_NUM5);
		waitFor(() -> InkCanvas.state == 3);
		press(canvas, Canvas.KEY_NUM5);
		waitFor(() -> InkCanvas.state == 1);
	}

	/** Presses a key in play and waits until the chaser has taken its step, or the level ended. */
	public static void steer(InkCanvas canvas, int... keys) throws InterruptedException
	{
		for (int key : keys)
		{
			press(canvas, key);
			waitFor(() -> InkCanvas.state != 1 || canvas.chaser.direction == -1 &&
				canvas.chaser.directionTimer == 0 && canvas.chaser.state == 8);
		}
	}
}
