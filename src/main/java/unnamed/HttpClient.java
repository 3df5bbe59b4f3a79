/*
 * Performs a single blocking HTTP exchange through MIDP's Connector. The instance only holds the
 * request settings; the static send opens the connection, applies the headers and any POST body,
 * reads the status code, type and body into a Hashtable, and always closes the connection before
 * it returns or throws.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One HTTP request of the portal over HttpConnection. The form data goes into the body for POST
 * and into the query string otherwise.
 */
public final class HttpClient
{
	private String url;
	private String method;
	private String data;
	private Hashtable headers;

	public HttpClient(String url, String method, String data, Hashtable headers)
	{
		this.url = url;
		this.method = method;
		this.data = data;
		this.headers = headers;
	}

	/**
	 * Sends the request and returns "respCode" (Integer), "contType" (String, "" when the server
	 * names none) and "data" (byte[] body, null when an error status has no readable body).
	 * The meaning of secure and extra is not known; the request goes plainly to the configured
	 * address either way.
	 */
	public static Hashtable send(HttpClient c, boolean secure, String extra) throws Exception
	{
		// Only an exact "POST" sends a body; any other method string is sent as GET.
		boolean post = HttpConnection.POST.equals(c.method);
		HttpConnection conn = (HttpConnection)Connector.open(c.url);
		InputStream in = null;
		try
		{
			conn.setRequestMethod(post ? HttpConnection.POST : HttpConnection.GET);
			// The request properties are set before the output stream is opened, because
			// HttpConnection accepts them only in its setup state.
			if (c.headers != null)
			{
				for (Enumeration e = c.headers.keys(); e.hasMoreElements();)
				{
					String key = (String)e.nextElement();
					conn.setRequestProperty(key, (String)c.headers.get(key));
				}
			}
			if (post)
			{
				// A null data string is sent as an empty body. Content-Length counts UTF-8 bytes,
				// not characters: a single CJK character counts as 3.
				byte[] body = (c.data == null ? "" : c.data).getBytes("UTF-8");
				conn.setRequestProperty("Content-Length", String.valueOf(body.length));
				OutputStream out = conn.openOutputStream();
				out.write(body);
				out.close();
			}

			// Reading the response code sends the request and ends the setup state.
			int code = conn.getResponseCode();
			Hashtable response = new Hashtable();
			response.put("respCode", new Integer(code));
			response.put("contType", conn.getType() == null ? "" : conn.getType());
			try
			{
				in = conn.openInputStream();
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				// The body is copied in 1024-byte chunks until read returns -1, so its length need
				// not be known in advance.
				byte[] chunk = new byte[1024];
				int n;
				while ((n = in.read(chunk)) != -1)
				{
					buf.write(chunk, 0, n);
				}
				response.put("data", buf.toByteArray());
			}
			catch (IOException e)
			{
				// A failed read is rethrown only for 2xx statuses. For other statuses the map is
				// returned without a "data" key, and callers see null there.
				if (code >= 200 && code <= 299)
				{
					throw e;
				}
			}
			return response;
		}
		finally
		{
			// The finally block closes the stream and the connection on both the normal path and
			// the exception path.
			if (in != null)
			{
				in.close();
			}
			conn.close();
		}
	}
}
