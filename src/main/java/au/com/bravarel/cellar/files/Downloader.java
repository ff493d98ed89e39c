/*
 * Downloads remote files, named by paths appended to a fixed URL prefix, and records unfinished
 * ones in a shared PendingDownloadHelper so they can be resumed. The size-aware downloadFile picks
 * the route: large files go to DownloadManager, whose completion broadcasts mark entries done;
 * tiny ones are fetched once untracked; the rest are fetched over HTTP with offset and ETag saved
 * after each attempt. The HTTP route resumes with Range and If-Range headers and retries with
 * delays, and subclasses add headers through getHeaders. checkExisting marks complete files done
 * and restarts the others, and close unregisters the receiver and releases the client.
 */
package au.com.bravarel.cellar.files;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.util.Log;

import au.com.bravarel.cellar.util.CL;
import au.com.bravarel.cellar.util.StreamHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Downloader {
	/**
	 * Files whose known size is below this many bytes are fetched directly without a pending
	 * entry, unless that attempt fails.
	 */
	protected static final long TINY_SIZE_CUTOFF = 11264;
	/**
	 * Files larger than this many bytes are handed to DownloadManager when the platform has it.
	 */
	protected static final long LARGE_SIZE_CUTOFF = 11534336;
	
	private static final int BUFFER_SIZE = 1024;
	private static final String DEFAULT_SEPARATOR = "/";
	
	/**
	 * When true, a download given an ETag and a positive offset continues the existing file
	 * instead of rewriting it.
	 */
	private static final boolean ALLOW_APPEND = true;
	
	/**
	 * Delay after an ordinary failure, or after the second socket error in a row.
	 */
	private static final long RETRY_TIME_FAIL = 30 * 1000;
	/**
	 * Longer delay after a first socket error, which does not count as an attempt.
	 */
	private static final long RETRY_TIME_INTERRUPTED = 120 * 1000;
	/**
	 * Number of counted failures after which downloadFile stops retrying and reports false.
	 */
	private static final int MAX_ATTEMPTS = 5;
	
	/**
	 * Shared by all instances and created lazily, under the Downloader class lock, by the
	 * receiver, checkExisting or the size-aware downloadFile; the plain downloadFile only updates
	 * it when it already exists.
	 */
	private static PendingDownloadHelper pending = null;
	
	/**
	 * Base URL that every source path is appended to; fixPrefix makes it empty or ending in a
	 * separator.
	 */
	protected String prefix; 
	private final String objectName;
	private final Context context;

	private HttpClient httpClient;
	
	/**
	 * Guarded by this instance's lock so the completion receiver is registered on the application
	 * context at most once and unregistered only if registered.
	 */
	private boolean receiverRegistered = false;

	/**
	 * On each download-complete broadcast, checks every DownloadManager entry recorded for this
	 * objectName, not only the one named in the intent, and marks done those reported successful;
	 * running or failed entries are left for checkExisting.
	 */
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		@TargetApi(Build.VERSION_CODES.GINGERBREAD)
		public void onReceive(final Context context, final Intent intent) {
			synchronized (Downloader.class) {
				if (pending == null) {
					pending = new PendingDownloadHelper(context.getApplicationContext());
				}
			}

			DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

			PendingDownloadHelper.EntryCursor entries = null;
			Cursor c = null;
			try {
				entries = pending.listDownloadManagerEntries(objectName);

				DownloadManager.Query q = new DownloadManager.Query();
				while (entries.moveToNext()) {
					// The query object is reused, each filter replacing the previous id.
					q.setFilterById(entries.getDownloadManagerId());
					c = downloadManager.query(q);
					
					if (c.moveToFirst()) {
						if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
							pending.markAsDone(entries.getRowId());
						}
					}
					// Each per-entry cursor is closed here; the finally block closes the last one
					// again with errors ignored.
					c.close();
				}
			} finally {
				if (entries != null) {
					try {
						entries.close();
					} catch (Exception ex) {}
				}
				if (c != null) {
					try {
						c.close();
					} catch (Exception ex) {}
				}
			}
		}
	};
	
	public Downloader(Context context, String prefix) {
		this.context = context;
		
		this.prefix = fixPrefix(prefix);
		
		// Keys this downloader's pending entries by class and endpoint: the class name followed by
		// the prefix's hash in base 36, which starts with a minus sign when the hash is negative.
		// Two instances of the same class with the same prefix share entries.
		objectName = getClass().getName() + Integer.toString(this.prefix.hashCode(), 36);
		// Creates the HTTP client at construction; later calls reuse it until close clears it.
		getHttpClient();
	}
	
	public Downloader(Context context) {
		this(context, null);
	}
	
	/**
	 * Normalises a prefix so that appending a path gives a full URL: null becomes empty, a value
	 * ending in / or the platform file separator is kept, and anything else gets / appended, so
	 * a/b becomes a/b/ and an empty string becomes /.
	 */
	protected static String fixPrefix(String oldPrefix) {
		String prefix = null;
		if (oldPrefix == null) {
			prefix = "";
		} else if (oldPrefix.length() > 0 && (oldPrefix.endsWith(DEFAULT_SEPARATOR) || oldPrefix.endsWith(File.separator))) {
			prefix = oldPrefix;
		} else {
			prefix = oldPrefix + DEFAULT_SEPARATOR;
		}
		return prefix;
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	private HttpClient getHttpClient() {
		synchronized (this) {
			if (httpClient == null) {
				// AndroidHttpClient is used on Froyo and later; older releases fall back to
				// DefaultHttpClient.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					httpClient = AndroidHttpClient.newInstance("");
				} else {
					httpClient = new DefaultHttpClient();
				}
			}
		}
		return httpClient;
	}
	
	/**
	 * Unregisters the completion receiver and closes the client; the receiver is registered again
	 * by the next queueFile or alreadyQueued call that needs it.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	public void close() {
		synchronized (this) {
			if (receiverRegistered) {
				try {
					context.getApplicationContext().unregisterReceiver(downloadReceiver);
				} catch (IllegalArgumentException ex) {
					// ignore -- receiver was not registered
				} finally {
					receiverRegistered = false;
				}
			}
			
			synchronized (this) {
				if (httpClient != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
						// Only an AndroidHttpClient is closed and cleared, so getHttpClient builds
						// a new one on the next request; a DefaultHttpClient stays in place.
						if (httpClient instanceof AndroidHttpClient) {
							((AndroidHttpClient) httpClient).close();
							httpClient = null;
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Fetches the whole file from the start without touching the pending records; returns true
	 * only if the body was fully saved or the server answered 404.
	 */
	public boolean downloadFile(String filePath, File destination) {
		return downloadFile(filePath, destination, null, 0, false);
	}
	
	/**
	 * Thrown by openStream on a 404; downloadFile then treats the file as finished instead of
	 * retrying.
	 */
	private static class RemoteFileNotFound extends FileNotFoundException {
		private static final long serialVersionUID = 4935746889299149000L;
		public RemoteFileNotFound(String object) {
			super(object + " not found on remote server");
		}
	}

	/**
	 * Streams source into destination, retrying until the body is fully read, the server reports
	 * 404, or MAX_ATTEMPTS failures are counted. With an ETag and a positive rangeOffset the
	 * existing file is cut to that offset and the rest is requested by range; otherwise the file
	 * is rewritten. When update is true, progress is saved after every attempt.
	 */
	protected boolean downloadFile(String source, File destination, String eTag, long rangeOffset, boolean update) {
		boolean done = false;
		InputStream objectStream = null;
		OutputStream output = null;
		try {
			// An IOException here, such as from a missing parent directory, ends the method with
			// false before any request is made.
			destination.createNewFile();
			if (ALLOW_APPEND) {
				// allow reuse of existing file
				if (eTag != null && rangeOffset > 0) {
					// A missing or too-short file cannot be resumed, so it is rewritten from
					// offset 0; for example, a 3000-byte file with offset 4096 restarts.
					if (!destination.isFile() || (destination.length() < rangeOffset)) {
						rangeOffset = 0;
						output = new FileOutputStream(destination);
					} else {
						output = new FileOutputStream(destination, true);
						FileChannel outputChannel = ((FileOutputStream)output).getChannel();
						// Opened in append mode and cut back to the offset, so bytes past the
						// resume point are dropped and the ranged body lands exactly after the
						// kept part.
						outputChannel.truncate(rangeOffset);
					}
				} else {
					rangeOffset = 0;
					output = new FileOutputStream(destination);
				}
			} else {
				rangeOffset = 0;
				eTag = null;
				output = new FileOutputStream(destination);
			}
			byte[] b = new byte[BUFFER_SIZE];
			int numRead = 0;
			
			int attempt = 0;
			SkipInfo skipInfo = new SkipInfo();
			skipInfo.rangeOffset = rangeOffset;
			skipInfo.eTag = eTag;
			// The first socket error in a run waits the longer delay without counting an attempt;
			// a second in a row counts one and waits the shorter delay, and any ordinary failure
			// resets this, so two socket errors in a row cost one attempt.
			boolean socketRetryIsFree = true;
			while (!done) {
				long delay = 0;
				try {
					// Each attempt requests from the bytes already written, so once a full
					// response has supplied an ETag, a retry asks only for the rest.
					skipInfo.rangeOffset = rangeOffset;
					// Headers are built per attempt, so a subclass can produce fresh ones, such as
					// a new signature timestamp.
					Map<String, String> headers = getHeaders(source);
					if (objectStream != null) {
						// the stream of a failed attempt is closed to release its connection
						try { objectStream.close(); } catch (IOException ex) { }
					}
					objectStream = openStream(source, headers, skipInfo);
					if (skipInfo.rangeOffset != rangeOffset) {
						// the server ignored the range, so the file is rewritten from the start
						rangeOffset = skipInfo.rangeOffset;
						output.close();
						output = new FileOutputStream(destination);
						if (skipInfo.rangeOffset > 0) {
							rangeOffset = skipInfo.rangeOffset = 0;
							skipInfo.eTag = null;
							objectStream.close();
							objectStream = openStream(source, headers, skipInfo);
						}
					}
					while ((numRead = objectStream.read(b)) > 0) {
						output.write(b, 0, numRead);
						// rangeOffset counts the bytes now in the file; it is both the progress
						// saved and the offset of the next retry.
						rangeOffset += numRead;
						
						// Thread.interrupted clears the flag. The InterruptedException is passed
						// on below, so an interrupt stops the download and it reports failure.
						if (Thread.interrupted()) {
							throw new InterruptedException();
						}
					}
					done = true;
				} catch (RemoteFileNotFound ex) {
					// nothing to fetch, so the entry is finished
					done = true;
				} catch (InterruptedException ex) {
					throw ex;
				} catch (SocketException ex) {
					CL.e("Error downloading: " + source, ex);
					ex.printStackTrace();
					if (socketRetryIsFree) {
						delay = RETRY_TIME_INTERRUPTED;
						socketRetryIsFree = false;
					} else {
						delay = RETRY_TIME_FAIL;
						attempt++;
						socketRetryIsFree = true;
					}
				} catch (Exception ex) {
					CL.e("Error downloading: " + source, ex);
					ex.printStackTrace();
					if (attempt < MAX_ATTEMPTS) {
						delay = RETRY_TIME_FAIL;
						attempt++;
						socketRetryIsFree = true;
					}
				} finally {
					// Runs after every attempt: buffered bytes are flushed, and with update set
					// the pending record gets either done or the current ETag and byte count,
					// which checkExisting later resumes from.
					output.flush();
					if (update && pending != null) {
						if (done) {
							pending.markAsDone(objectName, source);
						} else {
							pending.updateProgress(objectName, source, skipInfo.eTag, rangeOffset);
						}
					}
				}
				if (delay > 0) {
					Thread.sleep(delay);
				}
				
				// For example, five ordinary failures in a row each wait RETRY_TIME_FAIL and raise
				// attempt to 5, and the loop then stops with done false.
				if (done || attempt >= MAX_ATTEMPTS) {
					break;
				}
			}
		} catch (Exception ex) {
			// Reached on file errors, an interrupted read or an interrupted retry sleep; the
			// download then reports failure.
			done = false;
			CL.e("Unable to save file", ex);
		} finally {
			if (objectStream != null) {
				try {
					objectStream.close();
				} catch (IOException ex) {
					// ignore if unable to close stream
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException ex) {
					// ignore if unable to close stream
				}
			}
		}
		return done;
	}
	
	/**
	 * Sends one GET for prefix plus source with the subclass headers and, when an ETag is known, a
	 * Range from the offset guarded by If-Range, so the server sends only the rest while the ETag
	 * still matches and the whole object otherwise. Returns a buffered body for 200, 205 and 206,
	 * throws RemoteFileNotFound for 404, and returns null after logging for any other status, so
	 * the caller's read then fails and counts as an error.
	 */
	private InputStream openStream(String source, Map<String, String> headers, SkipInfo skipInfo) throws MalformedURLException,
			IOException {
		InputStream objectStream = null;
		//Open HTTP
		HttpGet request = new HttpGet();
		request.setURI(URI.create(prefix + source));
		
		for (Map.Entry<String, String> e : headers.entrySet()) {
			request.setHeader(e.getKey(), e.getValue());
		}
		
		if (skipInfo.eTag != null) {
			// skip already downloaded portion of object
			request.setHeader("If-Range", skipInfo.eTag);
			// Offset 4096 gives bytes=4096-, an open-ended request for everything from that byte
			// on.
			request.setHeader("Range", String.format("bytes=%d-", skipInfo.rangeOffset));
		}
		
		HttpResponse response = getHttpClient().execute(request);
		
		int status = response.getStatusLine().getStatusCode();
		
		if ((status == HttpStatus.SC_OK) || (status == HttpStatus.SC_RESET_CONTENT)) {
			Header[] hs = response.getHeaders("ETag");
			// If several ETag headers are present, the last one is kept.
			for (Header h : hs) {
				skipInfo.eTag = h.getValue();
			}
			skipInfo.rangeOffset = 0; // download from start
			objectStream = response.getEntity().getContent();
		} else if (status == HttpStatus.SC_PARTIAL_CONTENT) {
			// skip to offset in file
			objectStream = response.getEntity().getContent();
		} else if (status == HttpStatus.SC_NOT_FOUND) {
			CL.log(Log.INFO, source + ": Not found");
			try {
				StreamHelper.toString(response.getEntity().getContent());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			throw new RemoteFileNotFound(source);
		} else {
			CL.log(Log.WARN, response.getStatusLine().toString());
			try {
				StreamHelper.toString(response.getEntity().getContent());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		if (objectStream != null) {
			objectStream = new BufferedInputStream(objectStream);
		}
		return objectStream;
	}
	
	/**
	 * Extra request headers for a path, none by default; both the direct and the DownloadManager
	 * routes send the result.
	 */
	protected Map<String, String> getHeaders(String filePath) {
		return Collections.emptyMap();
	}

	
	/**
	 * Hands the download to DownloadManager and returns its id, or -1 below Gingerbread or when
	 * enqueue throws a SecurityException. The completion receiver is registered on first use so
	 * finished entries get marked done.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public long queueFile(String filePath, File destination) {
		long downloadId = -1;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			synchronized (this) {
				if (!receiverRegistered) {
					context.getApplicationContext().registerReceiver(
							downloadReceiver,
							new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
					receiverRegistered = true;
				}
			}

			DownloadManager.Request request = new DownloadManager.Request(
					Uri.parse(prefix + filePath)).setDestinationUri(
					Uri.fromFile(destination)).setDescription(filePath);
			
			Map<String, String> headers = getHeaders(filePath);
			
			for (Map.Entry<String, String> e : headers.entrySet()) {
				request = request.addRequestHeader(e.getKey(), e.getValue());
			}
	
			try {
				// Any existing destination file is deleted before enqueueing, so DownloadManager
				// writes a fresh file at that path.
				destination.delete();
				DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
				downloadId = dm.enqueue(request);
			} catch (SecurityException ex) {
				
			}
		}
		
		return downloadId;
	}
	public boolean downloadFile(String filePath, long expectedSize, File destination) {
		return downloadFile(filePath, expectedSize, destination, null, 0);
	}
	
	/**
	 * Chooses the route by expectedSize, negative meaning unknown: above LARGE_SIZE_CUTOFF on
	 * Gingerbread or later the file is queued, recorded with its DownloadManager id, and false is
	 * returned though it may still complete. Below TINY_SIZE_CUTOFF it is fetched once untracked
	 * and recorded only on failure; otherwise it is recorded first and fetched with tracking from
	 * eTag and rangeOffset, so a 20000-byte file is tracked and a 5000-byte one is not. Returns
	 * false untouched when the parent directory is not writable.
	 */
	protected boolean downloadFile(String source, long expectedSize, File destination, String eTag, long rangeOffset) {
		synchronized (Downloader.class) {
			if (pending == null) {
				pending = new PendingDownloadHelper(context.getApplicationContext());
			}
		}
		
		boolean done = false;
		if (destination.getParentFile().canWrite()) {
			boolean queued = false;
			if (expectedSize > LARGE_SIZE_CUTOFF && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				//Big file, but running on Android 2.3+, use download Manager
				long dmid = queueFile(source, destination);
				// A negative id means enqueueing failed, so the file falls through to the direct
				// routes below.
				if (dmid >= 0) {
					pending.addPendingEntry(objectName, source, destination, expectedSize, dmid);
					queued = true;
				} // else file is big, but download manager failed to start download
			}
			if (!queued) {
				if (expectedSize >= 0 && expectedSize < TINY_SIZE_CUTOFF) {
					//File is exactly known to be tiny, download without tracking
					done = downloadFile(source, destination, null, 0, false);
					if (!done) {
						//download failed, save for later
						pending.addPendingEntry(objectName, source, destination, expectedSize);
					} // else download succeeded
				} else {
					// File size is not known to be tiny, so track the download
					// so it can be resumed later
					pending.addPendingEntry(objectName, source, destination, expectedSize);

					done = downloadFile(source, destination, eTag, rangeOffset, true);
				}
			} // else file was big and DownloadManager could be used
		} // else won't be able to write, so don't even try
		return done;
	}
	
	/**
	 * Walks every pending entry for this objectName: a complete file is marked done, an entry
	 * whose DownloadManager download is still pending or running is left alone, and any other is
	 * started again through the size-aware downloadFile, which may queue it anew.
	 */
	public void checkExisting() {
		synchronized (Downloader.class) {
			if (pending == null) {
				pending = new PendingDownloadHelper(context.getApplicationContext());
			}
		}
		
		PendingDownloadHelper.EntryCursor entries = null;
		try {
			entries = pending.listBySourceObject(objectName);
			while (entries.moveToNext()) {
				File f = entries.getDestination();
				long expectedSize = entries.getExpectedSize();
				// A file counts as complete once it reaches the expected size. With an expected
				// size of 0, at least one byte is needed. A file of unknown (negative) size is
				// never taken as complete, so its download is resumed.
				if (f.isFile() && expectedSize >= 0 && f.length() >= Math.max(expectedSize, 1)) {
					pending.markAsDone(entries.getRowId());
				} else {
					boolean restart = true;
					long dmid = entries.getDownloadManagerId();
					if (dmid >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						restart = !alreadyQueued(dmid);
					}
					if (restart) {
						// Resumes BUFFER_SIZE bytes before the recorded progress, never below 0,
						// so progress 5000 resumes at 3976 and progress 600 at 0; with an ETag the
						// file is first cut back to that offset.
						downloadFile(entries.getSourceURL(), expectedSize, f,
								entries.getEtag(), Math.max(entries.getProgress() - BUFFER_SIZE, 0));
					}
				}
			}
		} finally {
			if (entries != null) {
				try {
					entries.close();
				} catch (Exception ex) {
					//Ignore
				}
			}
		}
	}

	/**
	 * Reports whether the DownloadManager entry is still pending or running, registering the
	 * completion receiver when it is so its end is noticed; a paused, failed or finished entry, or
	 * an id the query no longer finds, gives false.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private boolean alreadyQueued(long dmid) {
		boolean isQueued = true;
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

		Cursor c = null;
		try {
			DownloadManager.Query q = new DownloadManager.Query();
			q.setFilterById(dmid);
			c = downloadManager.query(q);

			if (c.moveToFirst()) {
				int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
				isQueued = (DownloadManager.STATUS_PENDING == status) || (DownloadManager.STATUS_RUNNING == status);
				synchronized (this) {
					if (!receiverRegistered && isQueued) {
						context.getApplicationContext().registerReceiver(
								downloadReceiver,
								new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
						receiverRegistered = true;
					}
				}
			} else {
				isQueued = false;
			}
		} finally {
			if (c != null) {
				try {
					c.close();
				} catch (Exception ex) {

				}
			}
		}
		return isQueued;
	}
	
	/**
	 * Passes the requested offset and known ETag into openStream and carries back the offset the
	 * server granted, 0 on a full response, and any new ETag.
	 */
	private static class SkipInfo {
		public long rangeOffset;
		public String eTag;
	}
}
