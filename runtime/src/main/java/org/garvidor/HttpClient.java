package org.garvidor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Calls an HTTP service at a base URL. Scripts create one with the global `Http`.
 */
public class HttpClient {

	public static class Factory {

		public HttpClient create(String baseUrl) {
			return new HttpClient(baseUrl);
		}

	}

	private String baseUrl;
	/**
	 * Headers last for the client's lifetime. Setting a name again replaces its value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Zero until the first response arrives.
	 */
	private int status;

	HttpClient(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * Sent with every later request of this client.
	 */
	public void setHeader(String name, String value) {
		headers.put(name, value);
	}

	/**
	 * The status code of the last response.
	 */
	public int getStatus() {
		return status;
	}

	public String get(String path) throws IOException {
		return send("GET", path, null);
	}

	/**
	 * Named "del" like the Router's verb, because "delete" is a reserved word in JavaScript.
	 */
	public String del(String path) throws IOException {
		return send("DELETE", path, null);
	}

	public String put(String path, String body) throws IOException {
		return send("PUT", path, body);
	}

	public String post(String path, String body) throws IOException {
		return send("POST", path, body);
	}

	/**
	 * Returns the response body as text, read from the error stream for error statuses.
	 */
	private String send(String method, String path, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
		connection.setRequestMethod(method);
		headers.forEach(connection::setRequestProperty);
		if (body != null) {
			// Only a non-null body turns on output, so GET and DELETE never send one.
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		status = connection.getResponseCode();
		// getInputStream throws for statuses of 400 and above, so those bodies come from the error
		// stream, which may be null.
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		if (in == null)
			return "";
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

}
