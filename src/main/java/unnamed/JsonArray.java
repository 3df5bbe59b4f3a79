/*
 * parses a bracketed list of values from a JsonReader into a Vector and offers checked lookup by
 * index. The reader is read one token at a time, and back() pushes a character back so the next
 * read sees it again. Parse errors and missing entries are thrown through rethrow, so the public
 * methods declare no checked exceptions.
 */
package unnamed;

import java.util.Vector;

public final class JsonArray
{
	private Vector values;

	public JsonArray()
	{
		values = new Vector();
	}
	
	public JsonArray(String text)
	{
		this(new JsonReader(text));
	}
	
	public JsonArray(JsonReader reader)
	{
		this();

		try
		{
			if (reader.nextClean() != '[')
			{
				throw reader.syntaxError("A JSONArray text must start with '['");
			}

			if (reader.nextClean() != ']')
			{
				reader.back();
				for (;;)
				{
					// a comma where a value should be marks an empty slot, stored as null; back()
					// leaves the comma for the separator switch below, so "[1,,2]" yields 1, null,
					// 2.
					if (reader.nextClean() == ',')
					{
						reader.back();
						values.addElement(null);
					}
					else
					{
						reader.back();
						values.addElement(reader.nextValue());
					}
					switch (reader.nextClean())
					{
					case ',':
					case ';':
						// a separator followed straight by ']' ends the list, so "[1,]" gives one
						// element and no trailing null.
						if (reader.nextClean() == ']') { return; }
						reader.back();
						break;

					case ']':
						return;

					default:
						throw reader.syntaxError
							(
							"Expected a ',' or ']'"
							)
						;
					}

				}
			}
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}
	
	public final int size()
	{
		return values.size();
	}
	
	public final Object get(int index)
	{
		try
		{
			// an out-of-range index and a null slot both reach the "not found" exception, so a
			// null is never returned.
			Object	value =
				(0 <= index && index < values.size())
				? values.elementAt(index) : null;
			if (value == null)
			{
				throw new Exception(
					new StringBuffer
						()
					.	append
						(
						"JSONArray["
						)
					.	append
						(
						index
						)
					.	append
						(
						"] not found."
						)
					.	toString
						()
					)
				;
			}
			return value;
		}
		catch (Throwable t)
		{
			throw rethrow(t);
		}
	}
	
	// rethrows any throwable, checked ones included, without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
