/*
 * Shows one calendar instance with the incidents near its location, building on
 * IncidentListFragment. The instance arrives as a Parcelable argument; it fills the top part of a
 * CompoundMenu and is shown alone on the map while loading. After layout, an incident search
 * within SEARCH_M metres of the instance starts using the inherited loaderCallbacks.
 * displayIncidents fills the second menu part and sets the map to the incidents, when there are
 * any, followed by the event. lookupIncident reads those incidents back from index 0. hasLoaded,
 * which survives state saving, keeps isLoading true until the first incident result arrives.
 */
package au.gov.wa.transport.rightmoveperth.fragments.incidents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.View;

import au.com.bravarel.cellar.util.BasicLoader;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.loaders.RPCIncidentLoader;
import au.gov.wa.transport.rightmoveperth.menu.items.IncidentMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.InformationMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.TwoLineMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.menus.CompoundMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.ListMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.model.CalendarInstance;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;
import au.gov.wa.transport.rightmoveperth.model.map.Displayable;
import au.gov.wa.transport.rightmoveperth.model.map.DisplayableCollection;
import au.gov.wa.transport.rightmoveperth.model.map.IncidentCollection;
import au.gov.wa.transport.rightmoveperth.util.DateTimeFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Displays a single instance of time from the calendar.
 */
public class CalendarInstanceFragment extends IncidentListFragment {
    /** {@link Parcelable} constant for a single {@link CalendarInstance}. */
    private static final String PARCEL_EVENT = "event";

    /** {@link String} key constant for boolean value that indicates whether the Incidents have loaded. */
    private static final String BOOL_HAS_LOADED = "has_incidents";

    /** The search distance in meters. */
    public static final int SEARCH_M = 2000;

    /**
     * The event to display. Should only be set during {@link #onCreate}.
     */
    private CalendarInstance event;

    /** Whether we have finished loading the Incidents. */
    private boolean hasLoaded;

    /**
     * The arguments hold only the event, under PARCEL_EVENT.
     */
    public static CalendarInstanceFragment createInstance(final CalendarInstance calendarInstance) {
        final Bundle args = new Bundle();
        args.putParcelable(PARCEL_EVENT, calendarInstance);

        final CalendarInstanceFragment f = new CalendarInstanceFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes arguments were set, as createInstance does. The class loader lets the bundle
        // unparcel a CalendarInstance.
        getArguments().setClassLoader(getClass().getClassLoader());
        event = getArguments().getParcelable(PARCEL_EVENT);

        // Uses the superclass check, not the override below. At this point the override would
        // always be true, because hasLoaded has not been restored yet.
        if (super.isLoading()) {
            setMapContent(this.event);
        }

        if (savedInstanceState != null) {
            hasLoaded = savedInstanceState.getBoolean(BOOL_HAS_LOADED, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Restored in onCreate, so a recreated fragment that had already shown incidents does not
        // report itself loading again.
        outState.putBoolean(BOOL_HAS_LOADED, hasLoaded);
    }

    @Override
    public boolean isLoading() {
        // True while the superclass is loading or no incident result has arrived. For example,
        // super false with hasLoaded false still gives true.
        return super.isLoading() || !hasLoaded;
    }

    @Override
    public void wasLaidOut() {
        super.wasLaidOut();

        final LoaderManager lm = getLoaderManager();
        // Searches around the event's single location. This runs on each layout pass.
        BasicLoader.startLoader(
                lm,
                R.id.loader_incidents_calendar,
                RPCIncidentLoader.getArgs(event.getLocation(), SEARCH_M, true),
                loaderCallbacks,
                false);
    }

    @Override
    public void onMenuItemSelected(Context context, View clickedView, Menu menu, MenuItem item) {
        switch (item.getId()) {
            case R.id.menu_view_event: {
                // Opens the event's content URI in another activity. It does nothing when there is
                // no URI or the fragment is detached.
                final Uri uri = event.getContentUri();
                final Activity activity = getActivity();

                if (activity != null && uri != null) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW).setData(uri));
                }

                break;
            }

            default: {
                super.onMenuItemSelected(context, clickedView, menu, item);
                break;
            }
        }
    }

    @Override
    protected Menu createMenu(Context context) {
        // Part 0 holds the event details and part 1 is the superclass menu. displayIncidents
        // writes incident rows into part 1.
        return new CompoundMenu(
                new ListMenu(
                        new MenuItem[] {
                                new TwoLineMenuItem(
                                        R.id.menu_view_event,
                                        R.drawable.ic_calendar,
                                        event.getTitle(),
                                        event.getCalendarName()),
                                new InformationMenuItem(
                                        0,
                                        event.getAddress(),
                                        event.getDescription()),
                                new InformationMenuItem(
                                        0,
                                        String.format(Locale.ENGLISH, DateTimeFormat.printDateRange(
                                                event.getBeginMillis(),
                                                event.getEndMillis()))),
                        }),
                super.createMenu(context));
    }

    @Override
    protected void displayIncidents(Menu menu, List<Incident> incidents) {
        // Set before anything else, so even a null or empty result ends the loading state.
        hasLoaded = true;

        if (menu instanceof CompoundMenu) {
            final CompoundMenu cm = (CompoundMenu) menu;
            final List<Menu> menus = cm.getMenus();
            // Switches to the incident part of the compound menu.
            menu = menus.get(1);
        }

        // Capacity 2: at most an IncidentCollection plus the event.
        final DisplayableCollection dc = new DisplayableCollection<>(2);
        if (incidents != null && incidents.size() > 0) {
            final List<IncidentMenuItem> items = new ArrayList<>(incidents.size());
            for (final Incident incident : incidents) {
                items.add(new IncidentMenuItem(incident));
            }

            if (menu instanceof ListMenu) {
                ((ListMenu) menu).replace(items);
            }

            // Incidents are added only when non-empty. Otherwise the event alone sits at index 0.
            dc.add(new IncidentCollection(incidents));
        } else if (menu instanceof ListMenu) {
            ((ListMenu) menu).clear();
        }

        // The event is always last, so the map still shows it when no incidents were found.
        dc.add(event);
        setMapContent(dc);
    }

    @Override
    public Incident lookupIncident(String id) {
        final Displayable mapContent = super.getMapContent();

        if (mapContent instanceof DisplayableCollection) {
            final DisplayableCollection<Displayable> dc = (DisplayableCollection) mapContent;
            // Index 0 is the IncidentCollection only when displayIncidents found incidents.
            // Otherwise it is the event and the lookup falls back to the superclass.
            final Displayable dcObj = dc.get(0);
            if (dcObj instanceof IncidentCollection) {
                final IncidentCollection incidentCollection = (IncidentCollection) dcObj;
                return incidentCollection.lookupMarker(id);
            }
        }

        return super.lookupIncident(id);
    }
}
