/*
 * Syncs bottles with a remote HTTP endpoint one channel at a time. For each channel it gathers
 * bottles that mutable stores changed since the channel's local stamp, POSTs them as JSON to the
 * endpoint's v2/sync path, and streams the JSON array reply back into bottles. Those bottles are
 * resolved into the mutable stores and put into the plain sinks. The running thread and cancel
 * flag are guarded by the instance monitor, so only one sync runs at a time, and cancel interrupts
 * that thread. Per-channel remote and local timestamps persist in SharedPreferences, and each
 * stage reports into a weighted partial Progress.
 */
package au.com.bravarel.cellar.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.util.Log;

import au.com.bravarel.cellar.Catalogue;
import au.com.bravarel.cellar.data.IDataSink;
import au.com.bravarel.cellar.data.IDataStore;
import au.com.bravarel.cellar.data.IMutableDataSource;
import au.com.bravarel.cellar.data.net.NetworkHelper;
import au.com.bravarel.cellar.data.net.ProgressStringEntity;
import au.com.bravarel.cellar.files.FileBottleManager;
import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.types.File;
import au.com.bravarel.cellar.util.CL;
import au.com.bravarel.cellar.util.JSONArrayStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class NetworkRepository implements IRepository {
	
	final static String TAG = "NetworkRepository";
	
	private static final String LAST_SYNC_REMOTE = "last_sync_remote:";
	private static final String LAST_SYNC_LOCAL = "last_sync_local:";
	
	private static final int SCALE = 1000;
	
	/**
	 * The channel weight equals the sum of the four stage weights (1+2+10+10 = 23, times SCALE),
	 * so the parts opened per channel fill exactly its share of the total; two channels give
	 * beginPartial(46000).
	 */
	private static final int WEIGHT_CHANNEL = 23*SCALE;
	private static final int WEIGHT_SETUP = 1*SCALE;
	private static final int WEIGHT_STORE = 2*SCALE;
	private static final int WEIGHT_SEND = 10*SCALE;
	private static final int WEIGHT_RECEIVE = 10*SCALE;

	private static final String CONTENT_ENCODING = "Content-Encoding";
	private static final String GZIP = "gzip";
	private static final Header ENABLE_GZIP = new BasicHeader("Accept-Encoding", GZIP);

	private static final String DEFAULT_CHANNEL = "main";
	
	/**
	 * Formatted with the channel and the remote stamp in seconds, e.g. "main?from=1234".
	 */
	private static final String ENDPOINT_SYNC = "%s?from=%d";
	
	/**
	 * Both fields are read and written only under this object's monitor; running is the thread
	 * that owns the current sync, and cancel keeps a sync from being interrupted twice.
	 */
	private Thread running = null;
	private boolean cancel = false;
	
	private final HttpClient httpClient;
	private final SharedPreferences persistent;
	
	private final Uri endpoint;
	private NetworkHelper authenticationHelper;
	
	private Catalogue catalogue;
	private FileBottleManager fileManager;
	
	/**
	 * While null every channel counts as mutable; once any channel is added, only listed channels
	 * send local changes.
	 */
	private List<String> mutableChannels = null;
	
	private static final boolean TRY_GZIP = true;
	
	
	/**
	 * The endpoint gets "v2/sync" appended here, so getSyncUri only adds the channel and query.
	 */
	public NetworkRepository(SharedPreferences persistent, Uri endpoint) {
		this.persistent = persistent;
		this.endpoint = Uri.withAppendedPath(endpoint, "v2/sync");
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			httpClient = AndroidHttpClient.newInstance("Cellar");
		} else {
			httpClient = new DefaultHttpClient();
		}
	}
	public NetworkRepository(Context context, Uri endpoint) {
		// The preferences file is named after the endpoint host, so stamps for different hosts
		// stay apart.
		this(context.getSharedPreferences(endpoint.getHost(), Context.MODE_PRIVATE), endpoint);
	}
	
	public NetworkRepository setNetworkAuthentication(NetworkHelper helper) {
		this.authenticationHelper = helper;
		return this;
	}
	
	public NetworkRepository setFileAssistants(FileBottleManager manager, Catalogue catalogue) {
		// A null catalogue becomes an empty Catalogue; if this is never called, catalogue stays
		// null and received file bottles trigger no fetch.
		this.catalogue = catalogue==null ? new Catalogue() : catalogue;
		this.fileManager = manager;
		return this;
	}
	/**
	 * Synchronized because the list is created lazily and may be added to from several threads.
	 */
	public synchronized NetworkRepository addMutableChannel(String channel) {
		if (mutableChannels==null) {
			mutableChannels = new ArrayList<String>(1);
		}
		mutableChannels.add(channel);
		return this;
	}
	
	@Override
	public boolean sync(Progress progress, IDataStore... stores) {
		return sync(null, progress, stores);
	}
	private boolean isMutable(String channel) {
		return mutableChannels==null ? true : mutableChannels.contains(channel);
	}
	@Override
	public boolean sync(Collection<String> channels, Progress progress, IDataStore... stores) {
		if (progress==null) {
			progress = Progress.IGNORE;
		}
		if (channels==null || channels.size()<=0) {
			channels = Collections.singleton(DEFAULT_CHANNEL);
		}
		
		
		Collection<Bottle> modified;
		Collection<Bottle> updated;
		
		boolean ok = true;
		Collection<IDataSink> sinks = new ArrayList<IDataSink>(stores.length);
		Collection<IMutableDataSource> mutableSources = new ArrayList<IMutableDataSource>(stores.length);
		// A store that is both mutable and a sink goes only into mutableSources, so it gets
		// updates through resolveSynchronized, not putAll; a store that is neither is ignored.
		for (IDataStore store : stores) {
			if (store instanceof IMutableDataSource) {
				mutableSources.add((IMutableDataSource) store);
			} else if (store instanceof IDataSink) {
				sinks.add((IDataSink) store);
			}
		}
		
		// A second concurrent caller empties its channel set so the loop is skipped, reports
		// beginPartial(0) and an unsuccessful end, and leaves running untouched.
		synchronized (this) {
			if (running==null) {
				running = Thread.currentThread();
				cancel = false;
			} else {
				Log.e(TAG, "Sync already in progress");
				channels = Collections.emptySet();
				ok = false;
			}
		}
		
		progress.beginPartial(WEIGHT_CHANNEL*channels.size());
		try {
			for (String channel : channels) {
				// Taken before the changes are gathered and the request is sent, so changes made
				// while it is in flight are sent and fetched by the next sync.
				long started = System.currentTimeMillis();
				progress.newPart(WEIGHT_SETUP);
				progress.begin(1);
				if (isMutable(channel)) {
					// A single source's collection is used as returned; with several, a HashSet
					// merges them so a bottle reported by more than one source is sent once.
					switch(mutableSources.size()) {
						case 0:
							modified = Collections.emptyList();
							break;
						case 1:
							modified = mutableSources.iterator().next().getModified(getLastSync(channel, false), channel);
							break;
						default:
							modified = new HashSet<Bottle>();
							for (IMutableDataSource mutable : mutableSources) {
								modified.addAll(mutable.getModified(getLastSync(channel, false), channel));
							}
							break;
					}
				} else {
					modified = Collections.emptyList();
				}
				progress.end(true, channel);
				// A null result (non-200 or broken reply) aborts the remaining channels.
				updated = getUpdated(progress, channel, modified, started);
				if (updated!=null) {
					progress.newPart(WEIGHT_STORE);
					progress.begin(1);
					for (IMutableDataSource mutable : mutableSources) {
						mutable.resolveSynchronized(updated, channel);
					}
					for (IDataSink sink : sinks) {
						sink.putAll(updated);
					}
					progress.end(true, channel);
				} else {
					ok = false;
					break;
				}
			}
		} catch (Exception e) {
			progress.reportError(e);
			ok = false;
		}
		
		// The lock pairs endPartial with releasing running, so isUpdating turns false only after
		// the final progress report.
		synchronized (this) {
			progress.endPartial(ok, channels);
			// Only the thread that owns the running sync releases it
			if (running==Thread.currentThread()) {
				running = null;
			}
		}
		
		return ok;
	}
	
	/**
	 * Returns the server's bottles, or null when the status is not 200 or the reply did not fully
	 * parse; IOException from execute propagates to sync, which treats it as a failure.
	 */
	private Collection<Bottle> getUpdated(Progress progress, String channel, Collection<Bottle> bottles, long started) throws IOException {
		// 1. Create inner progress tracker
		progress.newPart(WEIGHT_SEND);
		// 2. Start request
		HttpPost request = new HttpPost();
		if (TRY_GZIP) {
			// Indicate we're willing to decompress response data
			request.addHeader(ENABLE_GZIP);
		}
		// The query uses the remote stamp, while sync gathers local changes by the local stamp;
		// before the first successful sync the stamp is null and the URI has no from parameter.
		request.setURI(getSyncUri(channel, getLastSync(channel, true)));
		
		String jsonString = JSONValue.toJSONString(new ArrayList<Bottle>(bottles));
		
		if (authenticationHelper!=null) {
			// The helper receives the exact JSON text that becomes the body, before the entity is
			// built.
			authenticationHelper.authenticate(request, jsonString); 
		}
		try {
			request.setEntity(new ProgressStringEntity(jsonString, progress));
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Unsupported encoding", e);
		}
		
		// 3. Execute request and process response
		List<Bottle> updated = null;
		HttpResponse response = httpClient.execute(request);
		if (HttpStatus.SC_OK==response.getStatusLine().getStatusCode()) {
			progress.end(true, channel);
			progress.newPart(WEIGHT_RECEIVE);

			HttpEntity entity = response.getEntity();
			// A content length of -1 means unknown; then the receive part is begun with size 1 and
			// only jumps to full at end.
			int length = (int) entity.getContentLength();
			boolean indeterminate = length<0;

			if (indeterminate) {
				progress.begin(1);
			} else {
				progress.begin(length);
			}
			boolean ok = false;
			JSONArrayStream jsonStream = null;
			try {
				InputStream inStream = entity.getContent();
				// Each Content-Encoding header equal to gzip wraps the stream once more.
				for (Header header : response.getHeaders(CONTENT_ENCODING)) {
					if (GZIP.equals(header.getValue())) {
						// Use the appropriate decompressor
						inStream = new GZIPInputStream(inStream);
					}
				}
				jsonStream = new JSONArrayStream(inStream);

				updated = new ArrayList<Bottle>();
				for (JSONObject json : jsonStream) {
					Bottle bottle = new Bottle(json);
					updated.add(bottle);
					
					if (catalogue!=null && catalogue.isFileType(bottle.getType())) {
						fileManager.fetchAsync(catalogue.taste(File.class, bottle), channel);
					}
					if (!indeterminate) {
						// Bytes read so far are scaled by reportProgress into the receive part,
						// e.g. 500 of 1000 bytes puts it halfway.
						progress.reportProgress((int) jsonStream.getBytesRead());
					}
				}
				// A canceled sync ends the iteration early, so its reply is not whole.
				ok = !jsonStream.wasInterrupted;
			} catch (Exception e) {
				progress.reportError(e);
			} finally {
				if (jsonStream!=null) {
					try { jsonStream.close(); } catch (Exception e) {}
				}
			}
			progress.end(ok, channel);
			// Timestamps advance, to when this channel's sync started, only after the whole reply
			// parsed. The local stamp advances only for mutable channels, whose changes were
			// actually sent. Part of a reply is not handed on.
			if (ok) {
				if (isMutable(channel)) {
					persistent.edit().putLong(LAST_SYNC_LOCAL+channel, started).commit();
				}
				persistent.edit().putLong(LAST_SYNC_REMOTE+channel, started).commit();
			} else {
				updated = null;
			}
		} else {
			// On a non-200 status the status line and body are logged, the send part is closed as
			// failed, the receive part is never opened, and null is returned.
			CL.d(response.getStatusLine());
			CL.d(EntityUtils.toString(response.getEntity()));
			progress.end(false, channel);
		}
		return updated;
	}
	
	private URI getSyncUri(String channel, Date from) {
		Uri syncUri;
		if (from==null) {
			syncUri = Uri.withAppendedPath(endpoint, channel);
		} else {
			// Milliseconds become whole seconds: a stamp of 1234567 gives from=1234.
			syncUri = Uri.withAppendedPath(endpoint, String.format(Locale.ENGLISH, ENDPOINT_SYNC, channel, from.getTime()/1000));
		}
		URI uri = null;
		
		try {
			uri = new URI(syncUri.toString());
		} catch (URISyntaxException e) {}
		
		return uri;
	}
	

	/**
	 * Long.MIN_VALUE marks a channel never stamped, which is returned as null.
	 */
	public Date getLastSync(String channel, boolean remote) {
		long stamp = persistent.getLong((remote?LAST_SYNC_REMOTE:LAST_SYNC_LOCAL) + channel, Long.MIN_VALUE);
		return stamp==Long.MIN_VALUE ? null : new Date(stamp);
	}
	
	@Override
	public boolean cancel() {
		// Returns true only for the first call during a running sync; the flag is cleared when the
		// next sync starts.
		synchronized (this) {
			if (!cancel && running!=null) {
				running.interrupt();
				cancel = true;
				return true;
			}			
		}
		return false;
	}
	@Override
	public boolean hasSynced() {
		// True once any channel has stored a remote stamp, which happens only after a fully parsed
		// reply.
		for (String key : persistent.getAll().keySet()) {
			if (key.startsWith(LAST_SYNC_REMOTE)) return true;
		}
		return false;
	}
	@Override
	synchronized public boolean isUpdating() {
		return running!=null;
	}
	/**
	 * Returns the owning thread itself, or null when no sync runs.
	 */
	synchronized public Thread isUpdatingThread() {
		return running;
	}
}
