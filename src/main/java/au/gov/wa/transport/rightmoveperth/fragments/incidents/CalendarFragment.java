/*
 * Lists upcoming calendar instances and maps them together with incidents found near their
 * locations. Once laid out, the fragment starts the calendar loader. Each non-empty result
 * replaces the list items, rebuilds the map collection, and starts a second loader for incidents
 * around every instance's location. Map content is a DisplayableCollection whose element 0, when
 * present, is an IncidentCollection followed by the instances. Both loader callbacks and
 * lookupIncident depend on that layout. Selecting an instance pushes CalendarInstanceFragment.
 */
package au.gov.wa.transport.rightmoveperth.fragments.incidents;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import au.com.bravarel.cellar.util.BasicLoader;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.MainActivity;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.fragments.MenuFragment;
import au.gov.wa.transport.rightmoveperth.loaders.CalendarLoader;
import au.gov.wa.transport.rightmoveperth.loaders.RPCIncidentLoader;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.TwoLineMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.menus.ListMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.LoadingMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.model.CalendarInstance;
import au.gov.wa.transport.rightmoveperth.model.GeoJSON;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;
import au.gov.wa.transport.rightmoveperth.model.map.Displayable;
import au.gov.wa.transport.rightmoveperth.model.map.DisplayableCollection;
import au.gov.wa.transport.rightmoveperth.model.map.IncidentCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays a list of upcoming events.
 */
