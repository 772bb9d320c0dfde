/*
 * Gives no-op or null defaults for the Servlet lifecycle and info methods, so implementers only
 * need to write service.
 */
package org.garvidor;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

public interface SimpleServlet extends Servlet {

	 default void init(ServletConfig config) throws ServletException {
	}

	 default ServletConfig getServletConfig() {
		return null;
	}

	 default String getServletInfo() {
		return null;
	}

	 default void destroy() {
	}

}
