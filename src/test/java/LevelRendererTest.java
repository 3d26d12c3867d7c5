/*
 * Loads the shipped level files, checks the fields parsed for level 1, checks that a missing file
 * returns false and keeps the loaded level, and checks that each level's path, mapped by its type,
 * is judged a clean win.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelRendererTest extends Phone
{
	@Test
	public void loadsAShippedLevelAndRefusesAMissingOne() throws Exception
	{
		start();
		LevelRenderer renderer = new LevelRenderer();
		assertTrue(renderer.loadLevel("/level1.dat"));
		int cell = LevelRenderer.cellSize;
		assertEquals(0, LevelRenderer.levelType);
		assertEquals(-2 * cell, LevelRenderer.originX);
		assertEquals(0, LevelRenderer.originY);
		// Six path points give five edges.
		assertEquals(5, LevelRenderer.path.edges.size());
		assertEquals(-2 * cell, LevelRenderer.pathX[0]);
		assertEquals(-cell, LevelRenderer.pathX[5]);
		assertEquals(cell, LevelRenderer.pathY[5]);
		assertEquals(9, LevelRenderer.tiles.length);
		assertEquals(5, LevelRenderer.tiles[4].shape);

		assertFalse(renderer.loadLevel("/level9.dat"));
		// The failed load left level 1 in place.
		assertEquals(5, LevelRenderer.path.edges.size());
	}

	/** The path's image under the level's op, drawn from the origin, wins each shipped level. */
	@Test
	public void eachLevelIsWonByDrawingItsPathAsItsTypeAsks() throws Exception
	{
		start();
		LevelRenderer renderer = new LevelRenderer();
		for (int level = 1; level <= InkCanvas.LEVEL_COUNT; level++)
		{
			assertTrue(renderer.loadLevel("/level" + level + ".dat"));
			int type = LevelRenderer.levelType;
			assertEquals(level - 1, type);

			int cell = LevelRenderer.cellSize;
			Graph drawing = new Graph();
			for (int i = 0; i < LevelRenderer.pathX.length; i++)
			{
				// Path coordinates are in pixels; dividing by cellSize gives the cell numbers the
				// graph uses.
				int x = LevelRenderer.pathX[i] / cell;
				int y = LevelRenderer.pathY[i] / cell;
				if (type == 1)
					x = -x;
				else if (type == 2)
					y = -y;
				else if (type == 3)
				{
					int t = x;
					x = -y;
					y = -t;
				}
				// The mapped first point must be the origin that play starts from.
				if (i == 0)
				{
					assertEquals(LevelRenderer.originX, x * cell);
					assertEquals(LevelRenderer.originY, y * cell);
				}
				drawing.addNode(x, y);
			}

			Transformer transformer = new Transformer(LevelRenderer.path);
			transformer.checkTransform(drawing, type);
			// 0 is the clean result, the first entry of RESULTS.
			assertEquals("level " + level, 0, transformer.resultCode);
		}
	}
}
