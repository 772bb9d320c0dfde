/*
 * Holds one registered endpoint: a URI pattern, an HTTP method, a script handler function, an
 * optional authorizer function and an optional config object. The four-argument constructor checks
 * that the URI, method and handler are present and that the handler and authorizer are functions.
 * The no-argument constructor and the setters assign values without checks.
 */
package org.garvidor;

import jdk.nashorn.api.scripting.ScriptObjectMirror;

public class Route {

	private String uri;
	private String method;
	/**
	 * The config is not passed to the constructor; the router attaches it afterward with
	 * setConfig.
	 */
	private ScriptObjectMirror config = null;
	private ScriptObjectMirror handler = null;
	private ScriptObjectMirror authorizer = null;
	
	public Route() {
	}

	public Route(String uri, String method, ScriptObjectMirror handler, ScriptObjectMirror authorizer) {

		notNull(uri, "URI cannot be null in route definition");
		notNull(method, "Http Method cannot be null in route definition");
		notNull(handler, "Route handler cannot be null in route definition");

		if (!handler.isFunction())
			throw new IllegalArgumentException("Route handler must be a function");
		if (authorizer != null && !authorizer.isFunction())
			throw new IllegalArgumentException("Route authorizer must be a function");
		
		this.uri = uri;
		this.method = method;
		this.handler = handler;
		this.authorizer = authorizer;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}
	
	public ScriptObjectMirror getHandler() {
		return handler;
	}

	public void setHandler(ScriptObjectMirror handler) {
		this.handler = handler;
	}

	public ScriptObjectMirror getAuthorizer() {
		return authorizer;
	}

	public void setAuthorizer(ScriptObjectMirror authorizer) {
		this.authorizer = authorizer;
	}

	public ScriptObjectMirror getConfig() {
		return config;
	}

	public void setConfig(ScriptObjectMirror config) {
		this.config = config;
	}

	/**
	 * Throws IllegalArgumentException with the given message, so the route is never built with a
	 * missing field.
	 */
	private void notNull(Object obj, String msg) {

		if (obj == null)
			throw new IllegalArgumentException(msg);
	}

}
