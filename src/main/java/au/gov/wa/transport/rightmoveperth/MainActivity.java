/*
 * Hosts the map and a bottom panel whose current fragment in R.id.menu_container is the top menu;
 * menus reach this screen through the callbacks it implements to push or pop menus, put content on
 * the map and pick a location. Tab taps, intents and marker taps all end in selectTab or
 * pushFragment, which replace the panel's fragment and record the screen. Drive mode lives in
 * driveMode and tripService: enabling it starts and binds TripService, whose connection then
 * starts the trip. The three layer toggles stay in filters, are saved with the tab and drive mode
 * across recreation, and apply to map content that is an IncidentCollection. The panel's height
 * and translation set the map's bottom padding through adjustMap.
 */
package au.gov.wa.transport.rightmoveperth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ListView;

import au.com.bravarel.PathosMenu;
import au.gov.wa.transport.rightmoveperth.data.Analytics;
import au.gov.wa.transport.rightmoveperth.data.PushReceiver;
import au.gov.wa.transport.rightmoveperth.data.TTSHelper;
import au.gov.wa.transport.rightmoveperth.data.TripService;
import au.gov.wa.transport.rightmoveperth.fragments.DriveFragment;
import au.gov.wa.transport.rightmoveperth.fragments.IncidentsFragment;
import au.gov.wa.transport.rightmoveperth.fragments.MenuFragment;
import au.gov.wa.transport.rightmoveperth.fragments.MoveIdleFragment;
import au.gov.wa.transport.rightmoveperth.fragments.RoutesFragment;
import au.gov.wa.transport.rightmoveperth.fragments.SettingsFragment;
import au.gov.wa.transport.rightmoveperth.fragments.TripsFragment;
import au.gov.wa.transport.rightmoveperth.fragments.incidents.NotificationIncidentFragment;
import au.gov.wa.transport.rightmoveperth.fragments.incidents.ViewIncidentFragment;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.model.TransportMode;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;
import au.gov.wa.transport.rightmoveperth.model.map.Displayable;
import au.gov.wa.transport.rightmoveperth.model.map.IncidentCollection;
import au.gov.wa.transport.rightmoveperth.util.Config;
import au.gov.wa.transport.rightmoveperth.util.DialogHelper;
import au.gov.wa.transport.rightmoveperth.util.MenuGestureListener;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

/**
 * The main screen: the map, a panel of menu fragments below it, the tabs (Incidents, Routes, Move,
 * Settings) and the map's layer filter.
 */
