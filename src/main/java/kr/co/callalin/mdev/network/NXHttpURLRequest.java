/*
 * Runs one blocking HTTP request and reports through the delegate on the calling thread. exec sets
 * the method, one timeout for both connect and read, and the headers in insertion order. It then
 * reads the error stream for status 400 or above and the input stream otherwise. Each chunk goes
 * to onDataReceive and into the buffered body. An exception calls onError and skips onComplete,
 * and the connection is disconnected before either callback.
 */
package kr.co.callalin.mdev.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request with HttpURLConnection. exec() blocks, so call it off the main thread; the delegate
 * hears from the calling thread.
 */
public class NXHttpURLRequest {

	private static final int DEFAULT_TIMEOUT = 30 * 1000;

	private final String method;
	private final NXHttpURLRequestDelegate delegate;
	private final String url;
	private final int timeout;
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	/**
	 * @param timeout connect and read timeout in milliseconds; a negative value (e.g. -10) means the default
	 */
	public NXHttpURLRequest(String method, NXHttpURLRequestDelegate delegate, String url, int timeout) {
		this.method = method;
		this.delegate = delegate;
		this.url = url;
		// For example, -10 becomes 30000 ms, while 0 is kept, which HttpURLConnection treats as no
		// timeout.
		this.timeout = timeout < 0 ? DEFAULT_TIMEOUT : timeout;
	}

	public void setHeader(String name, String value) {
		// Setting the same name twice keeps the later value.
		headers.put(name, value);
	}

	public void exec() {
		HttpURLConnection connection = null;
		NXHttpURLRequestResult result = new NXHttpURLRequestResult();
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(timeout);
			connection.setReadTimeout(timeout);
			for (Map.Entry<String, String> header : headers.entrySet())
				connection.setRequestProperty(header.getKey(), header.getValue());

			result.httpStatus = connection.getResponseCode();
			result.bErr = result.httpStatus >= 400;
			if (result.bErr)
				result.errmsg = result.httpStatus + " " + connection.getResponseMessage();

			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// A null stream, such as an error with no body, leaves bytes as an empty array.
			InputStream in = result.bErr ? connection.getErrorStream() : connection.getInputStream();
			if (in != null) {
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) > 0) {
					delegate.onDataReceive(buf, 0, n);
					body.write(buf, 0, n);
				}
				in.close();
			}
			result.bytes = body.toByteArray();
		} catch (Exception e) {
			delegate.onError(e);
			return;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		delegate.onComplete(result);
	}
}
