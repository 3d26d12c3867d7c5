/*
 * Plays level 1 through the phone: tracing its path with keypad steps wins it clean and unlocks
 * level 2, while emptying the ink twice loses it.
 */
import static javax.microedition.lcdui.Canvas.KEY_NUM0;
import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM3;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static javax.microedition.lcdui.Canvas.KEY_NUM8;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PlayTest extends Phone
{
	@Test
	public void tracingLevelOneWinsItAndListsLevelTwo() throws Exception
	{
		InkCanvas canvas = Phone.start();
		Phone.play(canvas, 0);
		assertEquals(LevelRenderer.originX, canvas.chaser.positionX);
		assertEquals(LevelRenderer.originY, canvas.chaser.positionY);

		// A step off the path and back is taken back
		Phone.steer(canvas, KEY_NUM2, KEY_NUM8);
		// The five steps of level 1's path, drawn from its origin.
		Phone.steer(canvas, KEY_NUM6, KEY_NUM3, KEY_NUM8, KEY_NUM4, KEY_NUM8);
		assertEquals(6, InkCanvas.state);
		assertEquals(0, canvas.result);
		// Winning the highest unlocked level unlocks the next.
		assertEquals(2, canvas.highestLevel);

		Phone.press(canvas, KEY_NUM0);
		assertEquals(5, InkCanvas.state);
	}

	@Test
	public void runningOutOfInkTwiceLosesTheLevel() throws Exception
	{
		InkCanvas canvas = Phone.start();
		Phone.play(canvas, 0);

		// The first empty inkwell costs a retry and refills the ink, and play goes on.
		canvas.chaser.energy = 0;
		Phone.steer(canvas, KEY_NUM6);
		assertEquals(1, InkCanvas.state);
		assertEquals(LevelRenderer.speed, canvas.chaser.energy);

		canvas.chaser.energy = 0;
		Phone.steer(canvas, KEY_NUM3);
		assertEquals(6, InkCanvas.state);
		assertEquals(-1, canvas.result);
		// A lost level unlocks nothing.
		assertEquals(1, canvas.highestLevel);
	}
}
