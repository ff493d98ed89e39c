/*
 * Drives the trip screen, which has two forms: a live view while a trip is recorded and, when
 * built with the results flag, a finished-trip view with save and discard items. The TripService
 * broadcasts start, update and end. The receiver sends updates to onSummaryUpdated, which fills
 * the summary rows, rebuilds the nearby incident list and refreshes the map. When a trip ends,
 * onTripEnded packs the summary, path and mode into the arguments of a new results instance and
 * pushes it. That instance reads its arguments back in onViewCreated and saveTrip. The mode
 * survives recreation through the saved instance state.
 */
package au.gov.wa.transport.rightmoveperth.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.MainActivity;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.data.Analytics;
import au.gov.wa.transport.rightmoveperth.data.TTSHelper;
import au.gov.wa.transport.rightmoveperth.data.TripService;
import au.gov.wa.transport.rightmoveperth.menu.items.AbstractMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.DeleteMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.DisabledMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.IncidentMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.SimpleMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.TitleMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.menus.BackMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.CompoundMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.ListMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.menu.menus.SingletonMenu;
import au.gov.wa.transport.rightmoveperth.model.TransportMode;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;
import au.gov.wa.transport.rightmoveperth.model.cellar.MutableRoute;
import au.gov.wa.transport.rightmoveperth.model.map.Displayable;
import au.gov.wa.transport.rightmoveperth.model.map.DisplayableCollection;
import au.gov.wa.transport.rightmoveperth.model.map.IncidentCollection;
import au.gov.wa.transport.rightmoveperth.model.map.SimpleLine;
import au.gov.wa.transport.rightmoveperth.model.map.UserLocation;
import au.gov.wa.transport.rightmoveperth.util.DateTimeFormat;

import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements ListsIncidents by answering lookups from the incident collection currently shown on
 * the map.
 */
public class DriveFragment extends MenuFragment implements MainActivity.ListsIncidents {

    /**
     * Bundle keys shared by the fragment arguments, the saved state and the TripService broadcast
     * extras, so summary and path are read under the same names in all three places.
     */
    private static final String INT_MODE = "mode";
    private static final String PARCEL_SUMMARY = "summary";
    private static final String LIST_PARCEL_PATH = "path";
    private static final String BOOL_RESULTS = "is_results";
    /**
     * When true, saveTrip skips storing the route but still swaps the save and discard items as if
     * it had saved.
     */
    private static final boolean PRETEND_SAVE = false;

    /**
     * Comes from the arguments in onCreate and picks the results layout of the menu, whether the
     * screen stays on, and canHide.
     */
    private boolean isResults = false;

    public static final String RESULTS_TAG = DriveFragment.class.getSimpleName() + ".Results";

    /**
     * Timestamp of the last nearby-incident list applied; the list is rebuilt only when a summary
     * carries a different value.
     */
    private transient long nearbyUpdated = Long.MIN_VALUE;
    /**
     * Overview point count last drawn; the route line is redrawn only when a summary's overview is
     * longer. For example, sizes 10, 10, 12 redraw on the first and third updates only.
     */
    private transient int lastOverviewSize = 0;

    private TransportMode mode;
    /**
     * Incident collection currently on the map; onSummaryUpdated compares it by reference to
     * decide whether the incident layer changed.
     */
    private IncidentCollection incidents;

