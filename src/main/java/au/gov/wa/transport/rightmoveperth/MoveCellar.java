/*
 * Keeps one MoveCellar per application context, built from a SQLite source with the bundled
 * schema, a network source, a caching source over both, a catalogue of model classes, a file
 * manager and a network repository that syncs channels. getInstance caches it in RightMove.CELLAR
 * and rebuilds it when a different application context arrives; getInstance with a class hands on
 * to Cellar's own lookup. It also serves as the device location listener, storing the newest fix
 * and fanning it out to registered map listeners, with updates running only while at least one
 * listener is registered.
 */
package au.gov.wa.transport.rightmoveperth;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import au.com.bravarel.cellar.Catalogue;
import au.com.bravarel.cellar.Cellar;
import au.com.bravarel.cellar.data.CachingDataSource;
import au.com.bravarel.cellar.data.IDataSink;
import au.com.bravarel.cellar.data.IDataSource;
import au.com.bravarel.cellar.data.net.NetworkDataSource;
import au.com.bravarel.cellar.data.net.NetworkHelper;
import au.com.bravarel.cellar.data.sqlite.SQLiteDataSource;
import au.com.bravarel.cellar.data.sqlite.Schema;
import au.com.bravarel.cellar.files.CellarDownloader;
import au.com.bravarel.cellar.files.FileBottleManager;
import au.com.bravarel.cellar.sync.IRepository;
import au.com.bravarel.cellar.sync.NetworkRepository;
import au.com.bravarel.cellar.sync.Progress;
import au.com.bravarel.cellar.util.CL;
import au.gov.wa.transport.rightmoveperth.model.cellar.CarPark;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;
import au.gov.wa.transport.rightmoveperth.model.cellar.MapIcon;
import au.gov.wa.transport.rightmoveperth.model.cellar.Notification;
import au.gov.wa.transport.rightmoveperth.model.cellar.Project;
import au.gov.wa.transport.rightmoveperth.model.cellar.Route;
import au.gov.wa.transport.rightmoveperth.util.Config;

import com.google.android.gms.maps.LocationSource;
import com.google.gson.Gson;

