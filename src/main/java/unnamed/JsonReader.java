/*
 * Tokenises JSON held entirely in memory, using a single index as the read position. nextValue
 * skips white space and dispatches on the first character. For an object or array it steps back
 * one character and hands the same reader to JsonElement or JsonArray, which read their own
 * brackets and recurse through nextValue. Every error is a RuntimeException that carries the
 * position.
 */
package unnamed;

/**
 * Reads JSON text one value at a time for JsonArray and JsonElement (the portal's replies).
 * Objects become JsonElement, arrays JsonArray, quoted text String, whole numbers Integer or
 * Long, other numbers Double, true/false Boolean, null a NullMarker.
 */
public final class JsonReader
{
	private String text;
	private int index = 0;

	public JsonReader(String text)
	{
		this.text = text;
	}

	/** Steps back one character, so the last one read is read again. */
	public final void back()
	{
		if (index > 0)
		{
			index--;
		}
	}

	/** The next character, or 0 at the end of the text. */
	public final char next()
	{
		// Character 0 marks the end, so a literal NUL in the text also ends reading.
		return index < text.length() ? text.charAt(index++) : 0;
	}

	/** The next character that is not white space, or 0 at the end of the text. */
	public final char nextClean()
	{
		char c;
		do
		{
			c = next();
		}
		while (c != 0 && c <= ' ');
		return c;
	}

	/** The text up to the closing quote, with its escapes resolved; the opening quote is already read. */
	public final String nextString(char quote)
	{
		StringBuffer sb = new StringBuffer();
		for (;;)
		{
			char c = next();
			// A raw line break inside quotes is rejected; only the escaped forms \n and \r are
			// allowed.
			if (c == 0 || c == '\n' || c == '\r')
			{
				throw syntaxError("Unterminated string");
			}
			if (c == quote)
			{
				return sb.toString();
			}
			if (c == '\\')
			{
				c = next();
				switch (c)
				{
				case 'b': sb.append('\b'); break;
				case 't': sb.append('\t'); break;
				case 'n': sb.append('\n'); break;
				case 'f': sb.append('\f'); break;
				case 'r': sb.append('\r'); break;
				case 'u':
					if (index + 4 > text.length())
					{
						throw syntaxError("Bad escape");
					}
					sb.append((char)Integer.parseInt(text.substring(index, index + 4), 16));
					index += 4;
					break;
				// Any other escaped character stands for itself, so \" gives a quote and \/ gives
				// a slash.
				default: sb.append(c);
				}
			}
			else
			{
				sb.append(c);
			}
		}
	}

	public final Object nextValue()
	{
		char c = nextClean();
		switch (c)
		{
		case '"':
		case '\'':
			return nextString(c);
		case '{':
			back();
			return new JsonElement(this);
		case '[':
			back();
			return new JsonArray(this);
		}

		// An unquoted word: a number, true, false or null.
		StringBuffer sb = new StringBuffer();
		// Reading stops at a delimiter or a control character. For "12," it collects "12", and the
		// back below makes the comma the next character for the caller.
		while (c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0)
		{
			sb.append(c);
			c = next();
		}
		back();
		String s = sb.toString().trim();
		if (s.length() == 0)
		{
			throw syntaxError("Missing value");
		}
		if (s.equals("true"))
		{
			return Boolean.TRUE;
		}
		if (s.equals("false"))
		{
			return Boolean.FALSE;
		}
		if (s.equals("null"))
		{
			return new NullMarker();
		}
		try
		{
			// A word with no '.' and no exponent is parsed as a long. 3000000000 does not survive
			// the int cast, so it stays a Long, while 42 becomes an Integer.
			if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0)
			{
				long l = Long.parseLong(s);
				return (l == (int)l) ? (Object)new Integer((int)l) : new Long(l);
			}
			return Double.valueOf(s);
		}
		catch (NumberFormatException e)
		{
			// A word that is not a number is returned as the bare String, so an unquoted abc
			// parses to "abc".
			return s;
		}
	}

	public final RuntimeException syntaxError(String message)
	{
		// index is the position just past the character that failed.
		return new RuntimeException(message + " at " + index);
	}
}
