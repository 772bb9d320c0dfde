/*
 * Tests Router directly. Each test registers routes by evaluating script calls on the global App
 * and then checks what match returns. Every eval uses a new engine with Java access and syntax
 * extensions turned off. JUnit builds a new test instance, and so a new Router, for each test
 * method.
 */
package org.garvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptException;

import jdk.nashorn.api.scripting.NashornScriptEngineFactory;
import jdk.nashorn.api.scripting.ScriptObjectMirror;

import org.junit.Test;

public class RouterTest {

	private Router router = new Router();

	private void eval(String script) throws ScriptException {
		ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine("-strict", "--no-java", "--no-syntax-extensions");
		engine.put("App", router);
		// Defines config, h and a for the scripts; name later reads their "name" property, which
		// gives "config" for the object and the function's name for h and a.
		engine.eval("var config = { name: 'config' }; function h() {} function a() {} " + script);
	}

	@Test
	public void firstMatchWinsWithExactMethodAndPathParameters() throws Exception {
		eval("App.get('/users/**', h); App.get('/users/{id}', a); App.del('/items/{id}/{part}', h);");
		assertEquals("/users/**", router.match("/users/7", "GET").getRoute().getUri());
		assertEquals(Map.of("id", "7", "part", "a"), router.match("/items/7/a", "DELETE").getPathParameters());
		// The method is compared exactly, so lowercase "delete" matches nothing.
		assertNull(router.match("/items/7/a", "delete"));
		assertNull(router.match("/items/7/a", "GET"));
		// /items/7 has fewer segments than the pattern, so it does not match.
		assertNull(router.match("/items/7", "DELETE"));
	}

	@Test
	public void acceptsHandlerWithConfigOrAuthorizerOrBoth() throws Exception {
		eval("App.get('/1', h); App.get('/2', config, h); App.get('/3', h, a); App.get('/4', config, h, a);");
		// Each result reads config, handler, authorizer, with "-" where the route has none.
		assertEquals("- h -", parts("/1"));
		assertEquals("config h -", parts("/2"));
		assertEquals("- h a", parts("/3"));
		assertEquals("config h a", parts("/4"));
	}

	@Test
	public void rejectsOtherForms() {
		rejects("App.get('/x');", "Must supply a handler function");
		rejects("App.get('/x', config, h, a, a);", "Incorrect usage of addRoute function");
		rejects("App.get('/x', config);", "Route handler must be a function");
		rejects("App.get('/x', h, h, a);", "Config object cannot be a function");
		rejects("App.get('/x', h, config);", "Route authorizer must be a function");
	}

	private String parts(String uri) {
		Route route = router.match(uri, "GET").getRoute();
		return name(route.getConfig()) + " " + name(route.getHandler()) + " " + name(route.getAuthorizer());
	}

	private String name(ScriptObjectMirror object) {
		return object == null ? "-" : (String) object.get("name");
	}

	private void rejects(String script, String message) {
		// Either exception type passes when its message equals the expected text exactly; the
		// AssertionError from fail is not caught.
		try {
			eval(script);
			fail(script);
		}
		catch (IllegalArgumentException | ScriptException e) {
			assertEquals(message, e.getMessage());
		}
	}

}
