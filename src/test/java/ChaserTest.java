/*
 * Drives a lone Chaser with update, frame by frame, covering ink spent per step and retries, dying
 * on the way to a target, drawing the trail mid-step, and idling.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * A chaser of its own beside the running game; the game loop keeps InkCanvas.currentTime at the
 * real time.
 */
public class ChaserTest extends Phone
{
	private Chaser chaser;

	@Before
	public void pursue() throws Exception
	{
		start();
		chaser = new Chaser();
		chaser.loadImages();
		chaser.setPursuing(true);
	}

	/**
	 * 100 updates are enough for one step to finish and the chaser to stand again.
	 */
	private void runUntilStanding()
	{
		for (int i = 0; i < 100; i++)
			chaser.update();
	}

	@Test
	public void stepsSpendEnergyAndDeathCostsARetry()
	{
		// A fresh chaser starts with 99 ink, and a step costs one.
		assertEquals(99, chaser.energy);
		chaser.toggleDirRight();
		runUntilStanding();
		assertEquals(LevelRenderer.cellSize, chaser.positionX);
		assertEquals(98, chaser.energy);

		// A step back undoes the step and costs two
		chaser.toggleDirLeft();
		runUntilStanding();
		// retreat takes the edge off the history, so the graph is empty again.
		assertEquals(0, chaser.cells.edges.size());
		assertEquals(96, chaser.energy);

		chaser.energy = 0;
		chaser.toggleDirRight();
		runUntilStanding();
		// With no ink the step still ends standing (state 8), with one retry spent and the ink
		// refilled to LevelRenderer.speed.
		assertEquals(8, chaser.state);
		assertEquals(1, chaser.retriesLeft);
		assertEquals(LevelRenderer.speed, chaser.energy);

		chaser.energy = 0;
		chaser.toggleDirRight();
		runUntilStanding();
		assertEquals(Chaser.STATE_DYING, chaser.state);
		assertEquals(0, chaser.retriesLeft);
	}

	@Test
	public void aChaserOnItsWayToATargetDiesWhenItsInkRunsOut()
	{
		chaser.setTarget(3, 0);
		chaser.energy = 0;
		for (int i = 0; i < 100 && chaser.state != Chaser.STATE_DYING; i++)
			chaser.update();
		assertEquals(Chaser.STATE_DYING, chaser.state);
		// It dies one cell along, at the end of the step it was taking.
		assertEquals(LevelRenderer.cellSize, chaser.positionX);
	}

	@Test
	public void theTrailReachesTheCursorMidStep()
	{
		// A step right from cell 0, which stays cell 0 when truncated
		chaser.toggleDirRight();
		chaser.update();
		chaser.update();
		assertEquals(2, chaser.positionX);

		Image image = Image.createImage(20, 20);
		Graphics g = image.getGraphics();
		g.translate(10, 10);
		chaser.render(g);
		int[] pixel = new int[1];
		// Pixel (11, 10) is one right of the translated origin, inside the partial step, so it
		// must have the trail colour.
		image.getRGB(pixel, 0, 1, 11, 10, 1, 1);
		assertEquals(chaser.palette[2], pixel[0]);
	}

	@Test
	public void idlingInksTheCellThenAngersThenKills()
	{
		chaser.update();
		// An idle time of 1.5 s inks the chaser's cell one level and spends one ink.
		chaser.lastMazeAdvanceTime = InkCanvas.currentTime - 1500;
		chaser.update();
		assertEquals(1, chaser.currentCell.dotLevel);
		assertEquals(98, chaser.energy);

		// A full cell takes no more dots, so 2 s of idling angers the chaser (state 9) instead.
		chaser.currentCell.dotLevel = chaser.palette.length;
		chaser.lastMazeAdvanceTime = InkCanvas.currentTime - 2000;
		chaser.update();
		assertEquals(9, chaser.state);
		assertEquals(chaser.palette.length, chaser.currentCell.dotLevel);

		// An idle time of 4 s kills it.
		chaser.lastMazeAdvanceTime = InkCanvas.currentTime - 4000;
		chaser.update();
		assertEquals(Chaser.STATE_DYING, chaser.state);
	}
}
