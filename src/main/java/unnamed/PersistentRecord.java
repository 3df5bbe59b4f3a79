/*
 * an item with type code 8 that writes only its type byte and a short id, and reads them back
 * through readHeader.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PersistentRecord extends Item
{

	public PersistentRecord()
	{
		super((byte)8);
		
		return;
	}

	@Override
	public final void writeBody(DataOutputStream s) throws IOException
	{
		s.writeByte(typeCode);
		s.writeShort(itemId);
		
		return;
	}

	@Override
	public final void readBody(DataInputStream s) throws IOException
	{
		super.readHeader(s);
		
		return;
	}
}
