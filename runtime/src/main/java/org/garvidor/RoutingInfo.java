package org.garvidor;

import java.util.Map;

/**
 * The route that matched a request, and the values of its {name} segments.
 */
public class RoutingInfo {

	private Route route;
	private Map<String, String> pathParameters;

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public Map<String, String> getPathParameters() {
		return pathParameters;
	}

	/**
	 * Comes from AntPathMatcher and is empty, not null, when the route has no {name} segments.
	 */
	public void setPathParameters(Map<String, String> pathParameters) {
		this.pathParameters = pathParameters;
	}

}
