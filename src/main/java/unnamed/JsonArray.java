package unnamed;

import java.util.Vector;

public final class JsonArray
{
	private Vector values;

	public JsonArray()
	{
		values = new Vector();
	}
	
	public JsonArray(String string_)
	{
		this(new JsonReader(string_));
	}
	
	public JsonArray(JsonReader sx_)
	{
		this();

		try
		{
			if (sx_.nextClean() != '[')
			{
				throw sx_.syntaxError("A JSONArray text must start with '['");
			}

			if (sx_.nextClean() != ']')
			{
				sx_.back();
				for (;;)
				{
					// A comma where a value should be stores a null slot, so "[,1]" yields null
					// then 1.
					if (sx_.nextClean() == ',')
					{
						sx_.back();
						values.addElement(null);
					}
					else
					{
						sx_.back();
						values.addElement(sx_.nextValue());
					}
					switch (sx_.nextClean())
					{
					case ',':
					case ';':
						// A separator directly before ']' ends the array, so "[1,]" holds one
						// element; ';' is accepted like ','.
						if (sx_.nextClean() == ']') { return; }
						sx_.back();
						break;

					case ']':
						return;

					default:
						throw sx_.syntaxError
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
			// Passes any failure on unchanged, checked exceptions included.
			throw rethrow(t);
		}
	}
	
	public final int size()
	{
		return values.size();
	}
	
	public final Object get(int index_)
	{
		try
		{
			// Out-of-range indexes and null slots both throw the same "not found" error.
			Object	r_ =
				(0 <= index_ && index_ < values.size())
				? values.elementAt(index_) : null;
			if (r_ == null)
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
						index_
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
			return r_;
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
