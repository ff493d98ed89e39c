package au.com.bravarel.cellar.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads whole streams.
 */
public final class StreamHelper {
	private StreamHelper() {}

	/**
	 * Read a stream to its end as UTF-8 text.
	 * @throws InterruptedException if the reading thread is interrupted
	 */
	public static String toString(final InputStream in) throws IOException, InterruptedException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			if (Thread.interrupted()) {
				throw new InterruptedException();
			}
			out.write(buffer, 0, read);
		}
		return out.toString("UTF-8");
	}
}
