package au.com.bravarel.cellar.data.net;

import au.com.bravarel.cellar.sync.Progress;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

/**
 * Provides feedback on entity writing progress
 * 
 */
public class ProgressStringEntity extends StringEntity {
	public final Progress progress;

	/**
	 * @param string
	 *            {@link String} to be written as the request body
	 * @param progress
	 *            {@link Progress} to report progress to on write
	 * @throws UnsupportedEncodingException
	 */
	public ProgressStringEntity(String string, Progress progress) throws UnsupportedEncodingException {
		super(string, HTTP.UTF_8);
		this.progress = progress;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		progress.begin((int) getContentLength());
		super.writeTo(new CountingOutputStream(outstream, progress));
	}

	/**
	 * Filtered {@link OutputStream} to track write progress
	 * 
	 */
	public static class CountingOutputStream extends FilterOutputStream {
		private final Progress listener;
		private int transferred;

		public CountingOutputStream(final OutputStream out, final Progress listener) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}

		@Override
		public void write(byte[] buffer, int offset, int count) throws IOException {
			out.write(buffer, offset, count);
			transferred += count;
			listener.reportProgress(transferred);
		}

		@Override
		public void write(int oneByte) throws IOException {
			out.write(oneByte);
			transferred++;
			listener.reportProgress(transferred);
		}
	}
}
