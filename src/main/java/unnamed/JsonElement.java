/*
 * Parses one JSON object when it is constructed, pulling each key and value from the shared
 * JsonReader and leaving the reader just past the closing brace. The members go into a Hashtable,
 * so a key repeated in the text keeps its last value.
 */
package unnamed;

import java.util.Hashtable;

/**
 * A JSON object read by JsonReader: its members by name. A missing name gives null.
 */
public final class JsonElement
{
	private Hashtable members = new Hashtable();

	public JsonElement(JsonReader reader)
	{
		if (reader.nextClean() != '{')
		{
			throw reader.syntaxError("A JSONObject text must begin with '{'");
		}
		for (;;)
		{
			char c = reader.nextClean();
			if (c == 0)
			{
				throw reader.syntaxError("A JSONObject text must end with '}'");
			}
			if (c == '}')
			{
				return;
			}
			// Steps back so that nextValue sees the key's opening quote again.
			reader.back();
			// Any value can serve as a key through toString; an unquoted word such as 12 becomes
			// the key "12".
			String key = reader.nextValue().toString();

			if (reader.nextClean() != ':')
			{
				throw reader.syntaxError("Expected a ':' after a key");
			}
			members.put(key, reader.nextValue());

			switch (reader.nextClean())
			{
			case ',':
				// A trailing comma before the closing brace is accepted, as in {"a":1,}.
				if (reader.nextClean() == '}')
				{
					return;
				}
				reader.back();
				break;
			case '}':
				return;
			default:
				throw reader.syntaxError("Expected a ',' or '}'");
			}
		}
	}

	/** The member's value, or null when there is no such member. */
	public final Object get(String key)
	{
		return members.get(key);
	}

	/** The member's value as text, or null when it is missing or JSON null. */
	public final String getString(String key)
	{
		Object value = members.get(key);
		// JSON null is stored as a NullMarker, so get returns that marker while getString returns
		// null.
		return (value == null || value instanceof NullMarker) ? null : value.toString();
	}
}
