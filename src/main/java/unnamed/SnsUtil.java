/*
 * Groups static helpers for the portal. The saved login is a record of two writeUTF strings, user
 * then password, which saveCredentials writes and getUserInfo reads back in the same order. The
 * public statics hold request settings that readAppProperties and other portal code read or set.
 * split, replaceText and readTxt are plain text helpers for CLDC, which lacks their library
 * equivalents.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Helpers of the community portal (SnsCanvas): the saved portal login (RMS store "snsuser"),
 * settings taken from the application properties, and text utilities.
 */
public final class SnsUtil
{
	/**
	 * The default request method string; HttpClient sends a body only for exactly "POST".
	 */
	public static String httpMethod = "POST";
	public static String userAgent = "";
	public static String channelId = "0";

	private static final String STORE = "snsuser";

	/**
	 * [0] user and [1] password as last accepted by the server ("" when none), [2] the account
	 * made by registration and [3] unused, both "" because nothing registers here (see startPay),
	 * [4] "" (not "true": no secure mode is set).
	 */
	public static String[] getUserInfo(MIDlet midlet, String appId)
	{
		String[] info = { "", "", "", "", "" };
		byte[] data = GraphicsUtil.loadRecord(STORE);
		if (data != null)
		{
			try
			{
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				// The user is put in slot 0 only after both reads succeed, so a truncated record
				// leaves the user and password both "".
				String user = in.readUTF();
				info[1] = in.readUTF();
				info[0] = user;
			}
			catch (IOException e)
			{
				info[1] = "";
			}
		}
		return info;
	}

	/** The device model, sent as ua. */
	public static void readAppProperties(MIDlet midlet)
	{
		String value = System.getProperty("microedition.platform");
		// A platform that reports no microedition.platform leaves an empty user agent rather than
		// null.
		userAgent = (value == null) ? "" : value;
	}

	public static void saveCredentials(String user, String password)
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(user);
			out.writeUTF(password);
			// On an IOException nothing is stored, and the previous login record stays in place.
			GraphicsUtil.saveRecord(STORE, bytes.toByteArray());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/** Splits on every occurrence of the literal separator; empty pieces are kept. */
	public static String[] split(String text, String separator)
	{
		Vector parts = new Vector();
		int start = 0;
		int found;
		// split("a,,b", ",") gives {"a", "", "b"}, and text without the separator gives a
		// one-element array.
		while ((found = text.indexOf(separator, start)) >= 0)
		{
			parts.addElement(text.substring(start, found));
			start = found + separator.length();
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/** The whole resource as UTF-8 text. */
	public static String readTxt(String path) throws IOException
	{
		byte[] data = GraphicsUtil.readResource(path);
		if (data == null)
		{
			// A missing resource is reported as an IOException here, so callers never receive
			// null.
			throw new IOException("Resource not found: " + path);
		}
		return new String(data, "UTF-8");
	}

	/** The server address is configured plainly in /snsInfo.ini, so it is handed back as it is. */
	public static String decode(String key, String value)
	{
		return value;
	}

	public static String replaceText(String text, String find, String replacement)
	{
		StringBuffer sb = new StringBuffer();
		int start = 0;
		int found;
		// Each match is replaced, and the search resumes after it. replaceText("aaa", "aa", "b")
		// gives "ba", because matches do not overlap.
		while ((found = text.indexOf(find, start)) >= 0)
		{
			sb.append(text.substring(start, found)).append(replacement);
			start = found + find.length();
		}
		return sb.append(text.substring(start)).toString();
	}

	/**
	 * Stands for the vendor's account registration, which is not rebuilt: it registers nothing,
	 * so getUserInfo()[2] stays empty and the portal stays logged out.
	 */
	public static void startPay(MIDlet midlet, Displayable back, String appId)
	{
	}
}
