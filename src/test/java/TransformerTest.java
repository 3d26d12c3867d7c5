import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class TransformerTest
{
	private static Graph graph(int... xy)
	{
		Graph g = new Graph();
		for (int i = 0; i < xy.length; i += 2)
			g.addNode(xy[i], xy[i + 1]);
		return g;
	}

	private static int judge(Graph path, Graph drawing, int op)
	{
		Transformer t = new Transformer(path);
		t.checkTransform(drawing, op);
		return t.resultCode;
	}

	@Test
	public void resultCodes()
	{
		// A triangle with a tail, so that a drawing can go round it twice without leaving it
		Graph path = graph(0, 0, 1, 0, 1, 1, 0, 0, 0, 1);

		assertEquals(0, judge(path, graph(0, 0, 1, 0, 1, 1, 0, 0, 0, 1), 0));

		Graph blotted = graph(0, 0, 1, 0, 1, 1, 0, 0, 0, 1);
		blotted.getNode(new Cell(1, 0)).dotLevel = 3;
		assertEquals(1, judge(path, blotted, 0));

		// The blots of one drawing are not held against the next
		Transformer transformer = new Transformer(path);
		transformer.checkTransform(blotted, 0);
		transformer.checkTransform(graph(0, 0, 1, 0, 1, 1, 0, 0, 0, 1), 0);
		assertEquals(0, transformer.resultCode);

		assertEquals(2, judge(path, graph(0, 0, 1, 0, 1, 1, 0, 0, 1, 0, 1, 1, 0, 0, 0, 1), 0));
		assertEquals(3, judge(path, graph(0, 0, 1, 0, 1, 1, 0, 0, 0, 1, 1, 2), 0));

		// Part of the path: no final code yet
		assertEquals(4, judge(path, graph(0, 0, 1, 0), 0));
	}

	@Test
	public void eachOpMatchesItsMirrorImageAndRestoresTheDrawing()
	{
		// An L, which no op maps onto itself
		Graph path = graph(0, 0, 1, 0, 2, 0, 2, 1);

		Graph acrossVertical = graph(0, 0, -1, 0, -2, 0, -2, 1);
		assertEquals(0, judge(path, acrossVertical, 1));
		assertNotEquals(0, judge(path, acrossVertical, 2));

		assertEquals(0, judge(path, graph(0, 0, 1, 0, 2, 0, 2, -1), 2));

		Graph acrossDiagonal = graph(0, 0, 0, -1, 0, -2, -1, -2);
		assertEquals(0, judge(path, acrossDiagonal, 3));
		assertNotEquals(0, judge(path, acrossDiagonal, 0));
		assertEquals(-1, acrossDiagonal.current.cellX);
		assertEquals(-2, acrossDiagonal.current.cellY);
	}
}
