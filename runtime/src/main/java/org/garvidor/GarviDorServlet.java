/*
 * Serves HTTP requests by passing them to routes defined in a JavaScript app file. Each request
 * thread lazily builds its own Nashorn engine, binds the globals console, App, Http and Db,
 * evaluates the app file, freezes the bindings and caches the engine. A request's URI, minus the
 * prefix, is then matched against the App router. If a route has an authorizer, it must return
 * Boolean true before the handler runs. Otherwise the response is 403; a missing route gives 404,
 * and a failed engine setup gives 503 or 500.
 */
package org.garvidor;

import com.coveo.nashorn_modules.Require;
import com.coveo.nashorn_modules.ResourceFolder;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptException;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jdk.nashorn.api.scripting.NashornScriptEngine;
import jdk.nashorn.api.scripting.NashornScriptEngineFactory;
import jdk.nashorn.api.scripting.ScriptObjectMirror;

public class GarviDorServlet implements SimpleServlet {

	private static Log logger = LogFactoryUtil.getLog(GarviDorServlet.class);

	private String uriPrefix;
	private String appFile;
	private String context;
	private ClassLoader bundleClassLoader;
	private GarviDor.Liferay liferay;

	/**
	 * Keyed by thread name, so each worker thread has its own engine and script state. An entry is
	 * added only after the app file has evaluated and the bindings are frozen.
	 */
	private ConcurrentHashMap<String, NashornScriptEngine> engineMap = new ConcurrentHashMap<String, NashornScriptEngine>();
	private NashornScriptEngineFactory factory = new NashornScriptEngineFactory();

	GarviDorServlet(String context, String appFile, ClassLoader bundleClassLoader, GarviDor.Liferay liferay) {
		this.context = context;
		// For example, a context of "/api" gives the prefix "/o/api".
		this.uriPrefix = "/o" + context;
		this.appFile = appFile;
		this.bundleClassLoader = bundleClassLoader;
		this.liferay = liferay;
	}

	@Override
	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {

		HttpServletRequest httpReq = (HttpServletRequest) req;
		HttpServletResponse httpRes = (HttpServletResponse) res;
		// A null engine means getEngine has already set an error status, so nothing more is
		// written here.
		NashornScriptEngine engine = getEngine(httpRes);

		if (engine == null)
			return;

		// This is the Router bound as App in getEngine, which holds the routes the app file
		// registered while it was evaluated.
		Router router = (Router) engine.get("App");
		String routeUri = stripUriPrefix(httpReq.getRequestURI());
		RoutingInfo routingInfo = router.match(routeUri, httpReq.getMethod());

		if (routingInfo != null) {

			// create jet objects
			JsServletRequest jsreq = new JsServletRequest(httpReq, routingInfo.getPathParameters());
			JsServletResponse jsres = new JsServletResponse(httpRes);
			// A fresh context is built for each request, so a lazily loaded user or permission
			// checker is never shared between requests.
			GarviDorContext jetContext = new GarviDorContext(httpReq);
			jetContext.put("Liferay", liferay);
			
			// see if an authorizer exists
			ScriptObjectMirror authorizer = routingInfo.getRoute().getAuthorizer();
			if (authorizer != null) {

				// only call the main service function if authorization succeeds
				boolean passes = authorize(jsreq, jsres, authorizer, jetContext);
				if (!passes) {
					// if authorizer denies, then return 403
					httpRes.setStatus(HttpServletResponse.SC_FORBIDDEN);
					return;
				}

			}

			// call the main service function
			ScriptObjectMirror handler = routingInfo.getRoute().getHandler();
			// The handler's return value is ignored, so it must write its output through the
			// response object.
			handler.call(handler.get("this"), jsreq, jsres, jetContext);
		}
		else {
			// no route matched the request, set status to 404
			httpRes.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	private boolean authorize(JsServletRequest req, JsServletResponse res, ScriptObjectMirror authorizer, GarviDorContext jetContext) {

		boolean result = false;
		// Only an actual Boolean true passes. Values such as undefined, null or the string "true"
		// become false and lead to a 403.
		Object passes = authorizer.call(authorizer.get("this"), req, res, jetContext);
		if (passes instanceof Boolean)
			result = ((Boolean) passes).booleanValue();
		return result;
	}

	private NashornScriptEngine getEngine(HttpServletResponse resp) throws IOException {

		String threadName = Thread.currentThread().getName();
		NashornScriptEngine engine = engineMap.get(threadName);
		if (engine == null) {
			logger.info(String.format("Registering servlet JS engine for ctx=%s, thread=%s", context, threadName));
			// create a new js engine and bind global vars
			engine = (NashornScriptEngine) factory.getScriptEngine("-strict", "--no-java", "--no-syntax-extensions");
			// The root folder is the bundle class loader root, read as UTF-8, so require()
			// resolves modules from the bundle's resources.
			ResourceFolder rootFolder = ResourceFolder.create(bundleClassLoader, "", "UTF-8");
			try {
				Require.enable(engine, rootFolder);
				ScriptObjectMirror json = (ScriptObjectMirror) engine.get("JSON");
				engine.put("console", new Console());
				engine.put("App", new Router());
				engine.put("Http", new HttpClient.Factory());
				engine.put("Db", new DbClient.Factory(json));
				// The app file is evaluated after the globals are bound, because it registers
				// routes on App and may use the other globals.
				engine.eval(rootFolder.getFile(appFile));

				// FREEZE the Bindings so that they can't be overwritten
				Bindings b = engine.getContext().getBindings(ScriptContext.ENGINE_SCOPE);
				((ScriptObjectMirror) b).freeze();

				engineMap.put(threadName, engine);
			}
			catch (ScriptException e) {
				String message = String.format("Script error=%s, file=%s line=%d", e.getMessage(), e.getFileName(), e.getLineNumber());
				logger.error("ERROR: " + message);
				// DO NOT put the engine in the engineMap! If the engine's eval method does not complete successfully
				// then DO NOT make the engine available as it is in an unknown state.
				// Set the status and return 503 because the service is unavailable.
				resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
				// The script error text is also written to the response body, so the client sees
				// the file and line.
				resp.getWriter().write(message);
				engine = null;
			}
			catch (Exception e) {
				// Any other failure gives a 500 with no body. As with a script error, the engine
				// is not cached, and the next request on this thread tries again.
				resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				logger.error(e);
				engine = null;
			}
		}
		return engine;
	}

	String getContext() {
		return context;
	}

	/**
	 * Only the references are dropped; a thread that calls service again afterwards would build a
	 * new engine.
	 */
	void cleanup() {
		for (String key : engineMap.keySet()) {
			logger.info(String.format("Un-registering servlet JS engine for ctx=%s, thread=%s", context, key));
		}
		engineMap.clear();
	}

	/**
	 * Returns what follows the first occurrence of the prefix. With the prefix "/o/api",
	 * "/o/api/users/7" becomes "/users/7" and "/o/api" becomes "". A URI without the prefix is
	 * returned unchanged.
	 */
	private String stripUriPrefix(String uri) {

		int ndx = uri.indexOf(uriPrefix);
		if (ndx == -1)
			return uri;
		return uri.substring(ndx + uriPrefix.length());
	}

}
