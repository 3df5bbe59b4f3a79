/*
 * stands in for a null value: it equals null and itself, and prints "null".
 */
package unnamed;

final class NullMarker
{
	
	
	NullMarker()
	{
		this((byte)0);
	}
	
	
	private NullMarker(byte ignored)
	{
	}
	
	
	@Override
	public final boolean equals(Object other)
	{
		return
			other == null
		||	other == this;
	}

	@Override
	public final String toString()
	{
		return "null";
	}
	
	
}
