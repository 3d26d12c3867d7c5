/*
 * Checks that in the intro the chaser walks every edge of the level's path by itself, after which
 * play starts with a player chaser at the origin. It also checks that a key pressed while the game
 * thread waits on the canvas lock still starts play with no target left over.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class IntroTest extends Phone
{
	@Test
	public void theIntroChaserWalksThePathBeforePlay() throws Exception
	{
		InkCanvas canvas = Phone.start();
		// The first 5 leaves the title and the second chooses level 1.
		Phone.press(canvas, Canvas.KEY_NUM5);
		Phone.press(canvas, Canvas.KEY_NUM5);
		assertEquals(3, InkCanvas.state);
		assertFalse(canvas.chaser.userControlled);
		Graph walked = canvas.chaser.cells;

		Phone.waitFor(() -> InkCanvas.state == 1);
		Graph path = LevelRenderer.path;
		for (int i = 0; i < path.edges.size(); i++)
			assertNotNull(walked.findEdge((Edge) path.edges.elementAt(i)));
		// The same count as well as the same edges, so no edge was walked twice.
		assertEquals(path.edges.size(), walked.edges.size());

		assertTrue(canvas.chaser.userControlled);
		assertEquals(0, canvas.chaser.cells.edges.size());
		assertEquals(LevelRenderer.originX, canvas.chaser.positionX);
	}

	@Test
	public void skippingTheIntroLeavesTheChaserFreeToSteer() throws Exception
	{
		InkCanvas canvas = Phone.start();
		Phone.press(canvas, Canvas.KEY_NUM5);
		Phone.press(canvas, Canvas.KEY_NUM5);
		// The key comes while the game thread waits for the canvas to update the intro
		synchronized (canvas)
		{
			Thread.sleep(100);
			Phone.press(canvas, Canvas.KEY_NUM0);
		}
		// Long enough for the waiting intro update to run and see play already started.
		Thread.sleep(200);
		assertEquals(1, InkCanvas.state);
		assertFalse(canvas.chaser.hasTarget);
	}
}
