/*
 * Asks the backend's "incidents_near" method for incidents near one or more geometries. The caller
 * puts the search into a Bundle with getArgs, and the loader rebuilds the call parameters from it
 * in the background. The geometries travel as JSON text and are parsed back by Cellar.parse before
 * they are sent. Three loader ids use this class, which isAppropriateId checks.
 */
package au.gov.wa.transport.rightmoveperth.loaders;

import android.content.Context;
import android.os.Bundle;

import au.com.bravarel.cellar.Cellar;
import au.com.bravarel.cellar.util.BasicLoader;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.data.RPCClient;
import au.gov.wa.transport.rightmoveperth.model.GeoJSON;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.json.simple.JSONObject;

/**
 * Loads, from the backend, the incidents within a radius of a point or of any of several
 * geometries; optionally only those current or starting within a week.
 */
public class RPCIncidentLoader extends BasicLoader<List<Incident>> {
    private static final String METHOD = "incidents_near";
    private static final String GEOMETRIES = "geometries";
    private static final String RADIUS = "radius";
    private static final String CURRENT_OR_UPCOMING = "current_or_upcoming";
    private final Bundle args;

    public static Bundle getArgs(LatLng point, int radiusMetres, boolean currentOrUpcoming) {
        // A single point becomes a collection of one, so both kinds of search are sent with the
        // same "geometries" parameter.
        return getArgs(Collections.singleton(GeoJSON.point(point)), radiusMetres, currentOrUpcoming);
    }

    /**
     * The geometries travel as JSON text, so equal searches give equal bundles.
     */
    public static Bundle getArgs(Collection<GeoJSON> geometries, int radiusMetres, boolean currentOrUpcoming) {
        Bundle args = new Bundle();
        args.putString(GEOMETRIES, MoveCellar.GSON.toJson(geometries));
        args.putInt(RADIUS, radiusMetres);
        args.putBoolean(CURRENT_OR_UPCOMING, currentOrUpcoming);
        return args;
    }

    /**
     * The loader ids of the nearby and calendar searches.
     */
    public static boolean isAppropriateId(int id) {
        // This class has no single ID; the nearby, calendar and all-calendar loaders all use it.
        return id == R.id.loader_incidents_local || id == R.id.loader_incidents_calendar
                || id == R.id.loader_incidents_calendar_all;
    }

    public RPCIncidentLoader(Context context, Bundle args) {
        super(context);
        this.args = args;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected List<Incident> safeLoadInBackground() throws Exception {
        JSONObject params = new JSONObject();
        // Turns the stored JSON text back into a structure that JSONObject sends as nested JSON,
        // not as a quoted string.
        params.put(GEOMETRIES, Cellar.parse(args.getString(GEOMETRIES)));
        params.put(RADIUS, args.getInt(RADIUS));
        params.put(CURRENT_OR_UPCOMING, args.getBoolean(CURRENT_OR_UPCOMING));
        // Errors from the call are not caught here and leave safeLoadInBackground as exceptions.
        return MoveCellar.getInstance(getContext(), RPCClient.class).getIncidents(METHOD, params);
    }
}
