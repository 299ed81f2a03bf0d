/*
 * Serves classpath resources under the mavenjs mapping to GET and POST alike. resolveEntry takes
 * the part of the request URI after the context and servlet path, answers 404 to any path with a
 * ".." segment, and looks the rest up through getResource. A found resource is copied to the
 * response with a content type picked from its extension; an unresolved one gets 404.
 */
package li.rudin.mavenjs.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet handling all MavenJS request. Will try to find resource based on URL in classpath.
 */
@WebServlet("/mavenjs/*")
public class MavenJSServlet extends HttpServlet {

	private static final Logger logger = LoggerFactory
			.getLogger(MavenJSServlet.class);

	/**
	 * Resolve a classpath resource based on path
	 * @param name path
	 * @return URL to resource
	 */
	private URL getResource(String name) {
		// Lookup order: the path as given, then with its first character dropped (e.g. "/a/b.js"
		// becomes "a/b.js"), then relative to this class.
		URL url = Thread.currentThread().getContextClassLoader()
				.getResource(name);
		if (url == null && name.length() > 1) {
			url = Thread.currentThread().getContextClassLoader()
					.getResource(name.substring(1));
		}
		if (url == null) {
			url = MavenJSServlet.class.getResource(name);
		}
		return url;
	}

	/**
	 * Checks whether a path contains a parent directory segment
	 * @param name path
	 * @return true if any segment is ".."
	 */
	private static boolean hasParentSegment(String name) {
		// Splits on both forward and back slashes.
		for (String segment : name.split("[/\\\\]")) {
			if (segment.equals("..")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tries to find requested resource and returns it to client.
	 * @param req
	 * @param resp
	 * @throws ServletException
	 * @throws IOException
	 */
	private void resolveEntry(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String requestUri = req.getRequestURI();
		String servletPath = req.getContextPath() + req.getServletPath();
		// E.g. URI "/app/mavenjs/a/b.js" with context "/app" and servlet path "/mavenjs" gives
		// "/a/b.js".
		String requestString = requestUri.substring(servletPath.length());

		logger.debug("Got Request: {} and method: {}", requestString,
				req.getMethod());
		if (hasParentSegment(requestString)) {
			resp.setStatus(404);
			return;
		}
		try {
			InputStream stream = null;
			URL url = getResource(requestString);
			if (url != null) {
				stream = url.openStream();
			}
			if (stream != null) {
				// headers must be set before the body commits the response
				String contentType = "text/html";
				// Anything other than .js or .css is sent as text/html.
				if (requestString.endsWith(".js")) {
					contentType = "text/javascript";
				} else if (requestString.endsWith(".css")) {
					contentType = "text/css";
				}
				resp.setContentType(contentType);
				resp.setStatus(200);
				try {
					StreamUtil.streamCopy(stream, resp.getOutputStream());
				} finally {
					stream.close();
				}
			} else {
				resp.setStatus(404);
			}
		} catch (Exception e) {
			// Any failure, including a failed copy after status 200, surfaces as a
			// ServletException.
			throw new ServletException(e);
		}

	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resolveEntry(req, resp);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resolveEntry(req, resp);
	}

}
