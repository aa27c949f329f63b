/*
 * Sends one HTTP request over HttpURLConnection and returns the status, headers and body together,
 * retrying a bounded number of times on network-level failures. A caller sets the timeouts and
 * retry count, then calls execute, which runs connection, request and response in that order on a
 * fresh connection for each attempt. The open connection is kept in a field that every instance
 * method uses, so addHeader, the content getters and request only work after connection and before
 * disconnection. A successful execute leaves the connection open so response metadata can still be
 * read, and the caller must call disconnection afterwards.
 */
package com.calterex.internal.mesh.client.impl;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class CSRHttpClient {

	public static final String TAG = "CSRHttpClient";
	public static final String METHOD_DELETE = "DELETE";
	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
	public static final String METHOD_PUT = "PUT";

	public static final int CONNECTION_RETRY_INTERVAL = 1000;
	
	public static final int DEFAULT_CONN_TIMEOUT = 60000;
	
	public static final int DEFAULT_SO_TIMEOUT = 30000;
	
	/**
	 * Upper bound on retries: execute uses the smaller of this and the configured count, so a
	 * setting of 8 still gives at most 6 attempts in total.
	 */
	public static final int MAX_CONNECTION_RETRY_ATTEMPT = 5;
	public static final int DEFAULT_CONNECTION_RETRY_ATTEMPT = 3;

	URL url;
	HttpURLConnection httpConnection;
	/**
	 * Read and connect timeouts in milliseconds used by request; the constructor seeds them with
	 * 15000 and 10000, and the setters replace them.
	 */
	private int csrSOTimeout = 0;
	private int csrConnTimeout = 0;
	private int readTimeout = 15*1000; // 15 seconds
	private int connectTimeout = 10*1000; // 10 seconds
	/**
	 * Number of retries after the first attempt; the default of zero means a single attempt.
	 */
	int recoverConnectionRetryAttempts = 0;
	
	/**
	 * Results of the latest response call, overwritten on each attempt.
	 */
	byte[] responseBody = null;
	int responseCode = -1;
	Map<String, List<String>> responseHeaders;

	public CSRHttpClient(URL url) {
		this.url = url;
		csrSOTimeout = readTimeout;
		csrConnTimeout = connectTimeout;
	}

	public void addHeader(String name, String value) {
		// Appends rather than replaces, so calling this twice with one name sends both values.
		httpConnection.addRequestProperty(name, value);
	}

	public void addHeaders(HashMap<String, String> headers) {
		if (headers != null) {
			for (String headerName : headers.keySet()) {
				String value = headers.get(headerName);
				// setRequestProperty replaces any value already set, so an entry here overrides
				// the Content-Type, Content-Length or Content-Encoding that request added just
				// before.
				httpConnection.setRequestProperty(headerName, value);
			}
		}
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				CSRLog.e(TAG, "Could not close response stream: " + e);
			}
		}
	}

	public void connection() throws IOException {
		httpConnection = (HttpURLConnection) url.openConnection();
	}

	public void disconnection() {
		if (httpConnection != null) {
			httpConnection.disconnect();
			// Clearing the field makes a repeat call harmless and forces the next attempt to open
			// a new connection.
			httpConnection = null;
		}
	}
	
	public Object execute(String httpMethod, String contentType, long contentLength, String contentEncoding
			, HashMap<String, String> headers, byte[] body) throws IOException {	
		// Retries left, capped at MAX_CONNECTION_RETRY_ATTEMPT; with the default of 3, a request
		// is tried up to 4 times.
		int retryAttemps = getRecoverConnectionRetryAttempts()<MAX_CONNECTION_RETRY_ATTEMPT?
				getRecoverConnectionRetryAttempts() : MAX_CONNECTION_RETRY_ATTEMPT;
		Object data = null;
		boolean  sucess = false;
		IOException _Ex = null;

		do {
			boolean retry = false;
			try {
				connection();
				request(httpMethod, contentType, contentLength, contentEncoding, headers, body);
				data = response();
				sucess = true;
			} catch (IOException ex) {
				_Ex=ex;
				// Only unknown-host, socket and socket-timeout failures are retried; any other
				// IOException ends the loop at once.
				if (ex instanceof UnknownHostException 
						|| ex instanceof SocketException 
						|| ex instanceof SocketTimeoutException) {
					// retry after CONNECTION_RETRY_INTERVAL milliseconds if this is caused by
					// UnknownHost Exception /Socket Exception
					if (retryAttemps > 0) {
						retry = true;
						retryAttemps--;
						try {
							synchronized (this) {
								// Waits on this object's monitor for the interval; an interrupt
								// cancels the remaining retries, so the last exception is
								// rethrown.
								this.wait(CONNECTION_RETRY_INTERVAL);
							}
						} catch (InterruptedException e) {
							retry = false;
							retryAttemps = 0;
						}
					}
				}
			} finally { 
				if (!sucess) {
					// A failed attempt drops its connection so the next loop opens a new one; on
					// success the connection stays open for the caller.
					disconnection();
				}
			} 
			
			if (!retry) {
				// data is non-null only after response returned, so reaching here without it means
				// the attempt failed and its exception is rethrown.
				if (data == null) throw _Ex;
				break;
			}
		} while (true);
		
		return data;
	}

	public String getContentEncoding() {
		return httpConnection.getContentEncoding();
	}

	public String getContentType() {
		return httpConnection.getContentType();
	}

	public int getCsrConnTimeout() {
		return csrConnTimeout;
	}

	public int getCsrSOTimeout() {
		return csrSOTimeout;
	}
	
	public int getRecoverConnectionRetryAttempts() {
		return recoverConnectionRetryAttempts;
	}

	public void request(String httpMethod, String contentType, long contentLength, String contentEncoding, HashMap<String, String> headers, byte[] body)
			throws IOException {
		// Zero, when passed to a setter, means an infinite timeout to
		// HttpURLConnection.
		httpConnection.setReadTimeout(getCsrSOTimeout());
		// Timeouts, redirect policy, method and headers must all be set before getOutputStream,
		// which opens the connection.
		httpConnection.setConnectTimeout(getCsrConnTimeout());
		
		//Do not follow redirects
		httpConnection.setInstanceFollowRedirects(false);

		// HttpURLConnection refuses PATCH: it is sent as a POST that names the method it stands for.
		if ("PATCH".equals(httpMethod)) {
			addHeader("X-HTTP-Method-Override", httpMethod);
			httpMethod = METHOD_POST;
		}
		httpConnection.setRequestMethod(httpMethod);
		httpConnection.setUseCaches(false);

		// Set the headers.
		if (contentType != null) {
			addHeader("Content-Type", contentType);
		}
		if (contentLength >= 0) {
			addHeader("Content-Length", Long.toString(contentLength));
		}
		if (contentEncoding != null) {
			addHeader("Content-Encoding", contentEncoding);
		}
		addHeaders(headers);

		// Only GET asks for gzip, which response unwraps when the server answers with that
		// encoding.
		if (httpMethod.equals(METHOD_GET)) {
			httpConnection.setRequestProperty("Accept-Encoding", "gzip");
			httpConnection.setRequestProperty("Cache-Control", "max-age=0");
		}

		else if (httpMethod.equals(METHOD_POST) || httpMethod.equals(METHOD_PUT)) {

			httpConnection.setDoOutput(true);
			// A length from 0 to Integer.MAX_VALUE streams with a fixed length; a negative or
			// larger value falls back to chunked mode, where 0 asks for the default chunk size.
			if (contentLength >= 0 && contentLength <= Integer.MAX_VALUE) {
				httpConnection.setFixedLengthStreamingMode((int) contentLength);
			} else {
				httpConnection.setChunkedStreamingMode(0);
			}
			// Only POST and PUT, including PATCH sent as POST, write a body; for other methods the
			// body argument is ignored.
			if (body != null) {
				DataOutputStream wr = new DataOutputStream(
						httpConnection.getOutputStream());
				try {
					wr.write(body);
					wr.flush();
				} finally {
					wr.close();
				}
			}
		}
	}

	/**
	 * Reads the stream to its end in 512-byte chunks and closes it; returns null for a null stream
	 * and an empty array for an empty one.
	 */
	public static byte[] readStream(InputStream stream) throws IOException {
		byte[] result = null;
		if (stream != null) {
			BufferedInputStream bstream = null;
			try {
				bstream = new BufferedInputStream(stream);
				ByteArrayOutputStream bstream2 = new ByteArrayOutputStream();
				byte[] buffer = new byte[512];
				int n = 0;
				while ((n = bstream.read(buffer)) != -1) {
					bstream2.write(buffer, 0, n);
				}
				result = bstream2.toByteArray();
			} finally {
				if (bstream != null) {
					bstream.close();
				}
			}
		}
		return result;
	}
	
	public Object response() throws IOException {

		IOException exception = null;
		InputStream stream = null;
		String contentEncoding = null;
		try {
			stream = httpConnection.getInputStream();
			contentEncoding = getContentEncoding();
			CSRLog.v(TAG, "Content Encoding: " + contentEncoding);

			if (contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip")) {
				CSRLog.v(TAG, "Converting to GZIPInputStream");
				stream = new GZIPInputStream(stream);
			}

		} catch (IOException e) {
			exception = e;
			// getInputStream throws for error statuses, so the error body is read instead; if
			// there is none, the original exception is rethrown below.
			stream = httpConnection.getErrorStream();
			contentEncoding = getContentEncoding();
			if (stream != null && contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip")) {
				stream = new GZIPInputStream(stream);
			}
		}

		if (stream == null && exception != null) {
			throw exception;
		}
		try {
			responseBody = readStream(stream);
		} finally {
			closeQuietly(stream);
		}
		responseCode = httpConnection.getResponseCode();
		responseHeaders = httpConnection.getHeaderFields();

		CSRLog.v(TAG, "Received HTTP response, Status=" + responseCode);
		CSRLog.v(TAG, "Response Headers:" + (responseHeaders != null ? responseHeaders.keySet() : null));
		CSRLog.v(TAG, "Response Body length:" + (responseBody != null ? responseBody.length : 0));

		// Layout that callers index into: 0 is the Integer status, 1 the header map, 2 the body
		// bytes, which for statuses of 400 and above hold the error body.
		Object _data[] = new Object[] { responseCode, responseHeaders,
				responseBody };

		return _data;
	}

	public void setCsrConnTimeout(int value) {
		csrConnTimeout = value;
	}

	public void setCsrSOTimeout(int value) {
		csrSOTimeout = value;
	}

	public void setRecoverConnnectionRetryAttempts(int attempts) {
		recoverConnectionRetryAttempts = attempts;
	}
}
