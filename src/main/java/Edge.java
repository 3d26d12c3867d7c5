/**
 * Joins two cells as one trail step; count tallies its entries in the trail's edge list.
 */
public final class Edge
{
	public Cell from;
	public Cell to;
	public int count = 1;
	public int counted = 0;

	public Edge(Cell from, Cell to)
	{
		this.from = from;
		this.to = to;
	}

	public final String toString()
	{
		return from.toString() + "-" + to.toString();
	}
}
