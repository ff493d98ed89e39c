package au.com.bravarel.cellar.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import au.com.bravarel.cellar.types.File;
import au.com.bravarel.cellar.types.Image;

import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import localserver.LocalServer;

import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest {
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
	public void downloadsCheckedAndResumesWithRange() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		final CellarDownloader downloader = new CellarDownloader(context, Uri.parse(server.getUrl()));
		java.io.File store = new java.io.File(context.getFilesDir(), "files");
		FileBottleManager files = new FileBottleManager(context, downloader, store);
		Image icon = new Image(server.get("Image|northern-corridor"));
		assertTrue(icon.validate(files.getFile(icon, FileBottleManager.ValidateMode.Always)));

		// a 40 kB file whose first download breaks off after 20000 bytes
		byte[] data = new byte[40000];
		new Random(7).nextBytes(data);
		JSONObject doc = new JSONObject();
		doc.put("docid", "File|manual");
		doc.put("type", "File");
		final File manual = new File(server.putFile(doc, data));
		final java.io.File local = new java.io.File(store, "File-manual");
		for (final long size : new long[] {manual.length(), -1}) { // -1: the size is unknown
			server.dropNextFileAfter(20000);
			Thread first = new Thread(new Runnable() {
				public void run() {
					downloader.downloadFile(Uri.encode(manual.getRemoteFilename()), size, local);
				}
			});
			first.start();
			while (first.isAlive() && first.getState() != Thread.State.TIMED_WAITING)
				Thread.sleep(10);
			first.interrupt(); // stops it waiting to retry, as when the app is closed
			first.join();
			assertFalse(manual.validate(local));

			downloader.checkExisting();
			List<LocalServer.Received> received = server.received();
			assertEquals("bytes=18976-", received.get(received.size() - 1).headers.getFirst("Range"));
			assertTrue(manual.validate(files.getLocalFile(manual)));
		}
	}

	@Test
	public void interruptedDownloadStopsAndKeepsNoPart() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		FileBottleManager files = new FileBottleManager(context, new CellarDownloader(context, Uri.parse(server.getUrl())),
				new java.io.File(context.getFilesDir(), "files"));
		JSONObject doc = new JSONObject();
		doc.put("docid", "File|manual");
		doc.put("type", "File");
		File manual = new File(server.putFile(doc, new byte[40000]));
		Thread.currentThread().interrupt(); // as when a sync is canceled
		assertNull(files.getFile(manual));
		assertNull(files.getLocalFile(manual.getLocalFilename()));
	}

	@Test
	public void replacesLocalCopyFailingTheCheck() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		java.io.File store = new java.io.File(context.getFilesDir(), "files");
		FileBottleManager files = new FileBottleManager(context, new CellarDownloader(context, Uri.parse(server.getUrl())), store);
		byte[] data = new byte[40000];
		new Random(7).nextBytes(data);
		JSONObject doc = new JSONObject();
		doc.put("docid", "File|manual");
		doc.put("type", "File");
		File manual = new File(server.putFile(doc, data));
		java.io.File local = new java.io.File(store, "File-manual");
		Files.write(local.toPath(), new byte[40000]); // the right length, the wrong bytes
		files.fetchAsync(manual, "manuals");
		for (int i = 0; i < 500 && !manual.validate(local); i++)
			Thread.sleep(10); // fetched in the background
		assertTrue(manual.validate(local));

		Files.write(local.toPath(), new byte[40000]);
		assertTrue(manual.validate(files.getFile(manual, FileBottleManager.ValidateMode.Always)));
	}
}
