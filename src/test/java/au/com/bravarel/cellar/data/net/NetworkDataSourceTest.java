package au.com.bravarel.cellar.data.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import au.com.bravarel.cellar.SummaryList;
import au.com.bravarel.cellar.data.net.NetworkHelper.RemoteCellarException;
import au.com.bravarel.cellar.query.Comparison;
import au.com.bravarel.cellar.query.Or;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkDataSourceTest {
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

	private NetworkDataSource source(String secret) {
		return new NetworkDataSource(RuntimeEnvironment.getApplication(), URI.create(server.getUrl() + "rpc"), "test", "app", secret);
	}

	@Test
	public void queriesTheBackend() {
		NetworkDataSource source = source("s3cret");
		assertEquals("Crash: Canning Hwy, Applecross", source.get("Incident|crash-canning-hwy").getString("title"));
		assertEquals(2, source.getAll(Arrays.asList("CarPark|city-west", "CarPark|gone", "CarPark|riverside-east")).size());

		SummaryList notEnded = new SummaryList();
		assertTrue(source.find(Collections.singleton("Incident"), new Or(new Comparison.EqualTo("end_timestamp", null),
				new Comparison.GreaterThan("end_timestamp", System.currentTimeMillis() / 1000.0)), notEnded));
		assertEquals(Arrays.asList("Incident|crash-canning-hwy", "Incident|roadworks-albany-hwy"), notEnded.getAllIds());
		assertEquals("CarPark|riverside-east", source.find(Collections.singleton("CarPark"),
				new Comparison.LessThan("current_free_spaces", 1)).get(0).getId());
		assertTrue(source.getTypes().contains("Notification"));

		try {
			source("wrong").getHelper().getJSON(CellarRPC.LIST_ALL_TYPES, null, null);
			fail();
		} catch (RemoteCellarException e) {
			assertEquals(CellarRPC.ERROR_DENIED, e.code);
		}
	}
}
