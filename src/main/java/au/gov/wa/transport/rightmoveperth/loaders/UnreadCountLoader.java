package au.gov.wa.transport.rightmoveperth.loaders;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.data.ReadDocumentManager;
import au.gov.wa.transport.rightmoveperth.fragments.incidents.CalendarInstanceFragment;
import au.gov.wa.transport.rightmoveperth.fragments.incidents.NearbyIncidentsFragment;
import au.gov.wa.transport.rightmoveperth.model.CalendarInstance;
import au.gov.wa.transport.rightmoveperth.model.GeoJSON;
import au.gov.wa.transport.rightmoveperth.model.cellar.DisplayRoute;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;
import au.gov.wa.transport.rightmoveperth.util.Config;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Counts the unread incidents behind the incidents menu: on the saved routes (menu_routes),
 * nearby (menu_local), global events (menu_events) and near calendar events (menu_calendar). The
 * searches of those screens run as loaders on the given manager, and each result is delivered as
 * one {@link UnreadEntry}.
 */
public class UnreadCountLoader extends Loader<UnreadCountLoader.UnreadEntry>
        implements LoaderManager.LoaderCallbacks<List<?>>, Runnable {
    public static final int ID = R.id.loader_count;

    private final LoaderManager loaderManager;
    private boolean searched;

    /**
     * Counts afresh, as incidents may have been read since.
     */
    public static void start(FragmentActivity activity, LoaderManager.LoaderCallbacks<UnreadEntry> callbacks) {
        activity.getSupportLoaderManager().restartLoader(ID, null, callbacks);
    }

    public UnreadCountLoader(Context context, LoaderManager loaderManager) {
        super(context);
        this.loaderManager = loaderManager;
    }

    @Override
    protected void onStartLoading() {
        if (!searched) {
            searched = true;
            // Not while the manager is starting its loaders
            new Handler(Looper.getMainLooper()).post(this);
        }
    }

    @Override
    public void run() {
        if (isReset() || isAbandoned()) {
            return;
        }
        loaderManager.restartLoader(R.id.loader_my_routes, null, this);
        loaderManager.restartLoader(R.id.loader_incidents_global, null, this);
        Location location = MoveCellar.getInstance(getContext()).getUserLocation();
        if (location != null) {
            loaderManager.restartLoader(R.id.loader_incidents_local, RPCIncidentLoader.getArgs(
                    new LatLng(location.getLatitude(), location.getLongitude()), NearbyIncidentsFragment.SEARCH_M, true), this);
        } else {
            deliverResult(new UnreadEntry(R.id.menu_local, 0));
        }
        if (Config.ALLOW_CALENDAR) {
            loaderManager.restartLoader(R.id.loader_calendar, null, this);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Loader<List<?>> onCreateLoader(int id, Bundle args) {
        Context context = getContext();
        Loader loader;
        if (id == R.id.loader_my_routes) {
            loader = new MyRoutesLoader(context);
        } else if (id == R.id.loader_incidents_global) {
            loader = IncidentLoader.globalEvents(context);
        } else if (id == R.id.loader_calendar) {
            loader = new CalendarLoader(context);
        } else {
            loader = new RPCIncidentLoader(context, args);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<?>> loader, List<?> data) {
        int id = loader.getId();
        if (id == R.id.loader_calendar && data != null && !data.isEmpty()) {
            List<GeoJSON> locations = new ArrayList<>(data.size());
            for (Object instance : data) {
                locations.add(GeoJSON.point(((CalendarInstance) instance).getLocation()));
            }
            loaderManager.restartLoader(R.id.loader_incidents_calendar_all,
                    RPCIncidentLoader.getArgs(locations, CalendarInstanceFragment.SEARCH_M, true), this);
            return;
        }
        int itemId = id == R.id.loader_my_routes ? R.id.menu_routes
                : id == R.id.loader_incidents_global ? R.id.menu_events
                : id == R.id.loader_incidents_local ? R.id.menu_local : R.id.menu_calendar;
        deliverResult(new UnreadEntry(itemId, countUnread(data)));
    }

    /**
     * Distinct unread incidents in the result, taking those on each route of a route list.
     */
    private int countUnread(List<?> data) {
        ReadDocumentManager read = MoveCellar.getInstance(getContext(), ReadDocumentManager.class);
        Set<String> unread = new HashSet<>();
        if (data != null) {
            for (Object item : data) {
                Collection<?> incidents = item instanceof DisplayRoute ? ((DisplayRoute) item).incidents
                        : Collections.singleton(item);
                if (incidents != null) {
                    for (Object incident : incidents) {
                        if (incident instanceof Incident && !read.isRead(((Incident) incident).getId())) {
                            unread.add(((Incident) incident).getId());
                        }
                    }
                }
            }
        }
        return unread.size();
    }

    @Override
    public void onLoaderReset(Loader<List<?>> loader) {
    }

    /**
     * The count of unread incidents for one menu item.
     */
    public static final class UnreadEntry {
        public final int itemId;
        public final int count;

        public UnreadEntry(int itemId, int count) {
            this.itemId = itemId;
            this.count = count;
        }
    }
}
