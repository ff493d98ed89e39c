/*
 * Records a trip while the service runs. Each location fix passes a filter, is stored in a local
 * SQLite table, goes to an optional location reporter, and is folded into a running Summary of
 * distance, time, speed, overview path and nearby incidents. A main-thread Handler drives the
 * periodic summary broadcasts, the foreground notification, and the inactivity prompt that can end
 * the trip. startTrip must run before any fix is recorded. stopRecording removes the listeners,
 * leaves the foreground, starts the destination address lookup and broadcasts the final summary
 * and path. Binding changes the location request rates, and incident lookups run in an AsyncTask,
 * one at a time.
 */
package au.gov.wa.transport.rightmoveperth.data;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import au.com.bravarel.cellar.data.CachingDataSource;
import au.com.bravarel.cellar.query.And;
import au.com.bravarel.cellar.query.IPredicate;
import au.com.bravarel.cellar.util.CL;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.MainActivity;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.model.TransportMode;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;
import au.gov.wa.transport.rightmoveperth.util.Config;
import au.gov.wa.transport.rightmoveperth.util.DateTimeFormat;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Service that tracks location movements and calculates current summary information (i.e. distance, moving time,
 * current speed, address of origin and destination if available).
 */
public class TripService extends Service implements LocationListener, Handler.Callback {

    private static final boolean SHOW_DEBUG_TOAST = false;

    private static final boolean LOG_REJECTION = false;

    // If true, registers for location updates from both GPS and network provider.
    private static final boolean INCLUDE_NETWORK = true;

    private static final boolean PERTH_APOCALYPSE = false;

    // Minimum time between location updates, in milliseconds.
    private static final long MIN_TIME_MILLIS = 2000;
    // Same, but when background.
    private static final long MIN_TIME_MILLIS_BG = 30000;
    // Minimum movement between location updates, in metres.
    private static final long MIN_DISTANCE_M = 20;
    // Same, but when background.
    private static final long MIN_DISTANCE_M_BG = 50;

    // Desired frequency of points for the overview path, in metres.
    static final float OVERVIEW_RESOLUTION_M = 50;

    // Don't display location updates with accuracy less than this, i.e. those with a higher value accuracy will be
    // discarded.
    private static final float MIN_ACCURACY_METERS = 50;

    // Show notification when this many metres from location of a reported incident.
    private static final float MAX_DISTANCE_M_ALERT = 1000;

    // Minimum movement between checks for incidents.
    private static final long MIN_DISTANCE_CHECK_INCIDENT = 100;

    // If the trip is longer than this, the path is sampled every POINT_INTERVAL seconds, otherwise the full trip is sent.
    private static final long SHORT_TRIP = 1000 * 60 * 15;
    // Sampling interval for the path of long trips.
    private static final int POINT_INTERVAL = 15; // seconds

    private static final DecimalFormat SEVEN_SIG_DIGITS = new DecimalFormat("0.#######");

    // Location database table. COL_* are column names.
    static final String TBL_POINTS = "LOCATION_POINTS";
    /**
     * These column names are used both in the CREATE TABLE statement and in LocationCursor's index
     * lookups, so changing one changes both. ELAPSED_TIME holds nanoseconds since boot and is
     * written only on API 17 and up.
     */
    static final String COL_PROVIDER = "PROVIDER";
    static final String COL_TIMESTAMP = "GMTTIMESTAMP";
    static final String COL_ELAPSED_REALTIME = "ELAPSED_TIME";
    static final String COL_LATITUDE = "LATITUDE";
    static final String COL_LONGITUDE = "LONGITUDE";
    static final String COL_ALTITUDE = "ALTITUDE";
    static final String COL_ACCURACY = "ACCURACY";
    static final String COL_SPEED = "SPEED";
    static final String COL_BEARING = "BEARING";

    // Intent extra with the ordinal of the transport mode.
    public static final String EXTRA_INT_MODE = "transport_mode";

    // Broadcast static extras and actions, sent to get updates about the status of the trip.
    // Fed with current Summary (i.e. distance, duration, origin address, etc).
    public static final String BROADCAST_UPDATE = "au.gov.wa.transport.rightmoveperth.trip.summary";
    /**
     * Holds the parcelled Summary in both the update and the end broadcasts.
     */
    public static final String EXTRA_SUMMARY = "summary";

    // Sent at start of trip.
    public static final String BROADCAST_START = "au.gov.wa.transport.rightmoveperth.trip.start";

    // Sent at end of trip. Feeds summary, along with list of locations (ArrayList of LatLng's), this can be used
    // to show an overview map of the whole trip.
    public static final String BROADCAST_END = "au.gov.wa.transport.rightmoveperth.trip.end";
    /**
     * Holds an ArrayList of LatLng built by LocationCursor.getPath. It is sampled every
     * POINT_INTERVAL seconds when the trip lasts longer than SHORT_TRIP, and otherwise holds every
     * stored point.
     */
    public static final String EXTRA_PATH = "path";

    // Handles summary and inactivity messages on the main thread.
    private Handler handler;

    // Database (of location points).
    private GPSDatabase database;

    // Reports trip locations.
    private LocationReporter reporter;

    // Last accepted location, used to measure the distance to incidents.
    private Location lastLocation;

    // True if user is recording a trip (between BROADCAST_START and BROADCAST_END).
    private boolean isRecording;
    private int lastStatus = LocationProvider.OUT_OF_SERVICE;

    /**
     * Built lazily by getSummary and replaced by a fresh, non-null instance in startTrip. When it
     * is null, getSummary rebuilds it from the stored points.
     */
    private Summary summary = null;
    /**
     * Becomes true on the first accepted GPS fix. From then on, network fixes are rejected and no
     * longer requested.
     */
    private boolean hasFix;
    /**
     * True while a client is bound. It selects the faster location rates, and it shows incident
     * alerts as a toast instead of a notification ticker.
     */
    private boolean isBound = false;