public class CalendarFragment extends MenuFragment implements LoaderManager.LoaderCallbacks<List<CalendarInstance>>, MainActivity.ListsIncidents {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The placeholder is set only when no content exists yet, so content already present is
        // not overwritten.
        if (getMapContent() == null) {
            setMapContent(PLACEHOLDER);
        }
    }

    @Override
    protected Menu createMenu(Context context) {
        // The fallback item explains that there are no events.
        return new LoadingMenu().setFallback(
                new TwoLineMenuItem(R.id.menu_no_incidents, R.drawable.ic_calendar, R.string.error_no_events, R.string.menu_calendar_explain)
        );
    }

    @Override
    public void wasLaidOut() {
        super.wasLaidOut();

        BasicLoader.startLoader(getLoaderManager(), R.id.loader_calendar, null, this, false);
    }

    @Override
    public Loader<List<CalendarInstance>> onCreateLoader(int id, Bundle args) {
        final Activity activity = getActivity();

        final Loader loader;

        // Returns null for any other id or when the fragment is detached.
        if ((activity != null) && (id == R.id.loader_calendar)) {
            loader = new CalendarLoader(activity);
        } else {
            loader = null;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<List<CalendarInstance>> listLoader, List<CalendarInstance> calendarInstances) {
        switch (listLoader.getId()) {
            case R.id.loader_calendar: {
                // A null or empty result takes the else branch, which clears the list and the map.
                if (calendarInstances != null && calendarInstances.size() > 0) {
                    final List<TwoLineMenuItem> items = new ArrayList<>(calendarInstances.size());
                    final List<GeoJSON> locations = new ArrayList<>(calendarInstances.size());

                    for (final CalendarInstance calendarInstance : calendarInstances) {
                        items.add(new CalendarInstanceMenuItem(calendarInstance));
                        // Locations are collected in the same order as the items and become the
                        // incident search points.
                        locations.add(GeoJSON.point(calendarInstance.getLocation()));
                    }

                    final ListMenu menu = ListMenu.getListMenu(getMenu());
                    menu.replace(items);

                    final Displayable mapContent = getMapContent();
                    if (mapContent instanceof DisplayableCollection) {
                        final DisplayableCollection dc = (DisplayableCollection) mapContent;
                        // A previous empty result leaves an empty collection behind
                        final Displayable incidents = dc.size() > 0 ? (Displayable) dc.get(0) : null;
                        final DisplayableCollection<Displayable> newDC =
                                new DisplayableCollection<>(calendarInstances.size() + 1);

                        if (incidents instanceof IncidentCollection) {
                            newDC.add(incidents);
                        }

                        // Instances always follow any kept incidents, which keeps incidents at
                        // index 0.
                        newDC.addAll(calendarInstances);
                        setMapContent(newDC);
                    } else {
                        // With no collection on the map yet, only instances are shown. The
                        // incident callback later inserts its collection at index 0.
                        final DisplayableCollection<CalendarInstance> newDC =
                                new DisplayableCollection<>(calendarInstances);
                        setMapContent(newDC);
                    }

                    // Start loader for incidents.
                    BasicLoader.startLoader(
                            getLoaderManager(),
                            R.id.loader_incidents_calendar_all,
                            RPCIncidentLoader.getArgs(locations, SEARCH_M, true),
                            loaderCallbacks,
                            false);
                } else {
                    final ListMenu menu = ListMenu.getListMenu(getMenu());
                    menu.clear();
                    // An empty collection replaces the map, dropping any earlier incidents as
                    // well.
                    final DisplayableCollection<Displayable> newDC = new DisplayableCollection<>(0);
                    setMapContent(newDC);
                }

                break;
            }
        }
    }

    /**
     * Passed to RPCIncidentLoader.getArgs with the instance locations. It has the same value as
     * CalendarInstanceFragment.SEARCH_M.
     */
    private static final int SEARCH_M = 2000;

    /**
     * A separate callbacks object is needed because a class cannot implement
     * LoaderManager.LoaderCallbacks twice with different type arguments.
     */
    private LoaderManager.LoaderCallbacks<List<Incident>> loaderCallbacks = new LoaderManager.LoaderCallbacks<List<Incident>>() {

        @Override
        public Loader<List<Incident>> onCreateLoader(int id, Bundle args) {
            final Activity activity = getActivity();

            final Loader loader;

            // The same guard as the calendar loader: the wrong id or a detached fragment yields
            // null.
            if ((activity != null) && (id == R.id.loader_incidents_calendar_all)) {
                loader = new RPCIncidentLoader(activity, args);
            } else {
                loader = null;
            }

            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<Incident>> listLoader, List<Incident> incidents) {
            final Displayable mapContent = getMapContent();
            // If the map content is not a collection, for example still the placeholder, the
            // incident result is dropped.
            if (mapContent instanceof DisplayableCollection) {
                final DisplayableCollection<Displayable> dc =
                        (DisplayableCollection<Displayable>) mapContent;
                // A new collection is built from dc, and that new object is what goes to
                // setMapContent.
                final DisplayableCollection newDC = new DisplayableCollection<>(dc);

                // Non-null incidents replace those at index 0, or are inserted there, keeping the
                // layout that lookupIncident reads. A failed load (null) keeps what is shown.
                if (incidents != null && newDC.size() > 0 && newDC.get(0) instanceof IncidentCollection) {
                    final IncidentCollection newIncidents = new IncidentCollection(incidents);

                    newDC.set(0, newIncidents);
                } else if (incidents != null) {
                    final IncidentCollection newIncidents = new IncidentCollection(incidents);
                    newDC.add(0, newIncidents);
                }

                setMapContent(newDC);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Incident>> listLoader) {
        }
    };

    @Override
    public void onLoaderReset(Loader<List<CalendarInstance>> listLoader) {
    }

    @Override
    public void onMenuItemSelected(Context context, View clickedView, Menu menu, MenuItem item) {
        // Instance rows are matched by type because they all carry id 0. Other items go to the
        // superclass.
        if (item instanceof CalendarInstanceMenuItem) {
            final CalendarInstance calendarInstance = ((CalendarInstanceMenuItem) item).getCalendarInstance();
            // The tag includes the title, so different instances get different tags.
            getCallbacks().pushFragment(this, CalendarInstanceFragment.createInstance(calendarInstance), CalendarInstanceFragment.class.getSimpleName() + calendarInstance.getTitle());
        } else {
            super.onMenuItemSelected(context, clickedView, menu, item);
        }
    }

    @Override
    public Incident lookupIncident(String id) {
        // Stays null unless the map's element 0 is an IncidentCollection.
        Incident incident = null;
        final Displayable mapContent = getMapContent();
        if (mapContent instanceof DisplayableCollection) {
            final DisplayableCollection<?> dc = (DisplayableCollection<?>) mapContent;
            if (dc.size() > 0) {
                final Object dcObj = dc.get(0);
                if (dcObj instanceof IncidentCollection) {
                    final IncidentCollection incidentCollection = (IncidentCollection) dcObj;
                    incident = incidentCollection.lookupMarker(id);
                }
            }
        }

        return incident;
    }

    /**
     * {@link TwoLineMenuItem} implementation that displays an title and subtitle.
     */
    public static class CalendarInstanceMenuItem extends TwoLineMenuItem {
        public static final Parcelable.Creator<CalendarInstanceMenuItem> CREATOR =
                new SimpleCreator<>(CalendarInstanceMenuItem.class);

        private final CalendarInstance calendarInstance;

        public CalendarInstanceMenuItem(final CalendarInstance calendarInstance) {
            // Id 0: selection is recognised by type in onMenuItemSelected, not by id.
            super(0,
                    R.drawable.ic_calendar,
                    calendarInstance.getTitle(),
                    calendarInstance.getSubtitle());
            this.calendarInstance = calendarInstance;
        }

        /**
         * @param in {@link Parcel} created by {@link #writeToParcel(Parcel, int)}.
         */
        public CalendarInstanceMenuItem(Parcel in) {
            super(in);
            // Read after the superclass fields, in the order writeToParcel writes them.
            this.calendarInstance = in.readParcelable(CalendarInstanceMenuItem.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeParcelable(calendarInstance, flags);
        }

        public CalendarInstance getCalendarInstance() {
            return calendarInstance;
        }
    }
}