    /**
     * The mode is stored as its ordinal and turned back into an enum in onCreate. The path must be
     * an ArrayList because Bundle.putParcelableArrayList takes one.
     */
    private static DriveFragment createInstance(boolean isResults, TripService.Summary currentSummary, ArrayList<LatLng> path, TransportMode mode) {
        DriveFragment fragment = new DriveFragment();

        Bundle arguments = new Bundle();
        arguments.putBoolean(BOOL_RESULTS, isResults);
        arguments.putParcelable(PARCEL_SUMMARY, currentSummary);
        arguments.putParcelableArrayList(LIST_PARCEL_PATH, path);
        arguments.putInt(INT_MODE, mode.ordinal());
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The mode is read from the arguments first and then overridden by the saved state. This
        // way a mode changed later through setTransportMode wins after recreation.
        Bundle arguments = getArguments();
        int defaultTransportMode = TransportMode.Driving.ordinal();
        if (arguments != null) {
            isResults = arguments.getBoolean(BOOL_RESULTS, false);
            defaultTransportMode = arguments.getInt(INT_MODE, defaultTransportMode);
        }

        // Set the default map content
        setMapContent(PLACEHOLDER);

        if (savedInstanceState != null) {
            defaultTransportMode = savedInstanceState.getInt(INT_MODE, defaultTransportMode);
        }

        mode = TransportMode.valueOf(defaultTransportMode);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the mode is saved; the summary and path stay in the arguments, which the framework
        // keeps with the fragment.
        if (outState != null && mode != null) {
            outState.putInt(INT_MODE, mode.ordinal());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Keep screen on during navigation
        if (!isResults) {
            // Only the live view keeps the display awake; the results view lets it sleep.
            view.setKeepScreenOn(true);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(PARCEL_SUMMARY)) {
            // The class loader must be set so the Bundle can unparcel Summary and LatLng objects.
            // The path is only read when a summary key is present too.
            arguments.setClassLoader(getClass().getClassLoader());

            if (arguments.containsKey(PARCEL_SUMMARY)) {
                onSummaryUpdated(view.getContext(), (TripService.Summary) arguments.getParcelable(PARCEL_SUMMARY));
            }

            if (arguments.containsKey(LIST_PARCEL_PATH)) {
                // Shows the recorded path on results instances; the live view passes false to
                // SimpleLine instead.
                setMapContent(new SimpleLine(true, arguments.<LatLng>getParcelableArrayList(LIST_PARCEL_PATH)));
            }
        }
    }

    @Override
    protected Menu createMenu(Context context) {
        Resources r = context.getResources();

        // Items appear in this order: save and discard (results only), title, origin, destination
        // (results only), time, distance, speed. The origin shows "unknown" on results and
        // "locating" while live until a value arrives.
        Menu rootMenu = new ListMenu(6);
        if (isResults) {
            ((ListMenu) rootMenu).add(new SimpleMenuItem(R.id.menu_driving_save, R.drawable.ic_record_route, R.string.menu_driving_save));
            ((ListMenu) rootMenu).add(new DeleteMenuItem(R.id.menu_driving_discard, R.string.menu_driving_discard));
        }

        ((ListMenu) rootMenu).add(new TitleMenuItem(R.id.menu_driving_details, mode == TransportMode.Driving ? R.string.menu_driving_details : R.string.menu_transit_details));
        ((ListMenu) rootMenu).add(new SummaryInfoMenuItem(R.id.menu_origin, R.drawable.ic_nearby, R.string.menu_origin, null, isResults ? r.getString(R.string.menu_driving_unknown) : r.getString(R.string.menu_driving_locating)));
        if (isResults) {
            ((ListMenu) rootMenu).add(new SummaryInfoMenuItem(R.id.menu_dest, R.drawable.ic_pin, R.string.menu_dest, null, r.getString(R.string.menu_driving_locating)));
        }
        ((ListMenu) rootMenu).add(new SummaryInfoMenuItem(R.id.menu_driving_time, R.drawable.ic_timer, R.string.menu_driving_time, null, null));
        ((ListMenu) rootMenu).add(new SummaryInfoMenuItem(R.id.menu_driving_distance, R.drawable.ic_distance, R.string.menu_driving_distance, r.getString(R.string.menu_driving_distance_template), null));
        ((ListMenu) rootMenu).add(new SummaryInfoMenuItem(R.id.menu_driving_speed, R.drawable.ic_speed, R.string.menu_driving_speed, r.getString(R.string.menu_driving_speed_template), null));

        // The live view wraps everything in a CompoundMenu of incidents title, nearby list and
        // root list. onSummaryUpdated takes the nearby list as getMenus().get(1), so this order
        // must be kept.
        if (!isResults) {
            // Incidents
            Menu incidentsMenu = new SingletonMenu(new TitleMenuItem(R.id.menu_driving_incidents, R.string.menu_driving_incidents));
            // The nearby list shows a disabled "no nearby incidents" row whenever it holds no
            // items.
            ListMenu nearbyMenu = new ListMenu(2).setFallback(new DisabledMenuItem(R.id.menu_no_incidents, R.drawable.ic_incident, R.string.error_no_nearby_incidents));

            rootMenu = new CompoundMenu(incidentsMenu, nearbyMenu, rootMenu);
        }

        return rootMenu;
    }

    @Override
    public boolean isRootMenu() {
        return true;
    }

    @Override
    public boolean canHide() {
        // Only the results view may be hidden; the live view stays shown while a trip runs.
        return isResults;
    }

    public boolean isResults() {
        return isResults;
    }

    @Override
    public void onMenuItemSelected(Context context, View view, Menu menu, MenuItem item) {
        switch (item.getId()) {
            // Back and discard share one path to the trips screen; only discard records an
            // analytics event.
            case R.id.menu_back:
            case R.id.menu_driving_discard:
                if (item.getId() == R.id.menu_driving_discard) {
                    MoveCellar.getInstance(context, Analytics.class).recordEvent(Analytics.MoveDiscarded + mode.name());
                }

                // Go back to the trips screen
                getCallbacks().showItem(R.id.btn_trips, true);
                break;

            case R.id.menu_driving_save:
                saveTrip(context, menu, item);
                break;

            default:
                // Other items are handled only when they are incidents and the mode allows
                // interaction; anything else is ignored.
                if (item instanceof IncidentMenuItem && mode.allowInteraction()) {
                    super.onMenuItemSelected(context, view, menu, item);
                }
                break;
        }
    }

    private void saveTrip(Context context, Menu menu, MenuItem item) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            arguments.setClassLoader(getClass().getClassLoader());
            TripService.Summary summary = arguments.getParcelable(PARCEL_SUMMARY);
            List<LatLng> path = arguments.getParcelableArrayList(LIST_PARCEL_PATH);

            // A trip needs a summary and at least three path points; otherwise an "invalid trip"
            // toast is shown. If the arguments are missing, nothing happens.
            if (summary != null && path != null && path.size() > 2) {
                if (path.size() > 2 && !PRETEND_SAVE) {
                    // The route takes the path, both addresses and the current mode. It is put
                    // into the local data sink before the background sync is started.
                    MutableRoute route = new MutableRoute();
                    route.setPath(path);
                    route.setStartAddress(summary.getOriginAddress());
                    route.setEndAddress(summary.getDestinationAddress());
                    route.setMode(this.mode);

                    MoveCellar cellar = MoveCellar.getInstance(context);
                    cellar.getDataSink().put(route);
                    cellar.startBackgroundSync();

                    // Purge loader
                    getLoaderManager().destroyLoader(R.id.loader_my_routes);

                    Toast.makeText(context, R.string.trip_saved, Toast.LENGTH_SHORT).show();
                    MoveCellar.getInstance(context, Analytics.class).recordEvent(Analytics.MoveSaved + mode.name());
                }

                // Results menus are plain lists, but a CompoundMenu is still resolved to the
                // sub-menu that holds the save item.
                if (menu instanceof CompoundMenu) {
                    menu = ((CompoundMenu) menu).getMenuForItem(item);
                }

                if (menu instanceof ListMenu) {
                    // Disable save
                    ListMenu list = (ListMenu) menu;
                    // The save item becomes a disabled "saved" row, so a second tap cannot store
                    // the trip twice.
                    list.set(list.indexOf(item), new DisabledMenuItem(R.id.menu_driving_saved, R.drawable.ic_record_route, R.string.menu_driving_saved));

                    // Back
                    MenuItem discard = Menu.Util.find(menu, R.id.menu_driving_discard);
                    // Discard becomes a back item in the same slot; if discard is missing, back is
                    // inserted at the top.
                    if (discard != null) {
                        list.set(list.indexOf(discard), new BackMenu.BackMenuItem());
                    } else {
                        list.add(0, new BackMenu.BackMenuItem());
                    }
                }
            } else {
                Toast.makeText(context, R.string.error_invalid_trip, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void onSummaryUpdated(Context context, TripService.Summary summary) {
        // A null summary becomes an empty one, so every row falls back to its default text;
        // onTripStarted relies on this to reset the screen.
        if (summary == null) {
            summary = new TripService.Summary();
        }

        Menu menu = getMenu();
        for (MenuItem item : menu) {
            if (item instanceof SummaryInfoMenuItem) {
                // Rows with ids not in this switch get null and so show their fallback.
                Object value = null;
                switch (item.getId()) {
                    case R.id.menu_dest: value = summary.getDestinationLabel(getActivity()); break;
                    case R.id.menu_driving_distance: value = summary.getDistance(); break;
                    case R.id.menu_driving_speed: value = summary.getSpeed(); break;
                    case R.id.menu_driving_time:
                        long time = summary.getDuration();
                        // A negative duration is shown as zero before formatting.
                        if (time < 0) {
                            time = 0;
                        }
                        value = DateTimeFormat.printPeriod(time);
                        break;
                    case R.id.menu_origin: value = summary.getOriginLabel(getActivity()); break;
                }
                ((SummaryInfoMenuItem) item).setValue(value);
            }
        }

        // Incidents and the live map exist only in the live view; results instances stop after
        // filling the rows.
        if (!isResults) {

            // Add nearby incidents
            IncidentCollection incidentCollection = this.incidents;
            if (menu instanceof CompoundMenu) {
                long updateTime = summary.getNearbyUpdated();
                if (this.nearbyUpdated != updateTime) {
                    List<Incident> nearby = summary.getNearby();
                    List<IncidentMenuItem> items = new ArrayList<>(nearby.size());
                    for (Incident incident : summary.getNearby()) {
                        items.add(new IncidentMenuItem(incident));
                    }
                    // Replaces the contents of the nearby list in place, at index 1 of the
                    // compound menu built in createMenu.
                    ListMenu nearbyMenu = ((ListMenu) ((CompoundMenu) menu).getMenus().get(1));
                    nearbyMenu.replace(items);
                    this.nearbyUpdated = updateTime;

                    incidentCollection = new IncidentCollection(nearby);
                    // The new collection also includes the user's position.
                    incidentCollection.setIncludeUser(true);

                    // Check the TTS engine is in a good state
                    if (context != null) {
                        MoveCellar.getInstance(context, TTSHelper.class).checkAvailability(context);
                    }
                }
            }

            // An empty collection stands in when none exists yet, so the size and reference checks
            // below work.
            if (incidentCollection == null) {
                incidentCollection = new IncidentCollection(0);
            }

            // Overview content
            List<LatLng> overview = summary.getOverview();
            // A longer overview rebuilds the whole map: route line, incidents and user location.
            // Storing incidents here makes the incident check below see no change and skip.
            if (overview != null && overview.size() > lastOverviewSize) {
                Displayable mapContent = new DisplayableCollection(new SimpleLine(false, overview), incidentCollection, new UserLocation(getActivity()));
                setMapContent(mapContent, true);
                lastOverviewSize = overview.size();

                this.incidents = incidentCollection;
            }

            // Incident content
            if (this.incidents == null ? incidentCollection.size() > 0 : this.incidents != incidentCollection) {
                Displayable mapContent = getMapContent();
                if (mapContent instanceof DisplayableCollection) {
                    ((DisplayableCollection) mapContent).set(1, incidentCollection);
                } else {
                    // If the map still shows the placeholder, an empty line is paired with the
                    // incidents and user location so slot 1 exists for later updates.
                    mapContent = new DisplayableCollection(new SimpleLine(false, new LatLng[0]), incidentCollection, new UserLocation(getActivity()));
                }
                setMapContent(mapContent, true);

                this.incidents = incidentCollection;
            }
        }
    }

    @Override
    public void wasLaidOut() {
        super.wasLaidOut();

        // Update with summary if necessary
        TripService tripService = getCallbacks().getTripService();
        if (tripService != null) {
            onSummaryUpdated(getActivity(), tripService.getSummary());
        }

        // While still loading, the camera moves to the user's location.
        if (isLoading()) {
            // Move camera to current location
            getCallbacks().goToUserLocation();
        }
    }

    @Override
    protected void registerReceivers() {
        super.registerReceivers();

        IntentFilter filter = new IntentFilter();
        filter.addAction(TripService.BROADCAST_START);
        filter.addAction(TripService.BROADCAST_UPDATE);
        filter.addAction(TripService.BROADCAST_END);
        getActivity().registerReceiver(receiver, filter);
    }

    /**
     * Extras may be absent, leaving the summary and path null; unknown actions are ignored.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<LatLng> path = null;
            TripService.Summary summary = null;

            Bundle extras = intent.getExtras();
            if (extras != null) {
                // The fragment's class loader is needed to unparcel Summary and LatLng from the
                // broadcast extras.
                extras.setClassLoader(DriveFragment.class.getClassLoader());
                summary = extras.getParcelable(PARCEL_SUMMARY);
                path = extras.getParcelableArrayList(LIST_PARCEL_PATH);
            }

            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case TripService.BROADCAST_START:
                        onTripStarted();
                        break;
                    case TripService.BROADCAST_UPDATE:
                        onSummaryUpdated(context, summary);
                        break;
                    case TripService.BROADCAST_END:
                        onTripEnded(summary, path);
                        break;
                }
            }
        }
    };

    /**
     * Resets every row to its fallback by passing no summary.
     */
    public void onTripStarted() {
        onSummaryUpdated(getActivity(), null);
    }

    public void onTripEnded(TripService.Summary summary, List<LatLng> path) {
        // createInstance needs an ArrayList, so any other List is copied into one.
        if (!(path instanceof ArrayList)) {
            path = new ArrayList<>(path);
        }

        // Log an analytic
        Activity activity = getActivity();
        // Analytics is recorded only while the fragment is attached to an activity.
        if (activity != null) {
            Analytics analytics = MoveCellar.getInstance(activity, Analytics.class);
            analytics.recordEvent(Analytics.MoveFinish + mode.name());
        }

        Fragment fragment = createInstance(true, summary, (ArrayList<LatLng>) path, mode);
        // The results instance is pushed under RESULTS_TAG with the same mode as this trip.
        getCallbacks().pushFragment(this, fragment, RESULTS_TAG);
    }

    @Override
    public void onPause() {
        super.onPause();

        Activity activity = getActivity();
        if (activity != null) {
            // Unregisters the receiver registered in registerReceivers.
            activity.unregisterReceiver(receiver);
        }
    }

    public void setTransportMode(TransportMode transportMode) {
        // Only the title row depends on the mode, so it is replaced with the driving or transit
        // title. The mode is also saved in onSaveInstanceState.
        this.mode = transportMode;

        Menu menu = getMenu();
        if (menu != null) {
            MenuItem item = Menu.Util.find(menu, R.id.menu_driving_details);
            if (item != null) {
                // Compound menu not used for trip results
                if (!isResults && menu instanceof CompoundMenu) {
                    menu = ((CompoundMenu) menu).getMenuForItem(item);
                }

                ListMenu list = ListMenu.getListMenu(menu);
                if (list != null) {
                    list.set(list.indexOf(item), new TitleMenuItem(R.id.menu_driving_details, mode == TransportMode.Driving ? R.string.menu_driving_details : R.string.menu_transit_details));
                }
            }
        }
    }

    public TransportMode getTransportMode() {
        return mode;
    }

    /**
     * Return the nearby incident with the specified id, or null
     */
    @Override
    public Incident lookupIncident(String id) {
        // Looks up only incidents in the collection last placed on the map, not the ones shown in
        // the menu.
        return incidents != null ? incidents.lookupMarker(id) : null;
    }

    /**
     * Read-only row with a value line, a caption and an optional icon. It is parcelled through
     * SimpleCreator, and its text survives parcelling while the view link does not.
     */
    public static final class SummaryInfoMenuItem extends AbstractMenuItem {

        public static final Parcelable.Creator<SummaryInfoMenuItem> CREATOR = new SimpleCreator<>(SummaryInfoMenuItem.class);

        private final int caption;
        private final int icon;
        /**
         * Format pattern used by setValue; when null, the value's toString is shown as is.
         */
        private final String template;
        /**
         * Text shown before any value arrives and whenever setValue receives null.
         */
        private final String fallback;

        /**
         * Weak reference, so the row never keeps a recycled or detached view alive; it is empty
         * until createView runs.
         */
        private transient WeakReference<TextView> textView = new WeakReference<>(null);

        private String text;

        public SummaryInfoMenuItem(int id, int icon, int caption, String template, String fallback) {
            super(id, true);
            this.icon = icon;
            this.caption = caption;
            this.template = template;
            this.fallback = fallback;

            this.text = fallback;
        }

        public SummaryInfoMenuItem(Parcel parcel) {
            super(parcel);
            this.icon = parcel.readInt();
            this.caption = parcel.readInt();
            this.template = parcel.readString();
            this.fallback = parcel.readString();
            this.text = parcel.readString();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);

            parcel.writeInt(icon);
            parcel.writeInt(caption);
            parcel.writeString(template);
            parcel.writeString(fallback);
            parcel.writeString(text);
        }

        public void setValue(Object value) {
            if (value != null) {
                if (template != null) {
                    // Formats with Locale.ENGLISH, so decimal separators do not depend on the
                    // device locale; for example, a template "%.1f" with 12.345 gives "12.3".
                    this.text = String.format(Locale.ENGLISH, template, value);
                } else {
                    this.text = value.toString();
                }
            } else {
                this.text = fallback;
            }

            // The view is updated only if its tag still points to this item. A list may have
            // recycled the view for another row since createView ran.
            TextView textView = this.textView.get();
            if (textView != null) {
                Object item = textView.getTag(R.id.key_menu_item);
                if (item instanceof WeakReference && ((WeakReference) item).get() == this) {
                    textView.setText(this.text);
                }
            }
        }

        @Override
        protected int getViewResource() {
            return R.layout.list_item_simple_2;
        }

        @Override
        public View createView(View reference, ViewGroup parent) {

            View convertView = super.createView(reference, parent);
            // Binds the value text, tags the view with this item and keeps a weak reference for
            // later setValue calls.
            View created = convertView.findViewById(android.R.id.text1);
            if (created instanceof TextView) {
                ((TextView) created).setText(this.text);
                created.setVisibility(View.VISIBLE);

                // Tie the view to this object so we can resolve it from deferred events
                created.setTag(R.id.key_menu_item, new WeakReference<AbstractMenuItem>(this));

                // Keep a reference to the view so we can update it later
                this.textView = new WeakReference<TextView>((TextView) created);
            } else if (created != null) {
                created.setVisibility(View.GONE);
            }

            // The caption is a string resource id set into text2.
            created = convertView.findViewById(android.R.id.text2);
            if (created instanceof TextView) {
                ((TextView) created).setText(caption);
                created.setVisibility(View.VISIBLE);
            } else {
                created.setVisibility(View.GONE);
            }

            created = convertView.findViewById(android.R.id.icon);
            // A zero icon id hides the icon view.
            if (created instanceof ImageView && this.icon != 0) {
                ((ImageView) created).setImageResource(icon);
                created.setVisibility(View.VISIBLE);
            } else if (created != null) {
                created.setVisibility(View.GONE);
            }

            return convertView;
        }
    }
}
