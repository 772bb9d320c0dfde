/*
 * Starts one OSGi framework through LiferayHost for the whole class and drives the example
 * service's routes over real HTTP. The framework is given every file in the stubs build's bundles
 * folder, then the runtime jar, the example folder and the test-classes faulty folder. Each test
 * goes through call, which opens a fresh connection, keeps it in the shared field last and returns
 * status and body as one string. All tests share the running host, so the test that stops the
 * example bundle starts it again and waits for it before it ends.
 */
package org.garvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

import stubs.LiferayHost;

/**
 * Runs the built bundle, the example service and the faulty bundle in the stand-in host.
 */
public class GarviDorIT {

	private static Framework host;
	private static String base;
	/**
	 * Overwritten by each call; tests read response headers from it after the call returns.
	 */
	private static HttpURLConnection last;

	@BeforeClass
	public static void startHost() throws Exception {
		int port;
		// Port 0 lets the system choose a free port, and the socket is closed before the host
		// starts so the HTTP service can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		List<String> bundles = new ArrayList<>();
		// listFiles returns null when the folder is absent, so the stubs module must be built
		// first.
		for (File bundle : new File("../stubs/target/bundles").listFiles())
			bundles.add(bundle.getPath());
		bundles.addAll(List.of("target/org.garvidor.runtime.jar", "../example", "target/test-classes/faulty"));
		host = LiferayHost.start(port, bundles.toArray(new String[0]));
		// LiferayHost sets the HTTP context path to /o, so every route path is appended to this
		// base.
		base = "http://localhost:" + port + "/o";
		awaitExample();
	}

	/** Declarative Services activates a started bundle's components in the background. */
	private static void awaitExample() throws Exception {
		// Polls at most 100 times, 100 ms apart (about ten seconds), until hello answers 200; if
		// it never does it returns quietly and the later assertions fail.
		for (int i = 0; i < 100 && !call("GET", "/example/hello", null, null).startsWith("200"); i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stopHost() throws Exception {
		host.stop();
		host.waitForStop(10000);
	}

	/** The status and the body, as "200 body". */
	private static String call(String method, String path, String user, String body) throws Exception {
		last = (HttpURLConnection) new URL(base + path).openConnection();
		last.setRequestMethod(method);
		if (user != null)
			last.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes()));
		if (body != null) {
			last.setDoOutput(true);
			last.setRequestProperty("Content-Type", "text/plain");
			try (OutputStream out = last.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = last.getResponseCode();
		// Statuses of 400 and above carry their body in the error stream, which can be null; then
		// the body part is empty, as in "404 ".
		try (InputStream in = status < 400 ? last.getInputStream() : last.getErrorStream()) {
			return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	@Test
	public void handlerReadsRequestAndWritesResponse() throws Exception {
		// The body joins the path parameter 7 with the request body, and the X-Echo header carries
		// the query parameter q.
		assertEquals("201 7:some text", call("POST", "/example/echo/7?q=hi", null, "some text"));
		assertEquals("hi", last.getHeaderField("X-Echo"));
	}

	@Test
	public void unmatchedPathOrMethodGives404() throws Exception {
		assertEquals("404 ", call("GET", "/example/nowhere", null, null));
		// The echo path exists only for POST, so a GET on it must also give 404.
		assertEquals("404 ", call("GET", "/example/echo/7", null, null));
	}

	@Test
	public void onlyTrueFromAuthorizerRunsHandler() throws Exception {
		assertEquals("403 ", call("GET", "/example/truthy", null, null));
		assertEquals("403 ", call("GET", "/example/me", null, null));
		assertEquals("200 test", call("GET", "/example/me", "test", null));
	}

	@Test
	public void permissionCheckerAndPortalServices() throws Exception {
		assertEquals("403 ", call("GET", "/example/admin", null, null));
		assertEquals("403 ", call("GET", "/example/admin", "test", null));
		// Only admin is the omniadmin in LiferayHost, and the counts equal the lengths of its
		// USERS, ROLES and ORGANIZATIONS arrays.
		assertEquals("200 2 users, 3 roles, 2 organizations", call("GET", "/example/admin", "admin", null));
	}

	@Test
	public void requireLoadsModuleAndJson() throws Exception {
		assertEquals("200 Hello, GarviDor example", call("GET", "/example/hello", null, null));
	}

	@Test
	public void httpCallsAnotherRoute() throws Exception {
		assertEquals("200 test", call("GET", "/example/remote?path=/me", "test", null));
		assertEquals("403 ", call("GET", "/example/remote?path=/me", null, null));
	}

	@Test
	public void notesGoThroughTheDatabase() throws Exception {
		String created = call("POST", "/example/notes", null, "it's \"quoted\"");
		// The stored text's double quotes come back escaped in the JSON, and group 1 captures the
		// generated id.
		Matcher id = Pattern.compile("201 \\{\"id\":(\\d+),\"text\":\"it's \\\\\"quoted\\\\\"\"\\}").matcher(created);
		assertTrue(created, id.matches());
		String note = "/example/notes/" + id.group(1);
		// substring(4) drops "201 ", leaving the note's JSON, which must appear in the list.
		assertTrue(call("GET", "/example/notes", null, null).contains(created.substring(4)));
		assertEquals(created.replace("201", "200"), call("GET", note, null, null));
		assertEquals("204 ", call("DELETE", note, null, null));
		assertEquals("404 ", call("GET", note, null, null));
	}

	@Test
	public void stoppingTheServiceBundleUnregistersItsServlet() throws Exception {
		Bundle example = null;
		for (Bundle bundle : host.getBundleContext().getBundles())
			if ("org.garvidor.example".equals(bundle.getSymbolicName()))
				example = bundle;
		example.stop();
		// Stopping the bundle must remove its servlet, so the same path now answers 404.
		assertTrue(call("GET", "/example/hello", null, null).startsWith("404"));
		example.start();
		awaitExample();
		assertEquals("200 Hello, GarviDor example", call("GET", "/example/hello", null, null));
	}

	@Test
	public void faultyServiceBundles() throws Exception {
		// A request under /broken is expected to answer 503 with a body beginning "Script error=",
		// and one under /missing 404.
		assertTrue(call("GET", "/broken/x", null, null).startsWith("503 Script error="));
		assertTrue(call("GET", "/missing/x", null, null).startsWith("404"));
	}

}
