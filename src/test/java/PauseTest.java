/*
 * Checks that a pause longer than the anger and death times leaves the chaser as it was on resume:
 * standing, with no dot on its cell, in the same place, and with its one step.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PauseTest extends Phone
{
	@Test
	public void aLongPauseChargesNoIdleTime() throws Exception
	{
		InkCanvas canvas = Phone.start();
		Phone.play(canvas, 0);
		Phone.steer(canvas, Canvas.KEY_NUM6);
		int x = canvas.chaser.positionX;

		// Back in play pauses it, and Back on the pause screen resumes.
		canvas.midlet.commandAction(Phone.back(), canvas);
		assertEquals(2, InkCanvas.state);
		// Longer than the chaser's anger (1 s) and death (3 s) times
		Thread.sleep(3300);
		canvas.midlet.commandAction(Phone.back(), canvas);
		assertEquals(1, InkCanvas.state);
		Thread.sleep(200);

		assertEquals(8, canvas.chaser.state);
		assertEquals(0, canvas.chaser.currentCell.dotLevel);
		assertEquals(x, canvas.chaser.positionX);
		assertEquals(1, canvas.chaser.cells.edges.size());
	}
}
