/*
 * Copies one stream into another in 4096-byte chunks, leaving both open for the caller.
 */
package li.rudin.mavenjs.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class StreamUtil {

	/**
	 * Copies every byte of a stream to another; closes neither.
	 * @param in source
	 * @param out target
	 * @throws IOException
	 */
	public static void streamCopy(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			// Only the first n bytes are fresh, since a short read leaves older data after them.
			out.write(buffer, 0, n);
		}
	}

}
