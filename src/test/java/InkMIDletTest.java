/*
 * Starts the MIDlet with file record stores in a temporary home, goes from title to menu and back,
 * then destroys and restarts it to see highestLevel kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class InkMIDletTest extends Phone
{
	@Test
	public void startShowsTitleMenuAndKeepsProgressAcrossRestart() throws Exception
	{
		// File record stores live under user.home: a fresh one for this test
		System.setProperty("user.home", Files.createTempDirectory("phone").toString());
		InkCanvas canvas = Phone.start("--rms", "file");
		assertSame(canvas, Display.getDisplay(canvas.midlet).getCurrent());
		assertEquals(0, InkCanvas.state);
		assertEquals(1, canvas.highestLevel);

		Phone.press(canvas, Canvas.KEY_NUM0);
		assertEquals(5, InkCanvas.state);
		// Back on the menu returns to the title.
		canvas.midlet.commandAction(Phone.back(), canvas);
		assertEquals(0, InkCanvas.state);

		canvas.highestLevel = 3;
		// Destroying the MIDlet clears instance, and the restart below reads the saved level.
		canvas.midlet.destroyApp(true);
		assertEquals(null, InkCanvas.instance);

		assertEquals(3, Phone.start("--rms", "file").highestLevel);
	}
}
