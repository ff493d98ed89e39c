/*
 * Sends trip events to the backend through the helper that RPCClient owns. A start call creates a
 * trip id, and each event carries it. The end call sends one last event and clears the id. All
 * sends go through one single-thread executor, so they reach the backend in the order they were
 * posted. The enabled flag is read from the preferences when the object is built and written back
 * by setEnabled.
 */
package au.gov.wa.transport.rightmoveperth.data;

import android.content.Context;
import android.location.Location;

import au.com.bravarel.cellar.data.net.NetworkHelper;
import au.com.bravarel.cellar.util.CL;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.model.GeoJSON;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.simple.JSONObject;

/**
 * The opt-in anonymous upload of trips: each trip gets a random id, and its start, locations and
 * end are sent in order on a background thread. Nothing is sent while disabled.
 */
public class LocationReporter {
    /** Preferences key */
    public static final String ENABLED = "report_enabled";

    /**
     * A single thread keeps the start, location and end posts of a trip in order.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    private final NetworkHelper helper;
    private boolean enabled;
    private String trip;

    public LocationReporter(Context context) {
        MoveCellar cellar = MoveCellar.getInstance(context);
        enabled = cellar.getPreferences().getBoolean(ENABLED, false);
        // Borrows the helper from RPCClient, so reports go to the same RPC endpoint and
        // credentials.
        helper = cellar.getInstance(RPCClient.class).getHelper();
    }

    public synchronized void setEnabled(Context context, boolean enabled) {
        this.enabled = enabled;
        MoveCellar.getInstance(context).getPreferences().edit().putBoolean(ENABLED, enabled).commit();
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized void postStartReporting() {
        // A trip id exists only when reporting is on at the start. Turning reporting on in the
        // middle of a trip sends nothing until the next start.
        trip = enabled ? UUID.randomUUID().toString() : null;
        post("report_trip_start", new JSONObject());
    }

    @SuppressWarnings("unchecked")
    public synchronized void postReportLocation(Location location) {
        JSONObject params = new JSONObject();
        params.put("location", GeoJSON.point(location));
        // Location times are in milliseconds; dividing by 1000.0 keeps the fraction, so 1500 ms
        // becomes 1.5 seconds.
        params.put("timestamp", location.getTime() / 1000.0);
        post("report_location", params);
    }

    public synchronized void postEndReporting() {
        // Posted before the id is cleared, because post drops any event that has no trip.
        post("report_trip_end", new JSONObject());
        trip = null;
    }

    @SuppressWarnings("unchecked")
    private void post(final String method, final JSONObject params) {
        // Both checks run on the caller's thread under this object's lock. Once a task is queued,
        // it sends even if reporting is turned off before it runs.
        if (enabled && trip != null) {
            params.put("trip", trip);
            sender.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        helper.getString(method, params, null);
                    } catch (NetworkHelper.RemoteCellarException e) {
                        // A failed report is logged and dropped, and it is not sent again.
                        CL.e("Trip report failed: " + method, e);
                    }
                }
            });
        }
    }
}
