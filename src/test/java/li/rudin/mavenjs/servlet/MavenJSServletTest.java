/*
 * Starts the servlet once for all tests in an embedded Jetty on a free port, then checks over real
 * HTTP that files come back with the right status, content type and body. The shared static server
 * links the setup, the request helper and teardown.
 */
package li.rudin.mavenjs.servlet;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import javax.servlet.annotation.WebServlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the servlet in an embedded Jetty and asks it over HTTP.
 */
public class MavenJSServletTest {

	private static Server server;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port; request reads back the real one.
		server = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/app");
		// Mounts the servlet at the first URL pattern of its own WebServlet annotation, so the
		// test follows its declared mapping.
		context.addServlet(MavenJSServlet.class,
				MavenJSServlet.class.getAnnotation(WebServlet.class).value()[0]);
		server.setHandler(context);
		server.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	private static HttpURLConnection request(String method, String path)
			throws IOException {
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:"
				+ port + "/app/mavenjs/" + path).openConnection();
		connection.setRequestMethod(method);
		return connection;
	}

	private static void assertServed(String method, String path,
			String type, String body) throws IOException {
		HttpURLConnection connection = request(method, path);
		assertEquals(200, connection.getResponseCode());
		assertEquals(type, connection.getContentType());
		try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
			// The "\\A" delimiter makes next() return the whole body as one token; an empty body
			// would throw instead.
			assertEquals(body, scanner.useDelimiter("\\A").next());
		}
	}

	@Test
	public void servesFilesWithTypeByExtension() throws IOException {
		assertServed("GET", "web/a.js", "text/javascript", "var a = 1;\n");
		assertServed("POST", "web/a.js", "text/javascript", "var a = 1;\n");
		assertServed("GET", "web/b.css", "text/css", "p {}\n");
		// An unrecognised extension is expected to fall back to text/html.
		assertServed("GET", "web/c.txt", "text/html", "c\n");
	}

	@Test
	public void answers404ForMissingFileAndParentSegment() throws IOException {
		assertEquals(404, request("GET", "web/missing.js").getResponseCode());
		// This resolves to the existing a.js, yet a parent segment must still be refused.
		assertEquals(404, request("GET", "web/../web/a.js").getResponseCode());
	}

}