    /**
     * Ids of the incidents already announced during this trip, so each one is announced once. The
     * set is cleared in startTrip and guarded by its own lock.
     */
    private final Set<String> notifiedIncidents = new HashSet<String>();
    /**
     * Non-null while a lookup is running. reportIncident resets it, so at most one lookup runs at
     * a time.
     */
    private NearestIncidentTask incidentTask = null;
    /**
     * Position where the last lookup was launched. A new lookup starts only after moving at least
     * MIN_DISTANCE_CHECK_INCIDENT metres from it.
     */
    private LatLng lastIncidentCheck = null;
    /**
     * Cached large icon for the notification. It is dropped when recording stops.
     */
    private Bitmap notificationIcon = null;

    /**
     * Set from the ordinal in EXTRA_INT_MODE. It decides whether alerts are spoken and whether
     * public transport incidents are considered.
     */
    private TransportMode mode = TransportMode.Driving;

    @Override public void onCreate() {
        super.onCreate();
        database = new GPSDatabase(this);
        // Bound to the main looper with this service as the callback, so every message lands in
        // handleMessage on the UI thread.
        handler = new Handler(Looper.getMainLooper(), this);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without the extra, leaves the current mode unchanged. The ordinal
        // is mapped back through TransportMode.valueOf(int).
        if (intent != null && intent.hasExtra(EXTRA_INT_MODE))
            mode = TransportMode.valueOf(intent.getIntExtra(EXTRA_INT_MODE, mode.ordinal()));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * State from any previous trip (stored points, announced incidents, last incident check,
     * summary) is reset before listening starts. The notification here also puts the service in the
     * foreground.
     */
    public void startTrip() {
        // Must precede registerForLocations, which requests updates only while recording. Clearing
        // hasFix makes the network provider get requested again.
        isRecording = true;
        hasFix = false;
        // The previous trip's rows are wiped because getSummary rebuilds from this table and would
        // otherwise replay stale points.
        database.clear();
        notifiedIncidents.clear();
        lastIncidentCheck = null;
        // A non-null summary stops getSummary from rebuilding from the just-cleared table.
        summary = new Summary();
        registerForLocations();
        // Calls startForeground, so the service enters the foreground here.
        updateNotification(summary, null);
        onTripStarted();

        // The reporter may be null, in which case nothing is reported. It is kept in a field for
        // onLocationChanged and stopRecording.
        if ((reporter = MoveCellar.getInstance(this, LocationReporter.class)) != null) reporter.postStartReporting();
    }

    // (Re-)registers for location updates according to the recording and bound state.
    private void registerForLocations() {
        android.location.LocationManager lm = (android.location.LocationManager) TripService.this.getSystemService(LOCATION_SERVICE);

        // Stop listening to any earlier location requests.
        lm.removeUpdates(this);

        if (isRecording) {
            // GPS is requested every 2 s / 20 m while bound, and every 30 s / 50 m in the
            // background.
            if (lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER))
                lm.requestLocationUpdates(android.location.LocationManager.GPS_PROVIDER,
                        isBound ? MIN_TIME_MILLIS : MIN_TIME_MILLIS_BG,
                        isBound ? MIN_DISTANCE_M : MIN_DISTANCE_M_BG, this);
            // The network provider is requested only until the first GPS fix, and always at the
            // foreground rate.
            if (INCLUDE_NETWORK && !hasFix && lm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER))
                lm.requestLocationUpdates(android.location.LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_MILLIS, MIN_DISTANCE_M, this);
        }
    }

    public Summary getSummary() {
        // Double-checked lock around a lazy rebuild, used when the summary is null. Each stored
        // row is replayed through Summary.update, so distance and overview match what live updates
        // would have produced. An empty table yields an empty summary with no broadcast and no
        // address lookup.
        if (summary == null) synchronized (this) {
            if (summary == null) {
                summary = new Summary();
                LocationCursor c = database.getLocations();
                boolean received = c.getCount() > 0;
                if (received) for (Location loc : c) summary.update(loc);
                c.close();
                if (received) {
                    onSummaryUpdated(summary);
                    summary.startAddressLookup(TripService.this, false);
                }
            }
        }
        return summary;
    }

    void postSummaryUpdate() {
        // Called from the address-lookup thread. Posting moves the broadcast onto the main thread.
        handler.sendEmptyMessage(R.id.msg_summary);
    }

    @Override public boolean handleMessage(Message message) {
        switch (message.what) {
            case R.id.msg_summary:
                // Drops any queued duplicate, so only one refresh stays pending while the message
                // reschedules itself below.
                handler.removeMessages(R.id.msg_summary);
                Summary summary = getSummary();
                synchronized (summary) {
                    onSummaryUpdated(summary);
                    // After the trip, address lookups still update the summary but not the notification.
                    if (isRecording) updateNotification(summary, null);
                }
                // getUpdateDelay lines the next refresh up with the next second or minute of the
                // duration. Rescheduling happens only while recording, so after the trip an
                // address result triggers just a single update.
                if (isRecording) handler.sendEmptyMessageDelayed(R.id.msg_summary, summary.getUpdateDelay());
                break;

            case R.id.msg_not_moved_prompt:
                // Arms the auto-end countdown and shows MainActivity with the idle action.
                // confirmActive cancels both messages if the user moves again.
                handler.sendEmptyMessageDelayed(R.id.msg_not_moved, Config.TRIP_TIMEOUT_COUNTDOWN);
                Intent inactive = new Intent(getApplicationContext(), MainActivity.class);
                inactive.setAction("au.gov.wa.transport.rightmoveperth.idle");
                // Required because the activity is started from a service context rather than from
                // an activity.
                inactive.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(inactive);
                break;

            case R.id.msg_not_moved:
                // The countdown ran out without confirmActive, so MainActivity is asked to end the
                // trip. The service itself does not stop here.
                Intent endTrip = new Intent(getApplicationContext(), MainActivity.class);
                endTrip.setAction("au.gov.wa.transport.rightmoveperth.endtrip");
                endTrip.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(endTrip);
                break;

            default:
                // Returning false lets the Handler deal with any other message itself.
                return false;
        }
        return true;
    }

    // Returns the database. Should NOT call #close() on the database!
    public GPSDatabase getDatabase() {
        // The helper is shared and is closed in onDestroy.
        return database;
    }

    public synchronized void stopRecording() {
        android.location.LocationManager lm = (android.location.LocationManager) TripService.this.getSystemService(LOCATION_SERVICE);
        // Updates are removed even when not recording. The block below runs once per trip, because
        // isRecording is cleared inside it.
        lm.removeUpdates(this); // Disconnect from GPS etc to save battery.

        if (isRecording) {
            // Pending refreshes and inactivity messages are cancelled so that none fires after the
            // trip ends.
            handler.removeMessages(R.id.msg_summary);
            handler.removeMessages(R.id.msg_not_moved);
            handler.removeMessages(R.id.msg_not_moved_prompt);
            isRecording = false;
            // A foreground service's notification goes only when it leaves the foreground.
            stopForeground(true);

            // Looks up the destination address in the background. The result arrives later through
            // postSummaryUpdate and refreshes the broadcast but not the notification.
            getSummary().startAddressLookup(this, true);

            if (reporter != null) reporter.postEndReporting();

            // Send broadcast with the summary and path of the trip.
            LocationCursor c = database.getLocations();
            Summary summary = getSummary();
            // A 20-minute trip is 1,200,000 ms, which exceeds 900,000, so it keeps one point per
            // 15 s plus the final one. A 10-minute trip sends every stored point.
            ArrayList<LatLng> path = summary.getTime() > SHORT_TRIP ? c.getPath(POINT_INTERVAL) : c.getPath(-1);
            onTripEnded(summary, path);
            c.close();
            notificationIcon = null;
        }
    }

    private void updateNotification(Summary summary, String ticker) {
        CharSequence title = getText(R.string.service_name);
        // The short text is used for the collapsed view and the expanded text for the big-text
        // style.
        String notifString = summary.getNotificationString(this, false);
        String notifStringExpanded = summary.getNotificationString(this, true);

        NotificationCompat.Builder builder = getBuilder()
                .setContentTitle(title)
                .setContentText(notifString)
                .setOnlyAlertOnce(ticker == null)
                .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(notifStringExpanded));
        if (ticker != null) builder.setTicker(ticker);

        // Reusing the same id replaces the notification in place, and each call keeps the service
        // in the foreground.
        startForeground(R.id.notif_drive, builder.build());
    }

    private NotificationCompat.Builder builder = null;
    private NotificationCompat.Builder getBuilder() {
        // The builder is created once and reused. Each updateNotification call overwrites its
        // title, text and style.
        if (builder == null) synchronized (this) {
            if (builder == null) {
                Intent intentBack = new Intent(getApplicationContext(), MainActivity.class);
                intentBack.setAction(Intent.ACTION_MAIN);

                // The three PendingIntents share request code 0 but have different actions, so
                // they remain distinct and each button opens MainActivity with its own action.
                Intent intentEnd = new Intent(getApplicationContext(), MainActivity.class);
                intentEnd.setAction("au.gov.wa.transport.rightmoveperth.endtrip");

                Intent intentDiscard = new Intent(getApplicationContext(), MainActivity.class);
                intentDiscard.setAction("au.gov.wa.transport.rightmoveperth.discard");

                builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notif_app)
                        .setLargeIcon(getNotificationIcon())
                        .setContentIntent(PendingIntent.getActivity(this, 0, intentBack, 0))
                        .addAction(R.drawable.ac_stop, getText(R.string.drive_end), PendingIntent.getActivity(this, 0, intentEnd, 0))
                        .addAction(R.drawable.ac_discard, getText(R.string.drive_discard), PendingIntent.getActivity(this, 0, intentDiscard, 0));
            }
        }
        return builder;
    }

    private Bitmap getNotificationIcon() {
        // The drawable is converted to a bitmap once and cached until stopRecording clears it.
        Bitmap bmp = notificationIcon;
        if (bmp == null) {
            Drawable icon = getResources().getDrawable(R.drawable.notif_drive);
            bmp = notificationIcon = Config.drawableToBitmap(icon);
        }
        return bmp;
    }

    void reportIncident(Incident nearest, List<Incident> nearby) {
        String tts = null;
        int distance = 0;
        boolean notify = false;
        // An incident is announced only when it exists, a fix is known and its id is new. The id
        // is added right away, so later lookups of the same incident stay quiet.
        synchronized (notifiedIncidents) {
            if (nearest != null && lastLocation != null && !notifiedIncidents.contains(nearest.getId())) {
                notify = true;
                notifiedIncidents.add(nearest.getId());
            }
        }

        Summary summary = getSummary();
        // The nearby list is replaced, and broadcast, only when it differs from the current one.
        boolean updated = summary.setNearby(nearby);
        if (updated) onSummaryUpdated(summary);

        if (notify) {
            float[] dist = new float[1];
            LatLng centre = nearest.getCentre();
            // The distance is measured from the latest accepted fix, which may be newer than the
            // position the lookup used. For example, 640.7 m is truncated to 640.
            Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(),
                    centre.latitude, centre.longitude, dist);
            distance = (int) dist[0];
            tts = nearest.getTTSMessage(this, distance);

            // Whether alerts are spoken depends on the transport mode.
            if (mode.voiceNotifications()) {
                MoveCellar.getInstance(this, TTSHelper.class).queueSay(this, tts);
            }

            // A bound client sees a toast. Otherwise the alert appears as the notification's
            // ticker.
            if (isBound) {
                Toast.makeText(this, tts, Toast.LENGTH_SHORT).show();
            } else {
                String ticker = getString(R.string.ticker_incident, distance, nearest.getTypeLabel(), nearest.getHumanLocation());
                updateNotification(summary, ticker);
            }
        }

        // Runs for every result, including a null one, under the same lock that onLocationChanged
        // checks, so the next fix may start a new lookup.
        synchronized (this) {
            incidentTask = null;
        }
    }

    @Override public void onDestroy() {
        // Stopping first lets the final cursor read happen before the database is closed.
        stopRecording();
        database.close();
        super.onDestroy();
    }

    private void setBound(boolean bound) {
        // Re-registers only on a real change, because a re-registration resets both providers.
        if (isBound != bound) {
            isBound = bound;
            registerForLocations();
        }
    }

    /**
     * Rejects null fixes and any fix with accuracy worse than 50 m. A fix without accuracy passes
     * only if it comes from GPS. Once GPS has a fix, every network fix is rejected. For example, a
     * 30 m network fix before the first GPS fix is kept but is dropped after it, and a 60 m GPS
     * fix is always dropped.
     */
    private boolean wantLocation(Location loc) {
        if (loc == null) return false;

        if (loc.hasAccuracy()) {
            if (loc.getAccuracy() > MIN_ACCURACY_METERS) {
                return false;
            }
        } else {
            // If it's got no accuracy it's probably the network location.
            if (!android.location.LocationManager.GPS_PROVIDER.equals(loc.getProvider())) {
                return false;
            }
        }

        if (hasFix && android.location.LocationManager.NETWORK_PROVIDER.equals(loc.getProvider())) {
            return false;
        }

        return true;
    }

    /**
     * Column indexes are resolved once in the constructor. A missing column gives -1, and its
     * getter then returns null, -1 or NaN. Iteration and getPath both move this cursor's own
     * position.
     */
    public static final class LocationCursor extends CursorWrapper implements Iterable<Location> {

        private LocationCursor(Cursor cursor) {
            super(cursor);
            this.colProvider = cursor.getColumnIndex(COL_PROVIDER);
            this.colTimestamp = cursor.getColumnIndex(COL_TIMESTAMP);
            this.colElapsedRealtime = cursor.getColumnIndex(COL_ELAPSED_REALTIME);
            this.colLatitude = cursor.getColumnIndex(COL_LATITUDE);
            this.colLongitude = cursor.getColumnIndex(COL_LONGITUDE);
            this.colAltitude = cursor.getColumnIndex(COL_ALTITUDE);
            this.colAccuracy = cursor.getColumnIndex(COL_ACCURACY);
            this.colSpeed = cursor.getColumnIndex(COL_SPEED);
            this.colBearing = cursor.getColumnIndex(COL_BEARING);
        }

        private final int colProvider;
        private final int colTimestamp;
        private final int colElapsedRealtime;
        private final int colLatitude;
        private final int colLongitude;
        private final int colAltitude;
        private final int colAccuracy;
        private final int colSpeed;
        private final int colBearing;

        public Location getLocation() {
            // Builds a Location from the current row only, without moving the cursor.
            Location loc = new Location(this.getProvider());
            loc.setTime(this.getTime());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) loc.setElapsedRealtimeNanos(this.getElapsedRealtimeNanos());
            loc.setLatitude(getLatitude());
            loc.setLongitude(getLongitude());
            loc.setAltitude(getAltitude());
            loc.setAccuracy(getAccuracy());
            loc.setSpeed(getSpeed());
            loc.setBearing(getBearing());
            return loc;
        }

        public String getProvider() { return colProvider < 0 ? null : getString(colProvider); }
        public long getTime() { return colTimestamp < 0 ? -1 : getLong(colTimestamp); }
        public long getElapsedRealtimeNanos() {
            // Before API 17 the column is never written, so the value is derived from wall-clock
            // time, for example 1,500 ms becomes 1,500,000,000 ns. Values are therefore consistent
            // on one device but differ in meaning across API levels.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? colElapsedRealtime < 0 ? -1 : getLong(colElapsedRealtime) : getTime() * 1000000; // milliseconds to nanoseconds
        }
        public double getLatitude() { return colLatitude < 0 ? Double.NaN : getDouble(colLatitude); }
        public double getLongitude() { return colLongitude < 0 ? Double.NaN : getDouble(colLongitude); }
        public double getAltitude() { return colAltitude < 0 ? Double.NaN : getDouble(colAltitude); }
        public float getAccuracy() { return colAccuracy < 0 ? Float.NaN : getFloat(colAccuracy); }
        public float getSpeed() { return colSpeed < 0 ? Float.NaN : getFloat(colSpeed); }
        public float getBearing() { return colBearing < 0 ? Float.NaN : getFloat(colBearing); }

        @Override public Iterator<Location> iterator() { return new LocationIterator(this); }

        /**
         * A positive interval in seconds samples the path, and zero or less keeps every row.
         * lastKept starts at Long.MIN_VALUE, so the first row is always kept. With 15 s and rows
         * at 0, 5, 16, 20 and 31 s, the rows at 0, 16 and 31 s are kept. If a final row at 40 s
         * followed, it would be appended below.
         */
        public ArrayList<LatLng> getPath(long minimumInterval) {
            ArrayList<LatLng> path;
            if (minimumInterval > 0) {
                minimumInterval *= 1000000000; // seconds to nanoseconds.
                long lastKept = Long.MIN_VALUE;
                path = new ArrayList<LatLng>();
                if (moveToFirst()) {
                    long timestamp;
                    do {
                        timestamp = getElapsedRealtimeNanos();
                        if (timestamp >= (lastKept + minimumInterval)) {
                            lastKept = timestamp;
                            path.add(new LatLng(getLatitude(), getLongitude()));
                        }
                    } while (moveToNext());

                    // If we haven't added the last point, add it now.
                    if (lastKept != timestamp && moveToLast()) path.add(new LatLng(getLatitude(), getLongitude()));
                }
            } else {
                // Sized to the row count up front, because every row is copied.
                path = new ArrayList<LatLng>(getCount());
                if (moveToFirst()) do path.add(new LatLng(getLatitude(), getLongitude()));
                while (moveToNext());
            }

            return path;
        }
    }

    private static final class LocationIterator implements Iterator<Location> {

        /**
         * The constructor rewinds the cursor, so each new iterator starts from the first row.
         */
        private LocationIterator(LocationCursor cursor) {
            this.cursor = cursor;
            cursor.moveToFirst();
        }

        private final LocationCursor cursor;

        @Override public boolean hasNext() { return !cursor.isAfterLast(); }

        /**
         * Returns the current row and then advances. Past the end it returns null instead of
         * throwing.
         */
        @Override public Location next() {
            Location loc = null;
            if (!cursor.isAfterLast()) {
                loc = cursor.getLocation();
                cursor.moveToNext();
            }
            return loc;
        }

        @Override public void remove() { throw new UnsupportedOperationException(); }
    }

    /**
     * A single table with no key or index. Its methods synchronize on the helper, so writes from
     * the location callback and reads for the summary and path do not interleave.
     */
    public static final class GPSDatabase extends SQLiteOpenHelper {

        private static final String DB_NAME = "trip.sqlite";
        private static final int DB_VERSION = 1;

        private GPSDatabase(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override public void onCreate(SQLiteDatabase db) {
            // IF NOT EXISTS keeps table creation harmless if the table is already present.
            String ddl = String.format(Locale.ENGLISH, "CREATE TABLE IF NOT EXISTS %s (" +
                            "%s TEXT, " +
                            "%s INTEGER, " +
                            "%s INTEGER, " +
                            "%s REAL, %s REAL, %s REAL, " +
                            "%s REAL, %s REAL, %s REAL)",
                    TBL_POINTS,
                    COL_PROVIDER,
                    COL_TIMESTAMP,
                    COL_ELAPSED_REALTIME,
                    COL_LATITUDE, COL_LONGITUDE, COL_ALTITUDE,
                    COL_ACCURACY, COL_SPEED, COL_BEARING);
            db.execSQL(ddl);
        }

        /**
         * This never runs while DB_VERSION stays at 1.
         */
        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

        public synchronized void addLocation(Location loc) {
            ContentValues values = new ContentValues();
            values.put(COL_PROVIDER, loc.getProvider());
            values.put(COL_TIMESTAMP, loc.getTime());
            // Before API 17 the elapsed column is left NULL, and LocationCursor derives the value
            // from the timestamp instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) values.put(COL_ELAPSED_REALTIME, loc.getElapsedRealtimeNanos());
            values.put(COL_LATITUDE, loc.getLatitude());
            values.put(COL_LONGITUDE, loc.getLongitude());
            values.put(COL_ALTITUDE, loc.getAltitude());
            values.put(COL_ACCURACY, loc.getAccuracy());
            values.put(COL_SPEED, loc.getSpeed());
            values.put(COL_BEARING, loc.getBearing());
            getWritableDatabase().insert(TBL_POINTS, null, values);
        }

        public synchronized LocationCursor getLocations() {
            // The query has no selection, grouping or ordering. The caller owns the returned
            // cursor and must close it.
            Cursor cursor = getReadableDatabase().query(TBL_POINTS, null, null, null, null, null, null);
            return new LocationCursor(cursor);
        }

        public synchronized void clear() {
            // Deletes all rows but keeps the table.
            getWritableDatabase().delete(TBL_POINTS, null, null);
        }
    }

    /**
     * Main pipeline for each fix: filter, store, report, update the summary and broadcast,
     * reschedule the refresh, then possibly start an incident lookup.
     */
    @Override public void onLocationChanged(Location loc) {
        if (wantLocation(loc)) {
            // This update broadcasts immediately, so the queued refresh is dropped and rescheduled
            // below.
            handler.removeMessages(R.id.msg_summary);

            // The first accepted GPS fix sets hasFix and re-registers, which stops the network
            // requests.
            if (!hasFix && android.location.LocationManager.GPS_PROVIDER.equals(loc.getProvider())) {
                hasFix = true;
                registerForLocations();
            }

            // Stored before the summary is updated, so a later rebuild by getSummary includes this
            // point.
            database.addLocation(loc);
            if (reporter != null) reporter.postReportLocation(loc);

            Summary summary = getSummary();
            synchronized (summary) {
                boolean moved = summary.update(loc);
                // update returns true for the first fix and whenever the fix lies more than 50 m
                // from the last overview point. Only then is the inactivity timer restarted, so
                // jitter while standing still does not reset it.
                if (moved) confirmActive();
                // A count of 1 marks the first accepted fix of the trip, which starts the origin
                // address lookup.
                if (summary.getCount() == 1) summary.startAddressLookup(TripService.this, false);
                onSummaryUpdated(summary);
                updateNotification(summary, null);
            }

            handler.sendEmptyMessageDelayed(R.id.msg_summary, summary.getUpdateDelay());
            // reportIncident later measures alert distances from this fix.
            lastLocation = loc;

            synchronized (this) {
                // A lookup starts only when none is running and this is either the first check or
                // at least 100 m from the last launched check. For example, a fix 80 m from it is
                // skipped and one 120 m away launches a task. lastIncidentCheck moves only when a
                // task is launched.
                boolean shouldCheck = incidentTask == null;
                if (shouldCheck) {
                    LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
                    if (lastIncidentCheck != null) {
                        float[] distance = new float[1];
                        Location.distanceBetween(lastIncidentCheck.latitude, lastIncidentCheck.longitude, latLng.latitude, latLng.longitude, distance);
                        if (distance[0] < MIN_DISTANCE_CHECK_INCIDENT) shouldCheck = false;
                    }
                    if (shouldCheck) {
                        incidentTask = new NearestIncidentTask(this);
                        incidentTask.execute(latLng);
                        lastIncidentCheck = latLng;
                    }
                }
            }
        }
    }

    public void confirmActive() {
        // Cancels any pending prompt and auto-end, then arms a new prompt after
        // Config.AUTO_TRIP_TIMEOUT if that setting is not null. It is public, so callers outside
        // the service can restart the timer too.
        handler.removeMessages(R.id.msg_not_moved_prompt);
        handler.removeMessages(R.id.msg_not_moved);
        if (Config.AUTO_TRIP_TIMEOUT != null) handler.sendEmptyMessageDelayed(R.id.msg_not_moved_prompt, Config.AUTO_TRIP_TIMEOUT);
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override public void onProviderEnabled(String provider) { }

    @Override public void onProviderDisabled(String provider) { }

    @Override public TripServiceBinder onBind(Intent intent) {
        // Each bind marks the service as bound and returns a new binder that gives direct access
        // to this instance.
        setBound(true);
        return new TripServiceBinder();
    }

    @Override public void onRebind(Intent intent) {
        super.onRebind(intent);
        setBound(true);
    }

    @Override public boolean onUnbind(Intent intent) {
        setBound(false);
        // Returning true makes the system call onRebind when clients bind again, and that path
        // also restores the bound state.
        return true;
    }

    private void onSummaryUpdated(Summary summary) {
        Intent intent = new Intent(BROADCAST_UPDATE);
        // setPackage limits delivery to this app's own receivers.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_SUMMARY, summary);
        sendBroadcast(intent);
    }

    private void onTripStarted() {
        Intent intent = new Intent(BROADCAST_START);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void onTripEnded(Summary summary, ArrayList<LatLng> path) {
        Intent intent = new Intent(BROADCAST_END);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_SUMMARY, summary);
        // Carries the sampled path built in stopRecording alongside the final summary.
        intent.putParcelableArrayListExtra(EXTRA_PATH, path);
        sendBroadcast(intent);
    }

    public final class TripServiceBinder extends Binder {

        public TripService getService() {
            return TripService.this;
        }
    }

    public static boolean isRunning(Context context) {
        ActivityManager manager =(ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        String name = TripService.class.getName();
        // Scans the running services reported by ActivityManager for this class's name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (name.equals(service.service.getClassName())) return true;
        }
        return false;
    }

    // Used to get nearest incident for location.
    private class NearestIncidentTask extends AsyncTask<LatLng, Void, Incident> {

        public NearestIncidentTask(Context context) {
            this.cellar = MoveCellar.getInstance(context);
        }

        List<Incident> allNearby = null;
        final MoveCellar cellar;

        @Override protected Incident doInBackground(LatLng ... params) {
            if (params.length != 1) throw new IllegalArgumentException("Should only supply one location");
            LatLng latLng = params[0];
            Incident nearest = null;
            // Only incidents that are both near the point and current are fetched, from the local
            // store alone.
            IPredicate query = new And(Incident.Predicates.isNear(latLng), Incident.Predicates.isCurrent());
            try {
                SortedMap<Float, Incident> nearby = new TreeMap<Float, Incident>();
                List<Incident> incidents = cellar.find(Incident.class, query, CachingDataSource.SearchMode.LocalOnly);
                float min = MAX_DISTANCE_M_ALERT;
                float[] result = new float[1];
                for (Incident incident : incidents) {
                    // Public transport incidents are considered only in Transit mode, and
                    // incidents without a centre are skipped.
                    if (mode != TransportMode.Transit && incident.getIncidentType().isPublicTransport()) continue;
                    LatLng centre = incident.getCentre();
                    if (centre == null) continue;
                    Location.distanceBetween(latLng.latitude, latLng.longitude, centre.latitude, centre.longitude, result);
                    // Incidents within 1000 m go into a map keyed by distance, so allNearby comes
                    // out nearest first. min starts at 1000, so the nearest one must be strictly
                    // closer.
                    if (result[0] < MAX_DISTANCE_M_ALERT) {
                        nearby.put(result[0], incident);
                        if (result[0] < min) {
                            min = result[0];
                            nearest = incident;
                        }
                    }
                }

                this.allNearby = new ArrayList<Incident>(nearby.values());
            } catch (Exception e) {
                CL.e("Error loading nearby incidents", e);
                nearest = null;
            }

            return nearest;
        }

        @Override protected void onPostExecute(Incident nearest) {
            super.onPostExecute(nearest);
            // Runs on the main thread. reportIncident also clears incidentTask, which allows the
            // next lookup.
            reportIncident(nearest, allNearby);
        }
    }

    public TransportMode getMode() { return mode; }

    /**
     * A summary of a drive (distance and duration travelled between origin and destination, as well as human-readable
     * addresses if available).
     */
    public static final class Summary implements Parcelable {

        private static final boolean ALLOW_LATLNG_NAMES = false;

        public static final Parcelable.Creator<Summary> CREATOR = new SimpleCreator<Summary>(Summary.class);

        /**
         * Scratch buffer for distanceBetween, guarded by synchronizing on it.
         */
        private final float[] results = new float[1];

        /**
         * The first and the latest accepted fix. Both stay null until the first update.
         */
        private Location initial = null, last = null;
        /**
         * Null means not yet looked up, or the lookup failed with an IOException. An empty string
         * means the lookup ran but found nothing, and the getters map it to null.
         */
        private String initialAddress = null, lastAddress = null;
        /**
         * A sum of straight-line distances between consecutive fixes.
         */
        private float distance = 0; // metres
        private int count = 0;

        private List<Incident> nearby;
        /**
         * Keeps this value until setNearby first stores a list.
         */
        private long nearbyUpdated = -Long.MAX_VALUE;
        private LinkedList<LatLng> overview = new LinkedList<LatLng>();

        private String initialName = null, lastName = null;
        /**
         * The fix count at which lastName was resolved. The initial -1 forces the first lookup.
         */
        private int lastNameCount = -1;

        public Summary() { }

        public Summary(Parcel parcel) {
            ClassLoader loader = Summary.class.getClassLoader();
            initial = parcel.readParcelable(loader);
            last = parcel.readParcelable(loader);
            distance = parcel.readFloat();
            initialAddress = parcel.readString();
            lastAddress = parcel.readString();
            initialName = parcel.readString();
            lastName = parcel.readString();
            lastNameCount = parcel.readInt();
            count = parcel.readInt();

            // A size of -1 stands for a null list, and then no timestamp follows in the parcel.
            int nearbySize = parcel.readInt();
            if (nearbySize >= 0) {
                nearbyUpdated = parcel.readLong();
                nearby = new ArrayList<Incident>(nearbySize);
                for (int i = 0; i < nearbySize; i++) nearby.add(parcel.readParcelable(loader));
            }

            int overviewSize = parcel.readInt();
            for (int i = 0; i < overviewSize; i++)
                overview.addLast(parcel.readParcelable(loader));
        }

        @Override public void writeToParcel(Parcel parcel, int flags) {
            parcel.writeParcelable(initial, flags);
            parcel.writeParcelable(last, flags);
            parcel.writeFloat(distance);
            // Read under the lock because the geocoding thread writes these two fields.
            synchronized (this) {
                parcel.writeString(initialAddress);
                parcel.writeString(lastAddress);
            }
            parcel.writeString(initialName);
            parcel.writeString(lastName);
            parcel.writeInt(lastNameCount);
            parcel.writeInt(count);
            if (nearby != null) {
                parcel.writeInt(nearby.size());
                parcel.writeLong(nearbyUpdated);
                for (Incident incident : nearby) parcel.writeParcelable(incident, flags);
            } else parcel.writeInt(-1);
            parcel.writeInt(overview.size());
            for (LatLng point : overview) parcel.writeParcelable(point, flags);
        }

        @Override public int describeContents() { return 0; }

        /**
         * Returns a rough path along the whole trip, in which each point is more than OVERVIEW_RESOLUTION_M metres
         * from the point before it.
         *
         * @return trip path, or {@code null} if there was no location update yet.
         */
        public List<LatLng> getOverview() {
            // Returns a read-only view over the live list, not a copy.
            return overview.size() > 0 ? Collections.unmodifiableList(overview) : null;
        }

        public List<Incident> getNearby() {
            return nearby == null ? Collections.<Incident>emptyList() : Collections.unmodifiableList(nearby);
        }

        boolean setNearby(List<Incident> nearby) {
            boolean updated;
            // Lists that compare equal element by element count as no change. A null list
            // replacing a null list still counts as updated, because the first check fails.
            if (this.nearby != null && this.nearby.equals(nearby)) updated = false;
            else {
                this.nearby = nearby;
                this.nearbyUpdated = System.currentTimeMillis();
                updated = true;
            }
            return updated;
        }

        public long getNearbyUpdated() {
            return nearbyUpdated;
        }

        public LatLng getOrigin() {
            return initial == null ? null : new LatLng(initial.getLatitude(), initial.getLongitude());
        }

        public synchronized String getOriginAddress() {
            return initialAddress == null || initialAddress.length() <= 0 ? null : initialAddress;
        }

        /**
         * Prefers a name from the MoveCellar LocationManager and caches it. If there is none, it
         * falls back to the origin address, which is cached only when non-null, so the lookup is
         * retried later. A null context skips the name lookup.
         */
        public String getOriginLabel(Context context) {
            String name = null;
            Location start = initial;
            if (start != null) {
                synchronized (this) {
                    if (initialName == null && context != null) {
                        LocationManager locMgr = MoveCellar.getInstance(context, LocationManager.class);
                        initialName = locMgr.getName(new LatLng(start.getLatitude(), start.getLongitude()));
                    }
                    name = initialName;
                }

                if (name == null) {
                    name = initialName = getOriginAddress();
                }
            }
            return name;
        }

        public LatLng getDestination() {
            return last == null ? null : new LatLng(last.getLatitude(), last.getLongitude());
        }

        public synchronized String getDestinationAddress() {
            return lastAddress == null || lastAddress.length() <= 0 ? null : lastAddress;
        }

        public String getDestinationLabel(Context context) {
            String name = null;
            Location stop = last;
            if (stop != null) {
                synchronized (this) {
                    // The name is looked up again whenever fixes have arrived since the last
                    // lookup, because the destination moves with every fix.
                    if (context != null && (lastName == null || lastNameCount != count)) {
                        // Location has updated since we last looked this up.
                        LocationManager locMgr = MoveCellar.getInstance(context, LocationManager.class);
                        lastName = locMgr.getName(new LatLng(stop.getLatitude(), stop.getLongitude()));
                        lastNameCount = count;
                    }
                    name = lastName;
                }

                if (name == null) {
                    name = getDestinationAddress();
                    if (name == null) {
                        // The lookup ran but found nothing, so the "unknown" label is shown. A
                        // null address means no result yet, and the label stays null.
                        if (context != null && "".equals(lastAddress))
                            name = context.getString(R.string.menu_driving_unknown);
                    }
                    if (name != null) {
                        // If we got a name it goes into the cache.
                        lastName = name;
                        lastNameCount = count;
                    }
                }
            }
            return name;
        }

        public long getTime() {
            // Time between the first and the last fix. From API 17 on it uses elapsed realtime,
            // which clock changes do not affect, so 90,000,000,000 ns becomes 90,000 ms.
            return initial == null ? 0 : Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                    ? (last.getElapsedRealtimeNanos() - initial.getElapsedRealtimeNanos()) / 1000000 // nanoseconds to milliseconds
                    : last.getTime() - initial.getTime();
        }

        public long getDuration() {
            // Time from the first fix until now, so it keeps growing between fixes.
            return initial == null ? 0 : Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                    ? (SystemClock.elapsedRealtimeNanos() - initial.getElapsedRealtimeNanos()) / 1000000 // nanoseconds to milliseconds
                    : System.currentTimeMillis() - initial.getTime();
        }

        public long getUpdateDelay() {
            // Returns the delay to the next whole second during the first minute and to the next
            // whole minute after that. For example, 45,300 ms gives 700 ms and 125,000 ms gives
            // 55,000 ms. Before any fix the duration is 0, giving 1000 ms.
            long duration = getDuration();
            long minutes = duration / 60000;
            return minutes > 0 ? ((minutes + 1) * 60000) - duration : 1000 - (duration % 1000);
        }

        public float getDistance() {
            // Converts the stored metres to kilometres.
            return distance / 1000;
        }

        public float getSpeed() {
            long time = getTime();
            float dist = getDistance();
            // Speed is 0 until there is positive time and at least 10 m travelled. For example, 5
            // km over 600,000 ms gives 3.6e6 × 5 / 600,000 = 30 km/h.
            boolean hasData = time > 0 && dist >= 0.01;
            // km per millisecond to km/h.
            return hasData ? (3.6E06F * getDistance()) / getTime() : 0;
        }

        /**
         * Updates the summary with the given location.
         * @param loc the new location
         * @return whether the location was added to the overview path.
         */
        private boolean update(Location loc) {
            boolean updated;
            if (initial == null) {
                // First location.
                initial = loc;
                overview.add(new LatLng(loc.getLatitude(), loc.getLongitude()));
                updated = true;
            } else {
                synchronized (results) {
                    // Distance always grows from the previous fix, while overview points are
                    // measured from the last overview point. For example, two steps of 30 m each
                    // add 60 m of distance, and only the second step adds an overview point
                    // because it is 60 m from it.
                    Location.distanceBetween(last.getLatitude(), last.getLongitude(), loc.getLatitude(), loc.getLongitude(), results);
                    distance += results[0];

                    LatLng lastInPath = overview.getLast();
                    Location.distanceBetween(lastInPath.latitude, lastInPath.longitude, loc.getLatitude(), loc.getLongitude(), results);
                    updated = results[0] > OVERVIEW_RESOLUTION_M;
                    if (updated) overview.add(new LatLng(loc.getLatitude(), loc.getLongitude()));
                }
            }

            // last and count advance for every fix, the first one included.
            last = loc;
            count++;
            return updated;
        }

        public int getCount() { return count; }

        @Override public String toString() {
            return String.format(Locale.ENGLISH, "Origin: %s (%s)\nDestination: %s (%s)\nDuration: %s\nDistance: %.2fkm\nSpeed: %.2fkm/h",
                    getOrigin(), getOriginAddress(), getDestination(), getDestinationAddress(),
                    DateTimeFormat.printPeriod(getDuration()), getDistance(), getSpeed());
        }

        public String getNotificationString(Context context, boolean big) {
            // A null nearby list counts as zero. The duration, distance in km, speed in km/h and
            // count are formatted by the chosen string resource.
            int nearbyCount = nearby == null ? 0 : nearby.size();
            return context.getString(big ? R.string.notif_expanded : R.string.notif_summary, DateTimeFormat.printPeriod(getDuration()), getDistance(), getSpeed(), nearbyCount);
        }

        private synchronized void startAddressLookup(final TripService context, final boolean forLast) {
            // A lookup starts only while that address is null. An empty result is never retried,
            // but a failed one can be retried by a later call.
            if (forLast ? lastAddress == null : initialAddress == null) {
                Thread t = new Thread(new Runnable() {
                    @Override public void run() {
                        // The fix is read when the thread runs, so a destination lookup uses the
                        // latest fix at that moment.
                        Location loc = forLast ? last : initial;
                        if (loc != null) {
                            String address;
                            try {
                                address = "";
                                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                                List<Address> addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
                                if (addresses != null && addresses.size() > 0) {
                                    Address found = addresses.get(0);
                                    StringBuilder sb = new StringBuilder();
                                    // getMaxAddressLineIndex returns -1 when an address has no
                                    // lines, which leaves the loop empty and the result "".
                                    int size = found.getMaxAddressLineIndex() + 1;
                                    for (int i = 0; i < size; i++) {
                                        sb.append(found.getAddressLine(i));
                                        if (i < size - 1) sb.append(", ");
                                    }
                                    address = sb.toString();
                                }
                            } catch (IOException e) {
                                address = null;
                            }

                            synchronized (Summary.this) {
                                if (forLast) lastAddress = address;
                                else initialAddress = address;
                            }

                            // Goes through the Handler so that the broadcast happens on the main
                            // thread.
                            context.postSummaryUpdate();
                        }
                    }
                });

                // A low priority keeps the blocking geocoder call from competing with the UI
                // thread.
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            }
        }
    }

}