public class MainActivity extends FragmentActivity implements MenuFragment.Callbacks, MoveIdleFragment.Callbacks,
		DialogHelper.DialogFragmentCallbacks, View.OnClickListener {

	/**
	 * Intent actions handled by handleIntent; an intent whose action matches none of these, or the
	 * push receiver's, does nothing.
	 */
	private static final String ACTION_TAB = "au.gov.wa.transport.rightmoveperth.tab";
	private static final String ACTION_IDLE = "au.gov.wa.transport.rightmoveperth.idle";
	private static final String ACTION_END_TRIP = "au.gov.wa.transport.rightmoveperth.endtrip";
	private static final String ACTION_DISCARD = "au.gov.wa.transport.rightmoveperth.discard";
	/**
	 * Saved-state keys for the tab, drive mode and filters, read back in onCreate when the
	 * activity is recreated.
	 */
	private static final String INT_TAB = "tab";
	private static final String BOOL_DRIVE = "drive_mode";
	private static final String ARRAY_FILTERS = "filters";
	/**
	 * The map fragment is found again by this tag after recreation, so it is reused; TAG_IDLE
	 * keeps a second idle dialog from being shown.
	 */
	private static final String TAG_MAP = "map";
	private static final String TAG_IDLE = "idle";
	/** Filter toggles, in the order of the IncidentCollection.FILTER_ indexes. */
	private static final int[] FILTER_ICONS = {R.drawable.ic_roadworks, R.drawable.ic_incident, R.drawable.ic_car_park};
	/**
	 * Content descriptions for the same three toggles, in the same order as FILTER_ICONS.
	 */
	private static final String[] FILTER_NAMES = {"Roadworks", "Incidents", "Car parks"};

	/**
	 * Menu fragments that show incidents on the map and can find one by its marker.
	 */
	public interface ListsIncidents {
		/**
		 * Returns null when the marker is not one of this menu's incidents; openIncident then
		 * leaves the tap to the map, with no fallback to mapContent.
		 */
		Incident lookupIncident(String markerId);
	}

	private GoogleMap map;
	private View menuContainer;
	private View selectLocation;
	private View loading;
	private PathosMenu filterMenu;
	/**
	 * One view per layer; each view's tag is its layer index, which onClick uses to flip that
	 * layer.
	 */
	private final ImageView[] filterViews = new ImageView[3];
	/**
	 * All layers start shown; index i matches filterViews[i] and FILTER_ICONS[i].
	 */
	private boolean[] filters = {true, true, true};
	private MenuGestureListener gestureListener;
	/**
	 * What the top menu last put on the map, kept so marker taps and filter changes can reach it;
	 * null when the menu set no content.
	 */
	private Displayable mapContent;
	/**
	 * Becomes true at the first global layout, when view heights are known; menus learn of it
	 * through wasLaidOut.
	 */
	private boolean laidOut;
	private boolean menuShown = true;
	/**
	 * True while the location pin is shown; flipped by toggleSelectLocation and cleared by
	 * clearSelectLocation.
	 */
	private boolean selecting;
	/**
	 * Id of the tab button whose root menu is shown; setting it to 0 makes the next selectTab
	 * rebuild the root.
	 */
	private int currentTab;
	private boolean driveMode;
	/**
	 * Handed to DriveFragment each time it becomes the Move tab's root.
	 */
	private TransportMode driveTransportMode;
	/**
	 * Non-null only between onServiceConnected and a disconnect or the end of drive mode.
	 */
	private TripService tripService;
	/**
	 * The service arrives only later, in onServiceConnected, so the request to start the trip
	 * waits in this flag.
	 */
	private boolean startTripOnConnect;
	/**
	 * Whether bindService succeeded, so unbindService is only called on a live binding.
	 */
	private boolean bound;
	/** Set when the trip ends: the Move tab then leaves drive mode. */
	private boolean tripEnded;

	/**
	 * Receives TripService once bound, either after setDriveMode or when onCreate finds a trip
	 * already running.
	 */
	private final ServiceConnection tripConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			tripService = ((TripService.TripServiceBinder) binder).getService();
			// A connection outside drive mode means onCreate bound to a running trip, so the
			// screen switches into drive mode with the service's transport mode.
			if (!driveMode) {
				// A trip that went on without this screen: the intent that opened it may be the trip's.
				driveMode = true;
				driveTransportMode = tripService.getMode();
				handleIntent(getIntent());
			}
			// Cleared before starting so a later reconnect does not start the trip again; the trip
			// is started and then confirmed active.
			if (startTripOnConnect) {
				startTripOnConnect = false;
				tripService.startTrip();
				tripService.confirmActive();
			}
			// If layout finished before the service arrived, the top menu is told again now that
			// getTripService returns the service.
			Fragment top = getTopFragment();
			if (top instanceof MenuFragment && laidOut) {
				((MenuFragment) top).wasLaidOut();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Menus then see no service until a new connection arrives.
			tripService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (OnboardActivity.startIfNeeded(this)) {
			// Onboarding starts this activity again when it is done.
			finish();
			return;
		}
		setContentView(R.layout.main);

		// A restored fragment manager already holds the map fragment; a new one is committed and
		// executed at once so getMap below has an attached fragment.
		FragmentManager fm = getSupportFragmentManager();
		SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentByTag(TAG_MAP);
		if (mapFragment == null) {
			mapFragment = new SupportMapFragment();
			fm.beginTransaction().add(R.id.map, mapFragment, TAG_MAP).commit();
			fm.executePendingTransactions();
		}
		map = mapFragment.getMap();
		Config.configure(map);
		map.setTrafficEnabled(Config.ALLOW_TRAFFIC);
		// Starts framed on Config.PERTH with zero padding; later content moves the camera with
		// padding.
		map.moveCamera(CameraUpdateFactory.newLatLngBounds(Config.PERTH, 0));
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Returning true consumes the tap; false lets the map's default marker behaviour
				// run when no incident matched.
				return openIncident(marker.getId());
			}
		});

		menuContainer = findViewById(R.id.menu_container);
		selectLocation = findViewById(R.id.select_location);
		selectLocation.setOnClickListener(this);
		loading = findViewById(R.id.progress_loading);
		gestureListener = new MenuGestureListener(this);
		// A tap on a tab is settled by the gesture listener (showItem); a click listener would select it twice
		for (int id : new int[]{R.id.btn_incidents, R.id.btn_routes, R.id.btn_trips, R.id.btn_settings}) {
			findViewById(id).setOnTouchListener(gestureListener);
		}

		// Each toggle is added with this activity as its click handler, and its tag i links it to
		// filters[i].
		filterMenu = (PathosMenu) findViewById(R.id.filter_menu);
		for (int i = 0; i < filterViews.length; i++) {
			filterViews[i] = new ImageView(this);
			filterViews[i].setImageResource(FILTER_ICONS[i]);
			filterViews[i].setContentDescription(FILTER_NAMES[i]);
			filterViews[i].setTag(i);
			filterMenu.addView(filterViews[i], this);
		}

		// A restored activity takes back its tab, drive mode and filters; in drive mode it rebinds
		// with flags 0, without BIND_AUTO_CREATE, so it only connects to a service that still
		// exists.
		if (savedInstanceState != null) {
			currentTab = savedInstanceState.getInt(INT_TAB);
			driveMode = savedInstanceState.getBoolean(BOOL_DRIVE);
			filters = savedInstanceState.getBooleanArray(ARRAY_FILTERS);
			if (driveMode) {
				bindTripService(new Intent(this, TripService.class), 0);
			}
		} else {
			// A fresh start shows Incidents and, if a trip is already running, binds to it;
			// onServiceConnected then turns drive mode on.
			selectTab(R.id.btn_incidents);
			if (TripService.isRunning(this)) {
				bindTripService(new Intent(this, TripService.class), 0);
			}
		}
		// Applies the starting filters to the toggles' alpha and to any map content.
		showFilters();

		final View root = findViewById(android.R.id.content);
		// Runs once, on the first layout: the listener removes itself, then the map padding is set
		// from the panel's measured height and the top menu is told.
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				laidOut = true;
				adjustMap(menuContainer);
				Fragment top = getTopFragment();
				if (top instanceof MenuFragment) {
					((MenuFragment) top).wasLaidOut();
				}
			}
		});

		// Every creation asks for a sync; startBackgroundSync returns at once when one is running
		// or sync is off.
		MoveCellar.getInstance(this).startBackgroundSync();
		// a recreated activity keeps its menus: its intent was handled when it was first created
		if (savedInstanceState == null) {
			handleIntent(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps the newest intent, which onServiceConnected reads again through
		// getIntent.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		String action = intent == null ? null : intent.getAction();
		// An intent without an action, or one that arrives before onCreate has set the map, is
		// ignored.
		if (action == null || map == null) {
			return;
		}
		switch (action) {
			case ACTION_TAB:
				Uri data = intent.getData();
				// The scheme-specific part of the data names the fragment class whose tab to show:
				// RoutesFragment's name opens Routes, TripsFragment's or DriveFragment's opens
				// Move, and any other or missing name opens Incidents.
				String root = data == null ? null : data.getSchemeSpecificPart();
				if (RoutesFragment.class.getName().equals(root)) {
					selectTab(R.id.btn_routes);
				} else if (TripsFragment.class.getName().equals(root) || DriveFragment.class.getName().equals(root)) {
					selectTab(R.id.btn_trips);
				} else {
					selectTab(R.id.btn_incidents);
				}
				break;
			case ACTION_IDLE:
				// Shown only in drive mode, and only when no idle dialog is already on screen.
				if (driveMode && getSupportFragmentManager().findFragmentByTag(TAG_IDLE) == null) {
					new MoveIdleFragment().show(getSupportFragmentManager(), TAG_IDLE);
				}
				break;
			case ACTION_END_TRIP:
				// Does nothing without the bound service. The Move tab is selected before
				// tripEnded is set, so selectTab keeps DriveFragment as the root while recording
				// stops.
				if (tripService != null) {
					selectTab(R.id.btn_trips);
					tripEnded = true;
					tripService.stopRecording();
				}
				break;
			case ACTION_DISCARD:
				// Leaves drive mode, which stops TripService and makes TripsFragment the Move
				// root.
				setDriveMode(false, null);
				break;
			case PushReceiver.ACTION_INCIDENTS:
				String[] notifications = intent.getStringArrayExtra(PushReceiver.EXTRA_NOTIFICATIONS);
				String incident = intent.getStringExtra(PushReceiver.EXTRA_INCIDENT);
				selectTab(R.id.btn_incidents);
				// A list of notifications wins over a single incident; either is pushed above the
				// Incidents root, and with neither only the tab is shown.
				if (notifications != null) {
					pushFragment(getTopFragment(), NotificationIncidentFragment.createInstance(notifications),
							NotificationIncidentFragment.class.getSimpleName());
				} else if (incident != null) {
					pushFragment(getTopFragment(), ViewIncidentFragment.createInstance(incident),
							ViewIncidentFragment.class.getSimpleName());
				}
				break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(INT_TAB, currentTab);
		outState.putBoolean(BOOL_DRIVE, driveMode);
		outState.putBooleanArray(ARRAY_FILTERS, filters);
	}

	@Override
	protected void onDestroy() {
		// Unbinds only a live binding; a started TripService keeps running after this screen is
		// destroyed.
		if (bound) {
			unbindService(tripConnection);
		}
		super.onDestroy();
	}

	private void bindTripService(Intent service, int flags) {
		// bindService returns false when the service cannot be bound, which leaves bound false.
		bound = bindService(service, tripConnection, flags);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only TTSHelper's request code is forwarded, to the TTSHelper that MoveCellar.getInstance
		// returns.
		if (requestCode == TTSHelper.REQUEST_CODE) {
			MoveCellar.getInstance(this, TTSHelper.class).onActivityResult(this, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		// Back pops a pushed menu first; only at a tab's root does the activity handle back
		// itself.
		if (!popFragment(null)) {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.select_location:
				toggleSelectLocation();
				break;
			case R.id.btn_replay_showcase:
				startActivity(new Intent(this, OnboardActivity.class));
				break;
			case R.id.btn_test_tts:
				MoveCellar.getInstance(this, TTSHelper.class).queueSay(this, R.string.tts_prompt_title);
				break;
			default:
				// Any other clicked view with an Integer tag is a layer toggle: tag 2, for
				// example, turns filters[2] from true to false and dims the car park icon to 0.4
				// alpha.
				if (v.getTag() instanceof Integer) {
					int layer = (Integer) v.getTag();
					filters[layer] = !filters[layer];
					showFilters();
				}
				break;
		}
	}

	/**
	 * Shows a tab's root menu. Selecting the tab that is shown only returns it to its root.
	 */
	private void selectTab(int tabId) {
		FragmentManager fm = getSupportFragmentManager();
		// Settings shows on its own and leaves the current tab, panel and location pick as they
		// are.
		if (tabId == R.id.btn_settings) {
			SettingsFragment.show(fm);
			MoveCellar.getInstance(this, Analytics.class).recordScreen(Analytics.SelectSettings);
			return;
		}
		if (tabId == R.id.btn_trips && driveMode && tripEnded) {
			// The trip's results were saved or discarded.
			setDriveMode(false, null);
			return;
		}
		// Any other tab ends a location pick and raises the panel, even when it then returns early
		// below.
		clearSelectLocation();
		showMenu(false);
		// The same tab at its root with a menu present needs no rebuild; callers set currentTab to
		// 0 to force one.
		if (tabId == currentTab && fm.getBackStackEntryCount() == 0 && getTopFragment() != null) {
			return;
		}
		// The old tab's pushed menus are dropped before the new root replaces the top one.
		MenuFragment.clearBackStack(fm);
		currentTab = tabId;
		MenuFragment root;
		if (tabId == R.id.btn_routes) {
			root = new RoutesFragment();
		} else if (tabId == R.id.btn_trips) {
			// The Move tab's root depends on drive mode.
			root = driveMode ? new DriveFragment() : new TripsFragment();
		} else {
			root = new IncidentsFragment();
		}
		// The layer filter is visible only on Incidents; INVISIBLE keeps its space in the layout.
		filterMenu.setVisibility(tabId == R.id.btn_incidents ? View.VISIBLE : View.INVISIBLE);
		fm.beginTransaction().replace(R.id.menu_container, root).commit();
		// Executed at once so a new DriveFragment is attached before it gets its transport mode.
		fm.executePendingTransactions();
		if (root instanceof DriveFragment) {
			((DriveFragment) root).setTransportMode(driveTransportMode);
		}
		MoveCellar.getInstance(this, Analytics.class).recordScreen(root);
	}

	private Fragment getTopFragment() {
		// The panel's current fragment, root or pushed, is what this class calls the top menu.
		return getSupportFragmentManager().findFragmentById(R.id.menu_container);
	}

	private boolean openIncident(String markerId) {
		Fragment top = getTopFragment();
		Incident incident = null;
		// A menu that lists incidents answers first; otherwise the map content is asked if it is
		// an IncidentCollection. A null result leaves the tap to the map.
		if (top instanceof ListsIncidents) {
			incident = ((ListsIncidents) top).lookupIncident(markerId);
		} else if (mapContent instanceof IncidentCollection) {
			incident = ((IncidentCollection) mapContent).lookupMarker(markerId);
		}
		if (incident == null) {
			return false;
		}
		pushFragment(top, ViewIncidentFragment.createInstance(incident), ViewIncidentFragment.class.getSimpleName());
		return true;
	}

	private void showFilters() {
		for (int i = 0; i < filterViews.length; i++) {
			// Hidden layers stay on the filter menu but are dimmed to 0.4 alpha.
			filterViews[i].setAlpha(filters[i] ? 1f : 0.4f);
		}
		// Only IncidentCollection content takes the filter; other content ignores it.
		if (mapContent instanceof IncidentCollection) {
			((IncidentCollection) mapContent).applyFilter(filters);
		}
	}

	@Override
	public boolean pushFragment(Fragment source, Fragment next, String tag) {
		FragmentManager fm = getSupportFragmentManager();
		// Dialog menus show over the panel and stay out of its back stack; other menus replace the
		// top one and join the back stack under their tag, so back returns to the menu below.
		if (next instanceof DialogFragment) {
			((DialogFragment) next).show(fm, tag);
		} else {
			clearSelectLocation();
			fm.beginTransaction().replace(R.id.menu_container, next, tag).addToBackStack(tag).commit();
			showMenu(false);
		}
		MoveCellar.getInstance(this, Analytics.class).recordScreen(next);
		return true;
	}

	@Override
	public boolean pushFragment(Fragment source, Class<? extends Fragment> next) {
		try {
			// Builds the menu through its no-argument constructor, tagged with the class's simple
			// name; a class that cannot be built this way throws IllegalArgumentException naming
			// it.
			return pushFragment(source, next.newInstance(), next.getSimpleName());
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IllegalArgumentException(next.getName(), e);
		}
	}

	/**
	 * @param source ignored: the top menu is popped
	 * @return false when a root menu is shown
	 */
	@Override
	public boolean popFragment(Fragment source) {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() == 0) {
			return false;
		}
		clearSelectLocation();
		// popBackStack is asynchronous, so the top fragment changes only after this returns.
		fm.popBackStack();
		return true;
	}

	@Override
	public PathosMenu getFilterMenu() {
		return filterMenu;
	}

	@Override
	public MenuGestureListener getGestureListener() {
		return gestureListener;
	}

	@Override
	public GoogleMap getMap() {
		return map;
	}

	@Override
	public TripService getTripService() {
		return tripService;
	}

	public boolean isDriveMode() {
		return driveMode;
	}

	/**
	 * Starting drive mode starts and binds {@link TripService}, which records the trip, and shows
	 * {@link DriveFragment} as the Move tab's root. Ending it stops the service.
	 */
	@Override
	public void setDriveMode(boolean enable, TransportMode mode) {
		if (enable) {
			driveMode = true;
			tripEnded = false;
			// A null mode defaults to Driving; the mode travels to the service as its ordinal in
			// the start intent.
			driveTransportMode = mode == null ? TransportMode.Driving : mode;
			Intent service = new Intent(this, TripService.class);
			service.putExtra(TripService.EXTRA_INT_MODE, driveTransportMode.ordinal());
			// The service is started before it is bound so it keeps running after an unbind; the
			// trip itself starts in onServiceConnected.
			startService(service);
			startTripOnConnect = true;
			bindTripService(service, Context.BIND_AUTO_CREATE);
		} else if (driveMode) {
			driveMode = false;
			// The Move tab's root changes first, so the end of the trip shows no results.
			currentTab = 0;
			selectTab(R.id.btn_trips);
			// tripService is cleared here at once, since a deliberate unbind does not call
			// onServiceDisconnected.
			if (bound) {
				unbindService(tripConnection);
				bound = false;
			}
			tripService = null;
			stopService(new Intent(this, TripService.class));
			return;
		}
		// Setting currentTab to 0 makes selectTab rebuild the Move root, now DriveFragment or
		// TripsFragment as driveMode says.
		currentTab = 0;
		selectTab(R.id.btn_trips);
	}

	@Override
	public boolean isLaidOut() {
		return laidOut;
	}

	/**
	 * Shows the content of the top menu on the map; content from other menus is ignored. The
	 * layer filter applies only on the Incidents tab, where it is shown.
	 */
	@Override
	public void setMapContent(MenuFragment trigger, Displayable content, boolean fit) {
		if (trigger != getTopFragment() || map == null) {
			return;
		}
		// Clearing removes all earlier markers and shapes, so content never piles up; null content
		// leaves the map empty.
		map.clear();
		mapContent = content;
		if (content != null) {
			content.addToMap(this, map);
			if (content instanceof IncidentCollection && currentTab == R.id.btn_incidents) {
				((IncidentCollection) content).applyFilter(filters);
			}
			// The camera moves only when fit is asked and the content has bounds; the bounds are
			// adjusted for the panel and padded by map_padding.
			LatLngBounds bounds = fit ? content.getBounds() : null;
			if (bounds != null) {
				map.animateCamera(CameraUpdateFactory.newLatLngBounds(Displayable.Util.adjustForMenu(this, bounds),
						(int) getResources().getDimension(R.dimen.map_padding)));
			}
		}
	}

	@Override
	public void setLoading(boolean loading) {
		// restored menus are created in super.onCreate, before the views are found
		if (this.loading != null) {
			this.loading.setVisibility(loading ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void goToUserLocation() {
		// With no known location the camera stays put; otherwise adjustForMenu moves the target
		// into the part of the map the panel leaves visible.
		Location location = MoveCellar.getInstance(this).getUserLocation();
		if (location != null) {
			LatLng target = new LatLng(location.getLatitude(), location.getLongitude());
			map.animateCamera(CameraUpdateFactory.newLatLng(
					Displayable.Util.adjustForMenu(this, map.getProjection().getVisibleRegion(), target, false)));
		}
	}

	/**
	 * Starts or stops picking a location on the map, with a pin at the map's centre. Stopping
	 * hands the location to the top menu's {@link MenuFragment#onMapLocationSelected(LatLng)}.
	 *
	 * @return null when picking starts, the picked location when it stops
	 */
	@Override
	public LatLng toggleSelectLocation() {
		selecting = !selecting;
		selectLocation.setVisibility(selecting ? View.VISIBLE : View.GONE);
		// Starting a pick hides the panel so the map can be panned under the pin.
		if (selecting) {
			hideMenu();
			return null;
		}
		// The pick is the camera's centre at the moment picking stops.
		LatLng target = map.getCameraPosition().target;
		showMenu(false);
		Fragment top = getTopFragment();
		if (top instanceof MenuFragment) {
			((MenuFragment) top).onMapLocationSelected(target);
		}
		return target;
	}

	@Override
	public void clearSelectLocation() {
		selecting = false;
		// selectLocation is null until onCreate finds it, so this can run before the views exist.
		if (selectLocation != null) {
			selectLocation.setVisibility(View.GONE);
		}
	}

	@Override
	public void resetIncidentFilter() {
		// Every layer shown again.
		restoreIncidentFilter(new boolean[]{true, true, true});
	}

	@Override
	public boolean[] getCurrentFilters() {
		// A copy, so callers cannot change the live filter through it.
		return filters.clone();
	}

	@Override
	public void restoreIncidentFilter(boolean[] filters) {
		// Cloned so the caller's array stays apart from the live filter; it needs at least three
		// entries, since showFilters reads indexes 0 to 2.
		this.filters = filters.clone();
		showFilters();
	}

	/**
	 * A tab's id selects the tab when activated; a menu item's id scrolls the top menu to it, and
	 * activating it clicks it.
	 */
	@Override
	public void showItem(int id, boolean activate) {
		switch (id) {
			case R.id.btn_incidents:
			case R.id.btn_routes:
			case R.id.btn_trips:
			case R.id.btn_settings:
				if (activate) {
					selectTab(id);
				}
				return;
		}
		// Only a menu with a view can scroll. The item is found by id in the menu, then the list
		// is searched by identity; if the list lacks it, nothing scrolls but the panel still rises
		// and activation still runs.
		Fragment top = getTopFragment();
		if (top instanceof MenuFragment && top.getView() != null) {
			MenuFragment fragment = (MenuFragment) top;
			Menu menu = fragment.getMenu();
			MenuItem item = Menu.Util.find(menu, id);
			if (item != null) {
				ListView list = fragment.getListView();
				for (int i = 0; i < list.getCount(); i++) {
					if (list.getItemAtPosition(i) == item) {
						list.setSelection(i);
						break;
					}
				}
				showMenu(false);
				if (activate) {
					fragment.onMenuItemSelected(this, list, menu, item);
				}
			}
		}
	}

	public boolean isMenuShown() {
		return menuShown;
	}

	/**
	 * @param immediate true to move the panel up at once, false to animate it
	 */
	public void showMenu(boolean immediate) {
		// menuShown is set before the move, so it already reads true while the panel slides.
		menuShown = true;
		moveMenu(0, immediate);
	}

	public void hideMenu() {
		menuShown = false;
		// Slides the panel down by its own height, animated unless Config.DYNAMIC_MENU is off.
		moveMenu(getHiddenTranslation(), false);
	}

	private void moveMenu(float translation, boolean immediate) {
		// Calls before onCreate has found the panel do nothing.
		if (menuContainer == null) {
			return;
		}
		// Without animation the map padding follows at once; when animated it follows only at the
		// animation's end, keeping its old value during the slide.
		if (immediate || !Config.DYNAMIC_MENU) {
			menuContainer.setTranslationY(translation);
			adjustMap(menuContainer);
		} else {
			menuContainer.animate().translationY(translation).setDuration(Config.ANIMATE_MILLIS).withEndAction(new Runnable() {
				@Override
				public void run() {
					adjustMap(menuContainer);
				}
			});
		}
	}

	/**
	 * How far down the panel moves to hide: its whole height, leaving the tabs.
	 */
	public float getHiddenTranslation() {
		// Zero before the first layout, so hiding then moves nothing.
		return menuContainer.getHeight();
	}

	/**
	 * Keeps the map's controls and centre in the part of the map that the panel leaves visible.
	 */
	public void adjustMap(View container) {
		if (map != null) {
			// The bottom padding is the part of the panel still on screen, height minus downward
			// translation, floored at 0: a 600 px panel moved down 450 px leaves 150 px of
			// padding, and a fully hidden one leaves 0.
			map.setPadding(0, 0, 0, Math.max(0, (int) (container.getHeight() - container.getTranslationY())));
		}
	}

	@Override
	public void onDismiss(DialogFragment dialogFragment, Object selected) {
		// Dialog results go to the top menu when it takes them; otherwise they are dropped.
		Fragment top = getTopFragment();
		if (top instanceof DialogHelper.DialogFragmentCallbacks) {
			((DialogHelper.DialogFragmentCallbacks) top).onDismiss(dialogFragment, selected);
		}
	}

	@Override
	public void onCancel(DialogFragment dialogFragment) {
		// Cancellations follow the same routing as dismissals.
		Fragment top = getTopFragment();
		if (top instanceof DialogHelper.DialogFragmentCallbacks) {
			((DialogHelper.DialogFragmentCallbacks) top).onCancel(dialogFragment);
		}
	}
}
