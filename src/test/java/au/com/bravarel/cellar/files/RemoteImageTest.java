/*
 * Checks two caching layers against the local server. RemoteImageManager downloads an image file
 * once, then returns the same file with no further request. A Cellar wired from a network data
 * source and a file store decodes that image to a Bitmap and returns the same instance on a later
 * call. Each test gets its own server, started before it and stopped after it.
 */
package au.com.bravarel.cellar.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import au.com.bravarel.cellar.Catalogue;
import au.com.bravarel.cellar.Cellar;
import au.com.bravarel.cellar.data.IDataSink;
import au.com.bravarel.cellar.data.IDataSource;
import au.com.bravarel.cellar.data.net.NetworkDataSource;
import au.com.bravarel.cellar.sync.IRepository;
import au.com.bravarel.cellar.types.Image;

import java.net.URI;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteImageTest {
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = LocalServer.start(0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void fetchesARemoteImageAndKeepsIt() {
		final Context context = RuntimeEnvironment.getApplication();
		// %7C is the URL encoding of the '|' in the document id Image|northern-corridor.
		String url = server.getUrl() + "v2/filedata/Image%7Cnorthern-corridor";
		RemoteImageManager images = new RemoteImageManager(context, "icons");
		java.io.File kept = images.getFile(url);
		assertEquals(139, kept.length());
		// The request count taken after the first fetch must not grow on the second fetch, so the
		// second file comes from disk.
		int requests = server.received().size();
		assertEquals(kept, images.getFile(url));
		assertEquals(requests, server.received().size());

		final NetworkDataSource source = new NetworkDataSource(context, URI.create(server.getUrl() + "rpc"), null, null, null);
		final Catalogue catalogue = new Catalogue();
		final FileBottleManager files = new FileBottleManager(context, new CellarDownloader(context, Uri.parse(server.getUrl())),
				new java.io.File(context.getFilesDir(), "files"));
		// Only the reading parts are wired: the sink and the repository are null, and availability
		// always reports true.
		Cellar cellar = new Cellar() {
			public boolean updateAvailability() { return true; }
			protected IDataSource getDataSource() { return source; }
			protected IDataSink getDataSink() { return null; }
			protected IRepository getRepository() { return null; }
			protected Catalogue getCatalogue() { return catalogue; }
			protected FileBottleManager getFileManager() { return files; }
			public Context getContext() { return context; }
		};
		// Fetches the image document through the RPC source and puts its file in the store before
		// getImage decodes it.
		files.getFile(cellar.get(Image.class, "Image|northern-corridor"));
		Bitmap icon = cellar.getImage("Image|northern-corridor", true);
		assertEquals(24, icon.getWidth());
		// The second call must return the identical Bitmap object, not just an equal one.
		assertSame(icon, cellar.getImage("Image|northern-corridor", false));
	}
}
