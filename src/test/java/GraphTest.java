/*
 * Checks that Graph keeps one Edge per pair of cells with a use count, lists every traversal in
 * edges, and unwinds that history newest first on retreat, dropping a cell once nothing refers to
 * it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class GraphTest
{
	@Test
	public void aRetracedEdgeIsCountedAndRetreatUndoesStepsInOrder()
	{
		Graph g = new Graph();
		Cell a = g.addNode(0, 0);
		Cell b = g.addNode(1, 0);
		g.addNode(0, 0);

		// Back over the same edge: one Edge, in the history twice
		assertEquals(2, g.edges.size());
		Edge e = (Edge) g.edges.elementAt(0);
		assertSame(e, g.edges.elementAt(1));
		assertEquals(2, e.count);
		assertEquals(2, a.refCount);

		// retreat is given the current cell and returns the one stepped back to.
		assertSame(b, g.retreat(a));
		assertEquals(1, e.count);
		assertSame(a, g.getNode(a));

		assertSame(a, g.retreat(b));
		assertEquals(0, g.edges.size());
		assertNull(g.getNode(b));
	}
}
