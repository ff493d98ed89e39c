/*
 * Tests NetworkRepository over HTTP. The first test runs a two-way sync with the local server,
 * which needs its key set first, and splits documents between a SQLite device store and a memory
 * store. The second uses a raw HttpServer that changes local data mid-request and then cuts a
 * reply short. The third closes a JSONArrayStream while a read is blocked.
 */
package au.com.bravarel.cellar.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import au.com.bravarel.cellar.data.MemoryDataSource;
import au.com.bravarel.cellar.data.net.NetworkHelper;
import au.com.bravarel.cellar.data.sqlite.Field;
import au.com.bravarel.cellar.data.sqlite.Namespace;
import au.com.bravarel.cellar.data.sqlite.SQLiteDataSource;
import au.com.bravarel.cellar.data.sqlite.Schema;
import au.com.bravarel.cellar.query.Comparison;
import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.types.MutableBottle;
import au.com.bravarel.cellar.util.JSONArrayStream;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CountDownLatch;

import localserver.LocalServer;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkRepositoryTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = LocalServer.start(0);
		// The repository below authenticates with this same app name and key.
		server.setKey("app", "s3cret");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void syncsAChannelBothWays() {
		Context context = RuntimeEnvironment.getApplication();
		Namespace documents = new Namespace(Namespace.DEFAULT);
		// The device store's default namespace carries the should-delete flag as a boolean column
		// that defaults to false.
		documents.add(new Field(Bottle.FIELD_SHOULD_DELETE, Field.Type.BOOL, false));
		Schema schema = new Schema(1);
		schema.put(documents);
		SQLiteDataSource device = new SQLiteDataSource(context, schema);
		MemoryDataSource memory = new MemoryDataSource();
		// A route made only on this device, which the first sync must send up.
		MutableBottle route = new MutableBottle("Route");
		route.setName("Home to work");
		device.put(route);
		NetworkRepository repository = new NetworkRepository(context, Uri.parse(server.getUrl()))
				.setNetworkAuthentication(new NetworkHelper(URI.create(server.getUrl()), null, "app", "s3cret"));
		assertFalse(repository.hasSynced());

		assertTrue(repository.sync(Progress.IGNORE, device, memory));
		// After the sync the route no longer sits under its local id; it is found by name under an
		// id that the server also holds.
		assertNull(device.get(route.getId()));
		List<Bottle> routes = device.find(Collections.singleton("Route"), new Comparison.EqualTo("name", "Home to work"));
		assertEquals("Home to work", server.get(routes.get(0).getId()).get("name"));
		assertTrue(repository.hasSynced());

		// The car park and the incident change on the server only, so the second sync must pull
		// both changes down.
		JSONObject carPark = new JSONObject(server.get("CarPark|city-west"));
		carPark.put("current_free_spaces", 12);
		server.put(carPark);
		server.delete("Incident|crash-canning-hwy");
		assertTrue(repository.sync(Progress.IGNORE, device, memory));
		List<LocalServer.Received> received = server.received();
		// The last request asks for changes from a given point, so the second sync is incremental.
		assertTrue(received.get(received.size() - 1).uri.startsWith("/v2/sync/main?from="));
		// The car park's update lands in the memory store, and the incident's deletion lands in
		// the device store.
		assertEquals(12, memory.get("CarPark|city-west").getInt("current_free_spaces"));
		assertNull(device.get("Incident|crash-canning-hwy"));
	}

	@Test
	public void takesOnlyWholeRepliesAndSendsChangesMadeWhileTheRequestIsOut() throws Exception {
		final MemoryDataSource memory = new MemoryDataSource();
		final List<String> bodies = new ArrayList<String>();
		// a reply in UTF-8, to a request during which a place is added here; then a reply that breaks off
		final String[] replies = { "[{\"docid\":\"Place|1\",\"type\":\"Place\",\"name\":\"Café\"}]",
				"[{\"docid\":\"Place|2\",\"type\":\"Place\"},{\"docid\":" };
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", x -> {
			// Each request body is kept, and the count of bodies picks the reply: the first
			// request gets replies[0].
			bodies.add(new Scanner(x.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
			if (bodies.size() == 1) {
				// While the first request is out, a place is added to the memory store and the
				// reply is held back 1.1 s.
				MutableBottle mine = new MutableBottle("Place");
				mine.setName("Mine");
				memory.put(mine);
				try { Thread.sleep(1100); } catch (InterruptedException e) {}
			}
			byte[] reply = replies[bodies.size() - 1].getBytes(StandardCharsets.UTF_8);
			// "Café" has an é that takes two bytes in UTF-8, so the length sent is counted in
			// bytes, not characters.
			x.sendResponseHeaders(200, reply.length);
			x.getResponseBody().write(reply);
			x.close();
		});
		http.start();
		final List<Collection<String>> ends = new ArrayList<Collection<String>>();
		Progress progress = new Progress() {
			@Override public void onStart(int size) {}
			@Override public void onProgress(int progress) {}
			@Override public void onEnd(boolean ok, Collection<String> channels) { ends.add(channels); }
		};
		NetworkRepository repository = new NetworkRepository(RuntimeEnvironment.getApplication(), Uri.parse("http://127.0.0.1:" + http.getAddress().getPort() + "/"));
		try {
			assertTrue(repository.sync(progress, memory));
			assertEquals("Café", memory.get("Place|1").getName());
			// The cut reply makes this sync fail. Its request body still carries the place added
			// during the first request, and Place|2, though complete within the cut reply, is not
			// stored.
			assertFalse(repository.sync(Progress.IGNORE, memory));
			assertTrue(bodies.get(1).contains("Mine"));
			assertNull(memory.get("Place|2"));
		} finally {
			http.stop(0);
		}
		progress.end(true, "main");
		// Runs the tasks queued on the main looper before ends is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// The first entry, from the sync, is a set; the second, from end(true, "main"), is a list.
		assertEquals(Collections.singleton("main"), ends.get(0));
		assertEquals(Collections.singletonList("main"), ends.get(1));
		// LogProgress must take a null channel collection without throwing.
		new Progress.LogProgress().end(true, null);
	}

	@Test
	public void aReplyStreamClosesWhileItsReadWaits() throws Exception {
		final CountDownLatch reading = new CountDownLatch(1), closed = new CountDownLatch(1);
		// The stream hands out a JSON prefix one byte at a time. The next read then counts down
		// reading and blocks until close is called, after which it throws.
		final InputStream slow = new InputStream() {
			private final byte[] first = "[{\"docid\":\"Place|1\"},{".getBytes(StandardCharsets.UTF_8);
			private int at;
			@Override public int read() throws IOException {
				if (at < first.length) return first[at++];
				reading.countDown();
				try { closed.await(); } catch (InterruptedException e) {}
				throw new IOException("closed");
			}
			@Override public void close() { closed.countDown(); }
		};
		Thread consumer = new Thread(() -> {
			try {
				JSONArrayStream stream = new JSONArrayStream(slow);
				// close is called only once a read is blocked past the prefix.
				reading.await();
				stream.close();
			} catch (Exception e) {}
		});
		consumer.start();
		// If closing the JSONArrayStream did not release the blocked read, the consumer would
		// still be alive after the five-second wait.
		consumer.join(5000);
		assertFalse(consumer.isAlive());
	}
}
