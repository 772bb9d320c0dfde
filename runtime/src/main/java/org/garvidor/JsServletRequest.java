package org.garvidor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * The request a route handler is given. Scripts read it as `req`.
 */
public class JsServletRequest {

	private HttpServletRequest request;
	private Map<String, String> pathParameters;

	public JsServletRequest(HttpServletRequest request, Map<String, String> pathParameters) {
		this.request = request;
		this.pathParameters = pathParameters;
	}

	/**
	 * The values of the matched route's {name} segments.
	 */
	public Map<String, String> getPathParameters() {
		return pathParameters;
	}

	public String getParameter(String name) {
		// Query-string or form parameter. Null when absent.
		return request.getParameter(name);
	}

	public String getHeader(String name) {
		return request.getHeader(name);
	}

	/**
	 * The request body as text, for POST and PUT.
	 */
	public String getBody() throws IOException {
		// Decoded as UTF-8 whatever charset the request declares.
		return new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

}
