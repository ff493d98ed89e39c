package au.com.bravarel.cellar.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Parses top-level JSON objects from a stream on a background thread, buffering up to 20 ahead. It
 * returns itself as its iterator, so it can be iterated only once.
 */
public class JSONArrayStream implements Iterator<JSONObject>, Iterable<JSONObject> {

	private static class JSONProducer implements Runnable {
		private JSONParser parser = new JSONParser();
		private int MAX_JSON = 20;

		public volatile boolean done = false;
		public long bytesRead = 0;
		// A read or parse error that ended production before the end of the array.
		public Exception error = null;
		public InputStream in;
		public Queue<JSONObject> jsons = new ConcurrentLinkedQueue<JSONObject>();
		private int depth;

		public JSONProducer(InputStream in) {
			this.in = in;
		}

		@Override
		public void run() {
			try {
				// Thread producer that produces a new JSON
				while (!done) {
					putNext();
				}
			} catch (InterruptedException e) {}
			done = true;
		}

		public void close() throws IOException {
			done = true;
			jsons.clear();
			synchronized (this) {
				this.notify();
			}
			in.close();
		}

		public void putNext() throws InterruptedException {
			// The producer blocks while the queue is full until the consumer takes an object. The
			// read below runs without the lock, so close is not held up by a slow stream.
			synchronized (this) {
				while (jsons.size() == MAX_JSON) {
					this.wait();
				}
			}
			try {
					boolean objectComplete = false;
					boolean outsideString = true;
					boolean escaped = false;
					// Bytes are kept as they come and decoded as UTF-8 once the object is whole.
					ByteArrayOutputStream b = new ByteArrayOutputStream(4096);

					while (!objectComplete) {
						// Read one byte at a time
						int c = in.read();
						if (c == -1) break;
						// Quotes toggle outsideString so braces inside strings are not counted; an
						// escaped quote inside a string does not.
						if (c == '\"' && !escaped) {
							if (!outsideString) outsideString = true;
							else outsideString = false;
						}
						escaped = !outsideString && !escaped && c == '\\';
						if (outsideString && c == '{') depth++;
						// Bytes outside any object, such as the enclosing array's brackets and
						// commas, are dropped.
						if (depth > 0) b.write(c);
						if (outsideString && c == '}') {
							depth--;
							if (depth == 0) objectComplete = true;
						}
						bytesRead++;
					}
					String jsonString = b.toString("UTF-8");
					// Nothing left before the end of the stream is the end of the array.
					Object jsonObject = (jsonString.length() == 0) ? null : parser.parse(jsonString);
					if (jsonObject instanceof JSONObject) {
						jsons.add((JSONObject) jsonObject);
					} else {
						// Any parsed value that is not an object ends production.
						done = true;
					}
			} catch (IOException e) {
				// Read and parse errors end production. They are kept for hasNext to report.
				error = e;
				done = true;
			} catch (ParseException e) {
				error = e;
				done = true;
			}
			synchronized (this) {
				this.notify();
			}
		}

		public synchronized JSONObject getNext() throws InterruptedException {
			// Wakes the producer in case it is waiting on a full queue.
			this.notify();
			// Returns null once production is done and the queue is empty. That null ends
			// iteration.
			while (jsons.size() == 0 && !done) {
				this.wait();
			}
			JSONObject j = jsons.poll();
			this.notify();
			return j;
		}

	}

	private JSONProducer producer;
	private JSONObject next;
	public boolean wasInterrupted = false;

	public JSONArrayStream(InputStream in) {
		producer = new JSONProducer(in);
		Thread t = new Thread(producer);
		t.setPriority(Thread.NORM_PRIORITY-1);
		t.start();
		// Blocks until the first object or the end of the stream, so hasNext is correct right
		// away.
		try {
			next = producer.getNext();
		} catch (InterruptedException e) {
			wasInterrupted = true;
			next = null;
		}
	}

	/**
	 * @throws IllegalStateException once the objects before a read or parse error are taken, so a
	 *         broken stream does not pass for a whole one.
	 */
	public boolean hasNext() {
		if (next == null && producer.error != null) throw new IllegalStateException("JSON stream broken off", producer.error);
		return next != null;
	}

	public JSONObject next() {
		JSONObject out = next;
		try {
			next = producer.getNext();
		} catch (InterruptedException e) {
			wasInterrupted = true;
			next = null;
		}
		return out;
	}

	public void remove() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Objects queued but not yet taken are discarded.
	 */
	public void close() throws IOException {
		producer.close();
	}

	public long getBytesRead() {
		return producer.bytesRead;
	}

	@Override
	public Iterator<JSONObject> iterator() {
		return this;
	}

}
