/**
 * Plain holder; nothing here keeps the size of data in step with length.
 */
public final class Segment
{
	public int left;
	public int top;
	public int length;

	public int data[];
}
