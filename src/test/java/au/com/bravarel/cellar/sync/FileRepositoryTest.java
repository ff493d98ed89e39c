/*
 * Runs a FileRepository sync of the "projects" channel from batch files served by the local server
 * into a memory data source. It waits for the file documents' content to reach the file store,
 * then removes the channel and checks that its documents are gone.
 */
package au.com.bravarel.cellar.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import au.com.bravarel.cellar.Catalogue;
import au.com.bravarel.cellar.data.MemoryDataSource;
import au.com.bravarel.cellar.files.CellarDownloader;
import au.com.bravarel.cellar.files.Downloader;
import au.com.bravarel.cellar.files.FileBottleManager;
import au.com.bravarel.cellar.files.FileManager;
import au.com.bravarel.cellar.types.File;
import au.com.bravarel.cellar.types.Image;

import java.nio.file.Files;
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
public class FileRepositoryTest {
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
	public void syncsFromBatchFilesThenRemovesTheChannel() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Batch files come from the server's batch-files path into a cache directory, the same
		// tree in which current.date is written below.
		FileManager batches = new FileManager(new Downloader(context, server.getUrl() + "batch-files"),
				new java.io.File(context.getCacheDir(), "batch"));
		java.io.File store = new java.io.File(context.getFilesDir(), "files");
		FileBottleManager files = new FileBottleManager(context, new CellarDownloader(context, Uri.parse(server.getUrl())), store);
		Catalogue catalogue = new Catalogue();
		// Registering MapIcon as Image lets the MapIcon document be read back as a File and
		// validated below.
		catalogue.register("MapIcon", Image.class);
		FileRepository repository = new FileRepository(context, batches, catalogue, files);
		MemoryDataSource data = new MemoryDataSource();

		java.io.File current = new java.io.File(context.getCacheDir(), "batch/projects/update/current.date");
		current.getParentFile().mkdirs();
		Files.write(current.toPath(), "soon\n".getBytes()); // no date
		// While current.date holds no date, the first sync reports false and the next one reports
		// true.
		assertFalse(repository.sync(Collections.singleton("projects"), null, data));
		assertTrue(repository.sync(Collections.singleton("projects"), null, data));
		assertEquals("Northern Corridor Upgrade", data.get("Project|northern-corridor").getString("title"));
		// A document of another channel, this car park, is not brought in.
		assertNull(data.get("CarPark|city-west"));
		for (String id : Arrays.asList("MapIcon|northern-corridor", "Image|northern-corridor")) {
			File icon = (File) data.get(id);
			// The stored file's name is the document's local filename with each '|' turned into
			// '-'.
			while (!icon.validate(new java.io.File(store, icon.getLocalFilename().replace('|', '-'))))
				Thread.sleep(10); // fetched in the background
		}

		// Removing the channel takes its file documents out of the data source as well.
		repository.removeChannel("projects", data);
		assertNull(data.get("MapIcon|northern-corridor"));
		assertNull(data.get("Image|northern-corridor"));
	}
}
