/*
 * Collects routes that the app script registers through get, del, put and post on the App global,
 * and matches incoming requests against them. addRoute works out which of one to three script
 * arguments are the config, handler and authorizer by counting them and checking which are
 * functions, then validates the result. match walks the routes in registration order and returns
 * the first one whose method and Ant-style pattern both fit, together with the path variables it
 * extracted.
 */
package org.garvidor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jdk.nashorn.api.scripting.ScriptObjectMirror;

import org.springframework.util.AntPathMatcher;

public class Router {

	/**
	 * Kept in registration order, which decides which route wins when several patterns match the
	 * same URI.
	 */
	private List<Route> _routes = new ArrayList<Route>();

	public RoutingInfo match(String requestUri, String httpMethod) {

		// A new matcher is created on each call, so no matcher state carries over between
		// requests.
		AntPathMatcher matcher = new AntPathMatcher();
		Map<String, String> pathParams = null;

		for (Route route : _routes) {
			String routeUri = route.getUri();
			// The method is compared exactly and is case-sensitive, and the first fitting route
			// wins. For example, the pattern "/users/{id}" with GET matches "/users/42" and yields
			// the path parameter id=42.
			if (httpMethod.equals(route.getMethod()) && matcher.match(routeUri, requestUri)) {
				pathParams = matcher.extractUriTemplateVariables(routeUri, requestUri);
				RoutingInfo routingInfo = new RoutingInfo();
				routingInfo.setRoute(route);
				routingInfo.setPathParameters(pathParams);
				return routingInfo;
			}
		}

		// A null result makes the servlet respond with 404.
		return null;
	}

	private void addRoute(String uri, String method, ScriptObjectMirror... functions) {
		// handler, config+handler, config+handler+authorizer, handler+authorizer

		int numFunctions = functions.length;
		
		if (numFunctions == 0)
			throw new IllegalArgumentException("Must supply a handler function");
		
		ScriptObjectMirror handler = null;
		ScriptObjectMirror authorizer = null;
		ScriptObjectMirror config = null;

		// One argument is the handler. Two arguments are either handler and authorizer, or config
		// and handler. Three are config, handler and authorizer. Four or more are rejected.
		switch (numFunctions) {
		case 1:
			// (handler)
			handler = functions[0];
			break;
		case 2:
			// (config, handler) || (handler, authorizer)
			if (functions[0].isFunction()) {
				handler = functions[0];
				authorizer = functions[1];
			}
			else {
				config = functions[0];
				handler = functions[1];
			}
			break;
		case 3:
			// (config, handler, authorizer)
			config = functions[0];
			handler = functions[1];
			authorizer = functions[2];
			break;
		default:
			throw new IllegalArgumentException("Incorrect usage of addRoute function");

		}

		// These checks run after the arguments are assigned, so each one reports which role,
		// handler, config or authorizer, was given the wrong kind of value.
		if (!handler.isFunction())
			throw new IllegalArgumentException("Route handler must be a function");

		if (config != null && config.isFunction())
			throw new IllegalArgumentException("Config object cannot be a function");

		if (authorizer != null && !authorizer.isFunction())
			throw new IllegalArgumentException("Route authorizer must be a function");

		Route route = new Route(uri, method, handler, authorizer);
		route.setConfig(config);
		_routes.add(route);
	}

	public void get(String uri, ScriptObjectMirror... functions) {
		addRoute(uri, "GET", functions);
	}

	/**
	 * Named del rather than delete; this registers the DELETE method.
	 */
	public void del(String uri, ScriptObjectMirror... functions) {
		addRoute(uri, "DELETE", functions);
	}

	public void put(String uri, ScriptObjectMirror... functions) {
		addRoute(uri, "PUT", functions);
	}

	public void post(String uri, ScriptObjectMirror... functions) {
		addRoute(uri, "POST", functions);
	}

}
