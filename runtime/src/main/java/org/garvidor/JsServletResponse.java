package org.garvidor;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * The response a route handler answers with. Scripts write to it as `res`.
 */
public class JsServletResponse {

	private HttpServletResponse response;

	public JsServletResponse(HttpServletResponse response) {
		this.response = response;
	}

	public void setStatus(int status) {
		response.setStatus(status);
	}

	public void setHeader(String name, String value) {
		response.setHeader(name, value);
	}

	public void write(String text) throws IOException {
		// This uses the writer, so the response's output stream cannot also be used on the same
		// response.
		response.getWriter().write(text);
	}

}
