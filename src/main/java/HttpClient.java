import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One blocking HTTP request that returns the whole reply body.
 */
final class HttpClient {
	/**
	 * Sends body (UTF-8, only when not empty) with method "GET" or "POST" and returns the reply
	 * decoded as UTF-8. A reply other than 200 throws IOException; SecurityException passes on.
	 */
	public static String request(String url, String body, String method) throws IOException {
		HttpConnection connection = null;
		OutputStream output = null;
		InputStream input = null;
		try {
			connection = (HttpConnection) Connector.open(url);
			connection.setRequestMethod(method);
			if (body.length() > 0) {
				output = connection.openOutputStream();
				output.write(Utils.toUtf8(body));
				output.close();
				output = null;
			}
			int code = connection.getResponseCode();
			if (code != HttpConnection.HTTP_OK)
				throw new IOException("HTTP " + code);
			input = connection.openInputStream();
			BufferedInput reader = new BufferedInput(input, 1024);
			StringBuffer sb = new StringBuffer();
			char[] chars = new char[512];
			int n;
			// A 0 from a stream that gives nothing more also ends the body, so this never spins.
			while ((n = reader.read(chars, 0, chars.length)) > 0)
				sb.append(chars, 0, n);
			return sb.toString();
		} finally {
			try {
				if (output != null)
					output.close();
				if (input != null)
					input.close();
			} catch (Throwable e) {
				Utils.logError(e, "HttpClient::request");
			}
			// Closed on its own so a failing stream close cannot leave it open.
			try {
				if (connection != null)
					connection.close();
			} catch (Throwable e) {
				Utils.logError(e, "HttpClient::request");
			}
		}
	}
}
