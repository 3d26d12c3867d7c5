/*
 * Records a walk over grid cells as an ordered list of edges and draws it as an animated trail.
 * Cells live in a 17x17 array indexed by coordinate plus 8, so each coordinate must lie in -8..8.
 * addNode extends the walk from current, reusing an edge already joining the two cells, and
 * retreat pops the last step. configure fills static animation state that drawTrail advances on
 * each call. With visible above zero, a window of that many edges slides round the list. Otherwise
 * the whole trail changes colour. The statics are shared by every Graph instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Graph
{
	/**
	 * Index of the first edge in the moving window; the draw loops wrap it to 0 once it reaches
	 * edges.size().
	 */
	public static int offset = 0;
	/**
	 * Window length in edges; 0 means draw every edge in one colour.
	 */
	public static int visible = 10;
	/**
	 * Time that must pass on InkCanvas.currentTime between animation steps; 0 steps on every call.
	 */
	public static int delay = 0;
	/**
	 * Picks the transform in drawTrail: 0 and 4 draw as is, 1 negates x, 2 negates y, 3 swaps and
	 * negates both; other values draw nothing.
	 */
	public static int mode = 0;
	/**
	 * Index into the colours array, kept within 0..colors.length-1 by the wrap in each draw
	 * method.
	 */
	public static int frame = 0;
	public static long lastTick = 0L;

	/**
	 * Steps in walk order; the same Edge object appears once per time the walk crossed it.
	 */
	public Vector edges = new Vector(8, 8);
	/**
	 * Tip of the walk; addNode links from it and retreat moves it back.
	 */
	public Cell current;
	/**
	 * Row is y+8, column is x+8; a slot is null once no step refers to that cell.
	 */
	public Cell nodes[][] = new Cell[17][17];

	/**
	 * Empty graph with no start cell; the first addNode call sets one.
	 */
	public Graph()
	{
	}

	/**
	 * Feeds the coordinate pairs to addNode in order, so x[0],y[0] becomes the start; y needs at
	 * least x.length entries.
	 */
	public Graph(int x[], int y[])
	{
		edges = new Vector(289);

		for (int i = 0; i < x.length; i++)
			addNode(x[i], y[i]);
	}

	/**
	 * Undoes the last step when c's cell exists and edges is not empty. Pops the last edge and
	 * lowers its count. Then drops one reference to c's cell and moves current to the end of that
	 * edge not equal to c. Otherwise current is left as it is and returned.
	 */
	public final Cell retreat(Cell c)
	{
		if (nodes[c.cellY + 8][c.cellX + 8] != null && edges.size() > 0)
		{
			Edge e = (Edge) edges.elementAt(edges.size() - 1);
			e.count--;
			edges.removeElementAt(edges.size() - 1);

			// The slot is freed only when its last reference goes, so a cell visited twice
			// survives one retreat.
			if (--nodes[c.cellY + 8][c.cellX + 8].refCount == 0)
				nodes[c.cellY + 8][c.cellX + 8] = null;

			// The popped edge may have been walked in either direction, so its stored from/to
			// order cannot be trusted to give the previous cell.
			if (e.from.isSameCell(c))
				current = e.to;
			else current = e.from;
		}

		return current;
	}

	/**
	 * Adds or re-references the cell at (x, y), links it to current and makes it the new tip.
	 * Example: from a new graph, addNode(0,0) then addNode(1,0) gives one edge; adding (0,0) and
	 * then (1,0) again appends that same edge with count 2.
	 */
	public final Cell addNode(int x, int y)
	{
		if (nodes[y + 8][x + 8] == null)
			nodes[y + 8][x + 8] = new Cell(x, y);
		else
			nodes[y + 8][x + 8].refCount++;

		// The first cell only starts the walk; no edge is made.
		if (current == null)
		{
			current = nodes[y + 8][x + 8];
			return current;
		}

		Edge e = null;

		// Cell.findEdge is asked whether the two cells are already joined, so a crossing back over
		// a step reuses its Edge instead of adding a parallel one.
		if ((e = current.findEdge(nodes[y + 8][x + 8])) == null)
		{
			Edge newEdge = new Edge(current, nodes[y + 8][x + 8]);
			edges.addElement(newEdge);
			current.addEdge(newEdge);
			nodes[y + 8][x + 8].addEdge(newEdge);
		}
		else
		{
			// The reused edge is appended again so the list keeps the full walk order for drawing
			// and retreat.
			e.count++;
			edges.addElement(e);
		}

		current = nodes[y + 8][x + 8];
		return current;
	}

	/**
	 * Looks up this graph's cells at e's endpoint coordinates and asks the from cell for its edge
	 * to the to cell. This lets an edge of another graph be matched here. Returns null when either
	 * cell is absent.
	 */
	public final Edge findEdge(Edge e)
	{
		if (nodes[e.from.cellY + 8][e.from.cellX + 8] != null &&
			nodes[e.to.cellY + 8][e.to.cellX + 8] != null)
			return nodes[e.from.cellY + 8][e.from.cellX + 8].findEdge(
				nodes[e.to.cellY + 8][e.to.cellX + 8]);

		return null;
	}

	/**
	 * Returns null when this graph has no cell at c's coordinates.
	 */
	public final Cell getNode(Cell c)
	{
		return nodes[c.cellY + 8][c.cellX + 8];
	}

	/**
	 * Clamps visible to 0..edges.size(), resets the window start and restarts the step timer from
	 * now.
	 */
	public final void configure(int visible, int delay, int mode)
	{
		if (visible > 0)
		{
			if (visible <= edges.size())
				Graph.visible = visible;
			else Graph.visible = edges.size();
		}
		else Graph.visible = 0;

		// Example: 10 edges with visible 4 gives offset 7. With visible 0, offset is 11, and the
		// wrap in the draw loop sends the first index to 0 so every edge is drawn in order.
		Graph.offset = edges.size() - Graph.visible + 1;
		Graph.delay = delay;
		Graph.mode = mode;
		Graph.lastTick = InkCanvas.currentTime;
	}

	/**
	 * Draws the full walk in colors[0]: first the dots of cells whose dotLevel is above zero, then
	 * every edge. Coordinates are cell times LevelRenderer.cellSize with no translation, so
	 * negative cells give negative pixels.
	 */
	public final void paint(Graphics g, int colors[])
	{
		// With no steps yet, only the start cell's dots are drawn, if there is one.
		if (edges.size() <= 0)
		{
			if (current != null)
				current.drawDots(g, colors);
			return;
		}

		Cell c1 = null;
		Cell c2 = null;
		int rows = nodes.length;
		int columns = nodes[0].length;

		for (int y = 0; y < rows; y++)
			for (int x = 0; x < columns; x++)
				if (nodes[y][x] != null && nodes[y][x].dotLevel > 0)
					nodes[y][x].drawDots(g, colors);

		for (int i = 0; i < edges.size(); i++)
		{
			c1 = ((Edge)edges.elementAt(i)).from;
			c2 = ((Edge)edges.elementAt(i)).to;

			g.setColor(colors[0]);

			// A horizontal or vertical step is one rectangle. With cellSize 10, (0,0)-(2,0) gives
			// fillRect(-1,-1,22,2).
			if (c2.cellX == c1.cellX || c2.cellY == c1.cellY)
				g.fillRect(Math.min(c2.cellX * LevelRenderer.cellSize,
					c1.cellX * LevelRenderer.cellSize) - 1,
						   Math.min(c2.cellY * LevelRenderer.cellSize,
					c1.cellY * LevelRenderer.cellSize) - 1,
							Math.abs(c2.cellX * LevelRenderer.cellSize -
									 c1.cellX * LevelRenderer.cellSize) + 2,
							Math.abs(c2.cellY * LevelRenderer.cellSize -
									 c1.cellY * LevelRenderer.cellSize) + 2);
			else
			{
				// A diagonal step is three one-pixel lines offset vertically by -1, 0 and +1.
				g.drawLine(c2.cellX * LevelRenderer.cellSize,
						   c2.cellY * LevelRenderer.cellSize - 1,
						   c1.cellX * LevelRenderer.cellSize,
						   c1.cellY * LevelRenderer.cellSize - 1);
				g.drawLine(c2.cellX * LevelRenderer.cellSize,
						   c2.cellY * LevelRenderer.cellSize,
						   c1.cellX * LevelRenderer.cellSize,
						   c1.cellY * LevelRenderer.cellSize);
				g.drawLine(c2.cellX * LevelRenderer.cellSize,
						   c2.cellY * LevelRenderer.cellSize + 1,
						   c1.cellX * LevelRenderer.cellSize,
						   c1.cellY * LevelRenderer.cellSize + 1);
			}
		}
	}

	/**
	 * The empty check also keeps the draw loops from calling elementAt on an empty list.
	 */
	public final void drawTrail(Graphics g, int colors[])
	{
		if (edges.size() <= 0)
			return;

		switch (mode)
		{
			case 0:
			case 4:
				drawForward(g, colors);
				break;

			case 1:
				drawMirroredX(g, colors);
				break;

			case 2:
				drawMirroredY(g, colors);
				break;

			case 3:
				drawTransposed(g, colors);
				break;
		}
	}

	/**
	 * Draws the trail in place. With visible > 0, frame restarts at 0 on each call and the window
	 * start moves one edge per delay, so the colours appear to travel along the walk. With visible
	 * 0, every edge is drawn and the single colour steps once per delay.
	 */
	private void drawForward(Graphics g, int colors[])
	{
		int end;
		long currentTime;

		if (visible > 0)
		{
			end = visible;
			frame = 0;

			if ((currentTime = InkCanvas.currentTime) - lastTick >= delay)
			{
				lastTick = currentTime;

				// Wraps the start by subtracting the size, so an offset equal to the size becomes
				// 0.
				offset++;

				if (offset >= edges.size())
					offset -= edges.size();
			}
		}
		else
		{
			end = edges.size();

			if ((currentTime = InkCanvas.currentTime) - lastTick >= delay)
			{
				lastTick = currentTime;
				// Cycles the whole-trail colour: with 3 colours frame runs 0,1,2,0.
				if (frame < colors.length - 1)
					frame++;
				else frame = 0;
			}
		}

		Cell c1 = null;
		Cell c2 = null;
		int i = 0;
		int shift = 0;

		g.setColor(colors[frame]);

		while (i < end)
		{
			// wrap around to the first edge once the end of the list is reached
			if (offset + shift >= edges.size())
				shift = -offset;

			// Example: 5 edges, offset 3, end 4 gives indices 3, 4, then shift becomes -3 for 0,
			// then 1.
			c1 = ((Edge)edges.elementAt(offset + shift)).from;
			c2 = ((Edge)edges.elementAt(offset + shift)).to;

			// Drawn 5 pixels thick (rect margins -2/+3, five lines at -2..+2), wider than the
			// 3-line edges in paint.
			if (c2.cellX == c1.cellX || c2.cellY == c1.cellY)
				g.fillRect(Math.min(c2.cellX * LevelRenderer.cellSize,
								   c1.cellX * LevelRenderer.cellSize) - 2,
						   Math.min(c2.cellY * LevelRenderer.cellSize,
								   c1.cellY * LevelRenderer.cellSize) - 2,
							Math.abs(c2.cellX * LevelRenderer.cellSize -
									 c1.cellX * LevelRenderer.cellSize) + 3,
							Math.abs(c2.cellY * LevelRenderer.cellSize -
									 c1.cellY * LevelRenderer.cellSize) + 3);
			else
			{
				g.drawLine(c2.cellX * LevelRenderer.cellSize,
						   c2.cellY * LevelRenderer.cellSize - 2,
						   c1.cellX * LevelRenderer.cellSize,
						   c1.cellY * LevelRenderer.cellSize - 2);
				g.drawLine(c2.cellX * LevelRenderer.cellSize,
						   c2.cellY * LevelRenderer.cellSize - 1,
						   c1.cellX * LevelRenderer.cellSize,
						   c1.cellY * LevelRenderer.cellSize - 1);
				g.drawLine(c2.cellX * LevelRenderer.cellSize,
						   c2.cellY * LevelRenderer.cellSize,
						   c1.cellX * LevelRenderer.cellSize,
						   c1.cellY * LevelRenderer.cellSize);
				g.drawLine(c2.cellX * LevelRenderer.cellSize,
						   c2.cellY * LevelRenderer.cellSize + 1,
						   c1.cellX * LevelRenderer.cellSize,
						   c1.cellY * LevelRenderer.cellSize + 1);
				g.drawLine(c2.cellX * LevelRenderer.cellSize,
						   c2.cellY * LevelRenderer.cellSize + 2,
						   c1.cellX * LevelRenderer.cellSize,
						   c1.cellY * LevelRenderer.cellSize + 2);
			}

			// In window mode each edge takes the next colour, so edge i of the window uses
			// colors[i mod colors.length].
			if (visible > 0)
			{
				if (frame < colors.length - 1)
					frame++;
				else frame = 0;

				g.setColor(colors[frame]);
			}

			i++;
			shift++;
		}
	}

	/**
	 * Same timing and window logic as drawForward, with every x negated so the trail mirrors
	 * across x = 0, drawn 3 pixels thick.
	 */
	private void drawMirroredX(Graphics g, int colors[])
	{
		int end;
		long currentTime;

		if (visible > 0)
		{
			end = visible;
			frame = 0;

			if ((currentTime = InkCanvas.currentTime) - lastTick >= delay)
			{
				lastTick = currentTime;

				offset++;

				if (offset >= edges.size())
					offset -= edges.size();
			}
		}
		else
		{
			end = edges.size();

			if ((currentTime = InkCanvas.currentTime) - lastTick >= delay)
			{
				lastTick = currentTime;
				if (frame < colors.length - 1)
					frame++;
				else frame = 0;
			}
		}

		Cell c1 = null;
		Cell c2 = null;
		int i = 0;
		int shift = 0;

		g.setColor(colors[frame]);

		while (i < end)
		{
			if (offset + shift >= edges.size())
				shift = -offset;

			c1 = ((Edge)edges.elementAt(offset + shift)).from;
			c2 = ((Edge)edges.elementAt(offset + shift)).to;

			// Negating both x values keeps the span width: abs(-x2 + x1) equals abs(x2 - x1).
			if (c2.cellX == c1.cellX || c2.cellY == c1.cellY)
				g.fillRect(Math.min(-c2.cellX * LevelRenderer.cellSize,
								   -c1.cellX * LevelRenderer.cellSize) - 1,
						   Math.min(c2.cellY * LevelRenderer.cellSize,
								   c1.cellY * LevelRenderer.cellSize) - 1,
							Math.abs(-c2.cellX * LevelRenderer.cellSize +
									 c1.cellX * LevelRenderer.cellSize) + 2,
							Math.abs(c2.cellY * LevelRenderer.cellSize -
									 c1.cellY * LevelRenderer.cellSize) + 2);
			else
			{
				g.drawLine(-c2.cellX * LevelRenderer.cellSize,
						   c2.cellY * LevelRenderer.cellSize - 1,
						   -c1.cellX * LevelRenderer.cellSize,
						   c1.cellY * LevelRenderer.cellSize - 1);
				g.drawLine(-c2.cellX * LevelRenderer.cellSize,
						   c2.cellY * LevelRenderer.cellSize,
						   -c1.cellX * LevelRenderer.cellSize,
						   c1.cellY * LevelRenderer.cellSize);
				g.drawLine(-c2.cellX * LevelRenderer.cellSize,
						   c2.cellY * LevelRenderer.cellSize + 1,
						   -c1.cellX * LevelRenderer.cellSize,
						   c1.cellY * LevelRenderer.cellSize + 1);
			}

			if (visible > 0)
			{
				if (frame < colors.length - 1)
					frame++;
				else frame = 0;

				g.setColor(colors[frame]);
			}

			i++;
			shift++;
		}
	}

	/**
	 * Same as drawMirroredX but with y negated, mirroring across y = 0.
	 */
	private void drawMirroredY(Graphics g, int colors[])
	{
		int end;
		long currentTime;

		if (visible > 0)
		{
			end = visible;
			frame = 0;

			if ((currentTime = InkCanvas.currentTime) - lastTick >= delay)
			{
				lastTick = currentTime;

				offset++;

				if (offset >= edges.size())
					offset -= edges.size();
			}
		}
		else
		{
			end = edges.size();

			if ((currentTime = InkCanvas.currentTime) - lastTick >= delay)
			{
				lastTick = currentTime;
				if (frame < colors.length - 1)
					frame++;
				else frame = 0;
			}
		}

		Cell c1 = null;
		Cell c2 = null;
		int i = 0;
		int shift = 0;

		g.setColor(colors[frame]);

		while (i < end)
		{
			if (offset + shift >= edges.size())
				shift = -offset;

			c1 = ((Edge)edges.elementAt(offset + shift)).from;
			c2 = ((Edge)edges.elementAt(offset + shift)).to;

			if (c2.cellX == c1.cellX || c2.cellY == c1.cellY)
				g.fillRect(Math.min(c2.cellX * LevelRenderer.cellSize,
								   c1.cellX * LevelRenderer.cellSize) - 1,
						   Math.min(-c2.cellY * LevelRenderer.cellSize,
								   -c1.cellY * LevelRenderer.cellSize) - 1,
							Math.abs(c2.cellX * LevelRenderer.cellSize -
									 c1.cellX * LevelRenderer.cellSize) + 2,
							Math.abs(-c2.cellY * LevelRenderer.cellSize +
									 c1.cellY * LevelRenderer.cellSize) + 2);
			else
			{
				g.drawLine(c2.cellX * LevelRenderer.cellSize,
						   -c2.cellY * LevelRenderer.cellSize - 1,
						   c1.cellX * LevelRenderer.cellSize,
						   -c1.cellY * LevelRenderer.cellSize - 1);
				g.drawLine(c2.cellX * LevelRenderer.cellSize,
						   -c2.cellY * LevelRenderer.cellSize,
						   c1.cellX * LevelRenderer.cellSize,
						   -c1.cellY * LevelRenderer.cellSize);
				g.drawLine(c2.cellX * LevelRenderer.cellSize,
						   -c2.cellY * LevelRenderer.cellSize + 1,
						   c1.cellX * LevelRenderer.cellSize,
						   -c1.cellY * LevelRenderer.cellSize + 1);
			}

			if (visible > 0)
			{
				if (frame < colors.length - 1)
					frame++;
				else frame = 0;

				g.setColor(colors[frame]);
			}

			i++;
			shift++;
		}
	}

	/**
	 * Same timing and window logic, but a cell (x, y) is drawn at (-y, -x). With cellSize 10, cell
	 * (2,5) lands at (-50,-20).
	 */
	private void drawTransposed(Graphics g, int colors[])
	{
		int end;
		long currentTime;

		if (visible > 0)
		{
			end = visible;
			frame = 0;

			if ((currentTime = InkCanvas.currentTime) - lastTick >= delay)
			{
				lastTick = currentTime;

				offset++;

				if (offset >= edges.size())
					offset -= edges.size();
			}
		}
		else
		{
			end = edges.size();

			if ((currentTime = InkCanvas.currentTime) - lastTick >= delay)
			{
				lastTick = currentTime;
				if (frame < colors.length - 1)
					frame++;
				else frame = 0;
			}
		}

		Cell c1 = null;
		Cell c2 = null;
		int i = 0;
		int shift = 0;

		g.setColor(colors[frame]);

		while (i < end)
		{
			if (offset + shift >= edges.size())
				shift = -offset;

			c1 = ((Edge)edges.elementAt(offset + shift)).from;
			c2 = ((Edge)edges.elementAt(offset + shift)).to;

			// Width now comes from the y span and height from the x span, because the axes are
			// swapped.
			if (c2.cellX == c1.cellX || c2.cellY == c1.cellY)
				g.fillRect(Math.min(-c2.cellY * LevelRenderer.cellSize,
								   -c1.cellY * LevelRenderer.cellSize) - 1,
						   Math.min(-c2.cellX * LevelRenderer.cellSize,
								   -c1.cellX * LevelRenderer.cellSize) - 1,
							Math.abs(-c2.cellY * LevelRenderer.cellSize +
									 c1.cellY * LevelRenderer.cellSize) + 2,
							Math.abs(-c2.cellX * LevelRenderer.cellSize +
									 c1.cellX * LevelRenderer.cellSize) + 2);
			else
			{
				g.drawLine(-c2.cellY * LevelRenderer.cellSize,
						   -c2.cellX * LevelRenderer.cellSize - 1,
						   -c1.cellY * LevelRenderer.cellSize,
						   -c1.cellX * LevelRenderer.cellSize - 1);
				g.drawLine(-c2.cellY * LevelRenderer.cellSize,
						   -c2.cellX * LevelRenderer.cellSize,
						   -c1.cellY * LevelRenderer.cellSize,
						   -c1.cellX * LevelRenderer.cellSize);
				g.drawLine(-c2.cellY * LevelRenderer.cellSize,
						   -c2.cellX * LevelRenderer.cellSize + 1,
						   -c1.cellY * LevelRenderer.cellSize,
						   -c1.cellX * LevelRenderer.cellSize + 1);
			}

			if (visible > 0)
			{
				if (frame < colors.length - 1)
					frame++;
				else frame = 0;

				g.setColor(colors[frame]);
			}

			i++;
			shift++;
		}
	}
}