import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * The app's Cellar: documents cached in SQLite in front of the backend, synced by channel, with
 * their files kept on the device. One instance lives in {@link RightMove#CELLAR}.
 */
public class MoveCellar extends Cellar implements LocationListener {
	/**
	 * One Gson instance shared across the app.
	 */
	public static final Gson GSON = new Gson();

	/** The channels synced with the backend; only "routes" goes up as well as down. */
	public static final List<String> CHANNELS = Arrays.asList("incidents", "carparks", "projects", "routes");
	/**
	 * Passed to addMutableChannel; it is synced at all only because it is also in CHANNELS.
	 */
	private static final String MUTABLE_CHANNEL = "routes";
	/**
	 * Version handed to Schema with the raw schema resource.
	 */
	private static final int SCHEMA_VERSION = 1;
	/**
	 * Preference key under which getCellarUsername keeps the generated name.
	 */
	private static final String USER_NAME = "cellar_user";

	/**
	 * getInstance passes the application context, so the cached cellar holds no activity.
	 */
	private final Context context;
	private final SQLiteDataSource local;
	private final NetworkDataSource remote;
	private final CachingDataSource source;
	private final NetworkRepository repository;
	private final Catalogue catalogue;
	private final FileBottleManager files;

	/**
	 * Listeners by id; the TreeMap keeps them in id order, so updates reach them in the order they
	 * were added. The map is also the lock for userLocation.
	 */
	private final Map<Integer, LocationSource.OnLocationChangedListener> locationListeners = new TreeMap<>();
	/**
	 * Ids rise by one per listener and are not reused after removal.
	 */
	private int nextListenerId = 1;
	private Location userLocation;

	public static MoveCellar getInstance(Context context) {
		// The class lock lets only one thread create the cellar. Contexts are compared by
		// identity, so a different application context replaces the cached cellar with a new one.
		synchronized (MoveCellar.class) {
			Context application = context.getApplicationContext();
			if (RightMove.CELLAR == null || RightMove.CELLAR.context != application) {
				RightMove.CELLAR = new MoveCellar(application);
			}
			return RightMove.CELLAR;
		}
	}

	public static <T> T getInstance(Context context, Class<T> cls) {
		return getInstance(context).getInstance(cls);
	}

	protected MoveCellar(Context context) {
		this.context = context;

		Schema schema;
		// Any failure reading the raw schema stops construction with IllegalStateException, so no
		// cellar exists without its database schema.
		try {
			schema = new Schema(SCHEMA_VERSION, context.getResources().openRawResource(R.raw.schema));
		} catch (Exception e) {
			throw new IllegalStateException("Unreadable schema", e);
		}
		local = new SQLiteDataSource(context, schema);
		remote = new NetworkDataSource(context, URI.create(Config.CELLAR_ENDPOINT + "rpc"),
				Config.CELLAR_ENVIRONMENT, Config.CELLAR_KEY, Config.CELLAR_SECRET);
		// Reads and writes go through this one caching source, which serves both as data source
		// and data sink.
		source = new CachingDataSource(local, remote);

		// The catalogue lists the model types and is handed to the repository together with the
		// file manager below.
		catalogue = new Catalogue();
		catalogue.register(Incident.class);
		catalogue.register(Project.class);
		catalogue.register(CarPark.class);
		catalogue.register(Route.class);
		catalogue.register(Notification.class);
		catalogue.register(MapIcon.class);

		Uri endpoint = Uri.parse(Config.CELLAR_ENDPOINT);
		// Files are fetched from the Cellar endpoint and kept under the app's private files
		// directory.
		files = new FileBottleManager(context, new CellarDownloader(context, endpoint), context.getFilesDir());
		// The repository shares the network source's authentication and gets the file manager and
		// catalogue for documents' files.
		repository = new NetworkRepository(context, endpoint)
				.setNetworkAuthentication(remote.getHelper())
				.setFileAssistants(files, catalogue)
				.addMutableChannel(MUTABLE_CHANNEL);
	}

	@Override
	public boolean updateAvailability() {
		// Availability is decided by the caching source; startBackgroundSync syncs only when this
		// returns true.
		return source.updateAvailability();
	}

	@Override
	public IDataSource getDataSource() {
		return source;
	}

	@Override
	public IDataSink getDataSink() {
		return source;
	}

	@Override
	protected IRepository getRepository() {
		return repository;
	}

	@Override
	protected Catalogue getCatalogue() {
		return catalogue;
	}

	@Override
	protected FileBottleManager getFileManager() {
		return files;
	}

	@Override
	public Context getContext() {
		return context;
	}

	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * True when the channel synced within {@link Config#RECENT_SYNC_MILLIS}, so its local copy may
	 * be read alone.
	 */
	public boolean isRecentlySynced(String channel) {
		Date last = repository.getLastSync(channel, true);
		// No recorded sync means false. If RECENT_SYNC_MILLIS were 60000, a sync 30 s ago would
		// count and one 90 s ago would not.
		return last != null && System.currentTimeMillis() - last.getTime() < Config.RECENT_SYNC_MILLIS;
	}

	/**
	 * Syncs every channel on a background thread, unless a sync is running.
	 */
	public void startBackgroundSync() {
		// Returns at once when sync is switched off in Config or the repository is already
		// updating.
		if (!Config.ENABLE_SYNC || repository.isUpdating()) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Availability is checked on the new thread, then all channels sync into the local
				// SQLite source with progress logged.
				if (updateAvailability()) {
					repository.sync(CHANNELS, new Progress.LogProgress(), local);
				}
			}
		}, "MoveCellar sync").start();
	}

	/**
	 * The newest location reported to this cellar, else the newest one the device knows.
	 */
	@SuppressLint("MissingPermission")
	public Location getUserLocation() {
		synchronized (locationListeners) {
			// A location from onLocationChanged wins; this lock pairs with its write there.
			if (userLocation != null) {
				return userLocation;
			}
		}
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		try {
			// With no reported location, the newest last-known fix across enabled providers is
			// chosen by time; the result is null when there is none or permission is missing.
			for (String provider : lm.getProviders(true)) {
				Location last = lm.getLastKnownLocation(provider);
				if (last != null && (best == null || last.getTime() > best.getTime())) {
					best = last;
				}
			}
		} catch (SecurityException e) {
			CL.e("No location permission", e);
		}
		return best;
	}

	/**
	 * Starts location updates with the first listener.
	 *
	 * @return an id for {@link #removeLocationListener(int)}
	 */
	@SuppressLint("MissingPermission")
	public int addLocationListener(LocationSource.OnLocationChangedListener listener) {
		synchronized (locationListeners) {
			// Only the first listener registers for updates, from every enabled provider, at most
			// every 5000 ms or 10 m, delivered on the main looper.
			if (locationListeners.isEmpty()) {
				LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				try {
					for (String provider : lm.getProviders(true)) {
						lm.requestLocationUpdates(provider, 5000, 10, this, Looper.getMainLooper());
					}
				} catch (SecurityException e) {
					CL.e("No location permission", e);
				}
			}
			int id = nextListenerId++;
			locationListeners.put(id, listener);
			return id;
		}
	}

	/**
	 * Stops location updates with the last listener.
	 */
	public void removeLocationListener(int id) {
		synchronized (locationListeners) {
			// Updates stop only when a known id is removed and none are left; an unknown id
			// changes nothing.
			if (locationListeners.remove(id) != null && locationListeners.isEmpty()) {
				((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		LocationSource.OnLocationChangedListener[] listeners;
		synchronized (locationListeners) {
			// The location is stored and the listeners copied under the lock, then called outside
			// it, so a listener may add or remove listeners without holding the lock or breaking
			// the iteration.
			userLocation = location;
			listeners = locationListeners.values().toArray(new LocationSource.OnLocationChangedListener[0]);
		}
		for (LocationSource.OnLocationChangedListener listener : listeners) {
			listener.onLocationChanged(location);
		}
	}

	/**
	 * Status and provider changes are ignored; only new locations matter here.
	 */
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	public String getVersion() {
		try {
			// The app's version name from the package manager; null if the package cannot be
			// found.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * This device's name in the backend, made once and kept in the preferences.
	 */
	public String getCellarUsername() {
		SharedPreferences prefs = getPreferences();
		String name = prefs.getString(USER_NAME, null);
		// The first call makes a random UUID and commits it synchronously, so later calls and
		// restarts return the same name.
		if (name == null) {
			name = UUID.randomUUID().toString();
			prefs.edit().putString(USER_NAME, name).commit();
		}
		return name;
	}
}
