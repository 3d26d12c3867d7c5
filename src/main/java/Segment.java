/**
 * Plain holder; nothing here keeps the size of data in step with shape.
 */
public final class Segment
{
	public int row;
	public int column;
	public int shape;

	public int data[];
}
