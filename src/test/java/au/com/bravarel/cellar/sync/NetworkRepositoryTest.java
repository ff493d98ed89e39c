package au.com.bravarel.cellar.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import au.com.bravarel.cellar.data.MemoryDataSource;
import au.com.bravarel.cellar.data.net.NetworkHelper;
import au.com.bravarel.cellar.data.sqlite.Field;
import au.com.bravarel.cellar.data.sqlite.Namespace;
import au.com.bravarel.cellar.data.sqlite.SQLiteDataSource;
import au.com.bravarel.cellar.data.sqlite.Schema;
import au.com.bravarel.cellar.query.Comparison;
import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.types.MutableBottle;

import java.net.URI;
import java.util.Collections;
import java.util.List;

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
		documents.add(new Field(Bottle.FIELD_SHOULD_DELETE, Field.Type.BOOL, false));
		Schema schema = new Schema(1);
		schema.put(documents);
		SQLiteDataSource device = new SQLiteDataSource(context, schema);
		MemoryDataSource memory = new MemoryDataSource();
		MutableBottle route = new MutableBottle("Route");
		route.setName("Home to work");
		device.put(route);
		NetworkRepository repository = new NetworkRepository(context, Uri.parse(server.getUrl()))
				.setNetworkAuthentication(new NetworkHelper(URI.create(server.getUrl()), null, "app", "s3cret"));
		assertFalse(repository.hasSynced());

		assertTrue(repository.sync(Progress.IGNORE, device, memory));
		assertNull(device.get(route.getId()));
		List<Bottle> routes = device.find(Collections.singleton("Route"), new Comparison.EqualTo("name", "Home to work"));
		assertEquals("Home to work", server.get(routes.get(0).getId()).get("name"));
		assertTrue(repository.hasSynced());

		JSONObject carPark = new JSONObject(server.get("CarPark|city-west"));
		carPark.put("current_free_spaces", 12);
		server.put(carPark);
		server.delete("Incident|crash-canning-hwy");
		assertTrue(repository.sync(Progress.IGNORE, device, memory));
		List<LocalServer.Received> received = server.received();
		assertTrue(received.get(received.size() - 1).uri.startsWith("/v2/sync/main?from="));
		assertEquals(12, memory.get("CarPark|city-west").getInt("current_free_spaces"));
		assertNull(device.get("Incident|crash-canning-hwy"));
	}
}
