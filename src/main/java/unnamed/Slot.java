/*
 * Pairs an item with its count; the no-argument constructor leaves item null and count 0.
 */
package unnamed;

/** A bag stack: one item and how many of it the party holds (0..99). */
public final class Slot
{
	public Item item;
	public int count;

	public Slot()
	{
	}

	public Slot(Item item, int count)
	{
		this.item = item;
		this.count = count;
	}
}
