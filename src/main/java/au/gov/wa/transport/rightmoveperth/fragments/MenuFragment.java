package au.gov.wa.transport.rightmoveperth.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import au.com.bravarel.PathosMenu;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.data.TripService;
import au.gov.wa.transport.rightmoveperth.menu.MenuAdapter;
import au.gov.wa.transport.rightmoveperth.menu.items.ClickableMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.menu.menus.BackMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.model.TransportMode;
import au.gov.wa.transport.rightmoveperth.model.map.Displayable;
import au.gov.wa.transport.rightmoveperth.util.Config;
import au.gov.wa.transport.rightmoveperth.util.MenuGestureListener;
import au.gov.wa.transport.rightmoveperth.util.Observable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * A provider of menus and appropriate panes.
 */
public abstract class MenuFragment extends ListFragment implements AdapterView.OnItemClickListener, Observable.ModifiedListener, MenuAdapter.Callbacks {
	private static final String W_PARCEL_MENU = "menu_state";
	private static final String W_PARCEL_MAP_CONTENT = "map_content";

	public static interface Callbacks {

		/**
		 * Push a new fragment
		 * @param source The fragment that called (i.e. the current top fragment)
		 * @param next The replacement fragment
		 * @param tag An optional tag
		 */
		public boolean pushFragment(Fragment source, Fragment next, String tag);

		/**
		 * Push a new fragment
		 * @param source The fragment that called (i.e. the current top fragment)
		 * @param next The replacement fragment class
		 */
		public boolean pushFragment(Fragment source, Class<? extends Fragment> next);

		/**
		 * Pop a fragment
		 * @param source The fragment that called (i.e. the current top fragment)
		 */
		public boolean popFragment(Fragment source);

		public PathosMenu getFilterMenu();
		public MenuGestureListener getGestureListener();

		public GoogleMap getMap();
		public TripService getTripService();

		/**
		 * Sets the drive mode.
		 * @param enable True to enable drive mode, false to disable it
		 * @param mode  Optionally select a mode.
		 */
		public void setDriveMode(boolean enable, TransportMode mode);
		public boolean isLaidOut();
		public void setMapContent(MenuFragment trigger, Displayable content, boolean fit);
		public void setLoading(boolean loading);

		/**
		 * Scrolls the map to show the user's selected location.
		 */
		public void goToUserLocation();

		/**
		 * Starts or stops the map location selection mode, if the map is visible.
		 *
		 * @return null if the selection mode has been activated, the current map location if it
		 * has been deactivated.
		 */
		public LatLng toggleSelectLocation();

		/**
		 * Clears the select location marker and hides the journey planner, if it is displayed
		 */
		public void clearSelectLocation();

		/**
		 * Resets the menu's incident filter
		 */
		public void resetIncidentFilter();
		public boolean[] getCurrentFilters();
		public void restoreIncidentFilter(boolean[] filters);

		/**
		 * Scrolls to the item with the given ID in the current menu, and optionally opens it.
		 * @param id The {@link au.gov.wa.transport.rightmoveperth.menu.items.MenuItem} ID.
		 * @param activate True to activate the item (emulating a click).
		 */
		public void showItem(int id, boolean activate);
	}

	/**
	 * Used when there is no activity or it does not implement Callbacks. Every method does nothing
	 * and returns false or null, so getGestureListener and getMap can give null.
	 */
	private static Callbacks dummyCallbacks = new Callbacks() {
		@Override
		public boolean pushFragment(Fragment source, Fragment next, String tag) {
			return false;
		}

		@Override
		public boolean pushFragment(Fragment source, Class<? extends Fragment> next) {
			return false;
		}

		@Override
		public boolean popFragment(Fragment source) {
			return false;
		}

		@Override
		public PathosMenu getFilterMenu() {
			return null;
		}

		@Override
		public MenuGestureListener getGestureListener() {
			return null;
		}

		@Override
		public GoogleMap getMap() {
			return null;
		}

		@Override
		public TripService getTripService() {
			return null;
		}

		@Override
		public void setDriveMode(boolean enable, TransportMode mode) {
		}

		@Override
		public void showItem(int id, boolean activate) {
		}

		@Override
		public void setLoading(boolean loading) {
		}
		@Override
		public boolean isLaidOut() {
			return false;
		}
		@Override
		public void setMapContent(MenuFragment trigger, Displayable content, boolean fit) {
		}
		@Override
		public void goToUserLocation() {
		}
		@Override
		public LatLng toggleSelectLocation() {
			return null;
		}
		@Override
		public void clearSelectLocation() {
		}
		@Override
		public void resetIncidentFilter() {
		}
		@Override
		public boolean[] getCurrentFilters() {
			return null;
		}			@Override
		public void restoreIncidentFilter(boolean[] filters) {
		}
	};

	protected static final Displayable PLACEHOLDER = new NeedsLoad();
	private static boolean animate = true;//whether transitions and map updates should currently happen, guarded by the MenuFragment.class monitor
	private Menu menu;
	private Displayable mapContent;

	private final boolean showDividers;

	public MenuFragment(){
		this(true);
	}

	protected MenuFragment(boolean showDividers){
		this.showDividers = showDividers;
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		if(state != null) {
			// Lets the Bundle unparcel the app's own wrapper classes, which the default class
			// loader may not find.
			state.setClassLoader(getClass().getClassLoader());
			Menu.Wrapper menuWrapper = state.getParcelable(W_PARCEL_MENU);
			this.menu = Menu.Wrapper.unwrap(menuWrapper);
			Displayable.Wrapper mapContentWrapper = state.getParcelable(W_PARCEL_MAP_CONTENT);
			this.mapContent = Displayable.Wrapper.unwrapDisplayable(mapContentWrapper);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(menu != null)
			outState.putParcelable(W_PARCEL_MENU, new Menu.Wrapper(menu));
		if(mapContent != null)
			outState.putParcelable(W_PARCEL_MAP_CONTENT, new Displayable.Wrapper(mapContent));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Context context = view.getContext();

		synchronized(this) {
			// On restore, or when a back-stack entry returns and gets a new view, the existing
			// menu is reused. The instanceof check stops a BackMenu from being wrapped a second
			// time.
			if(menu == null){
				menu = createMenu(context);
			}

			//wrap it in a back menu if it's a submenu
			if(!isRootMenu() && !(menu instanceof BackMenu)) {
				menu = new BackMenu(menu);
			}
		}

		MenuAdapter adp = new MenuAdapter(this, menu, showDividers);
		setListAdapter(adp);

		ListView listView = getListView();
		listView.setOnItemClickListener(this);
		listView.setFastScrollEnabled(shouldFastScroll());

		// Each listener added here is removed in onDestroyView, so the menu does not keep a
		// destroyed view alive.
		if(menu instanceof Observable)
			((Observable) menu).addModifiedListener(this);

		//if it can be hidden, touch events go to the gesture listener
		if(canHide())
			listView.setOnTouchListener(getCallbacks().getGestureListener());
	}

	/**
	 * Counts the unwrapped menu, so a back row is not included. For example, 26 items turns fast
	 * scroll on.
	 */
	protected boolean shouldFastScroll() {
		return getMenu().size() > Config.FAST_SCROLL;
	}

	public boolean isRootMenu() {
		return false;
	}
	public boolean canHide(){
		return true;
	}

	@Override
	public void onDestroyView() {
		if(menu instanceof Observable) {
			((Observable) menu).removeModifiedListener(getListAdapter());
			((Observable) menu).removeModifiedListener(this);
		}
		super.onDestroyView();
	}

	/**
	 * Returns null if no adapter is set or the adapter is not a MenuAdapter.
	 */
	@Override
	public MenuAdapter getListAdapter() {
		ListAdapter adp = super.getListAdapter();
		if(adp instanceof MenuAdapter)
			adp = (MenuAdapter) adp;
		else
			adp = null;

		return (MenuAdapter) adp;
	}

	/**
	 * Removes the BackMenu wrapper, so callers see the menu from createMenu without the back item.
	 * Throws if called before onViewCreated sets the adapter.
	 */
	public Menu getMenu() {
		Menu menu = getListAdapter().getMenu();
		if(menu instanceof BackMenu)
			menu = ((BackMenu) menu).wrapped;
		return menu;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
		Object item = adapterView.getItemAtPosition(index);
		if(item instanceof MenuItem) {
			// Passes the field, which for a submenu is the BackMenu wrapper. onClick passes the
			// unwrapped menu instead.
			onMenuItemSelected(adapterView.getContext(), view, this.menu, ((MenuItem) item));
		}
	}

	public void onMenuItemSelected(Context context, View clickTarget, Menu menu, MenuItem item){
		// The item's own click handler runs first. Back navigation only happens if that handler
		// returns false.
		boolean handled = false;
		if(item instanceof ClickableMenuItem)
			handled = ((ClickableMenuItem) item).onClick(context, this, menu, clickTarget);

		if(!handled){
			switch (item.getId()){
				case R.id.menu_back:
					getCallbacks().resetIncidentFilter();
					getCallbacks().popFragment(MenuFragment.this);
					break;
			}
		}
	}

	public final Callbacks getCallbacks(){
		Activity activity = super.getActivity();
		return activity instanceof Callbacks ? (Callbacks) activity : dummyCallbacks;
	}

	/**
	 * Reports a change only when the adapter updated and a view exists. Fast scroll is checked
	 * again because the size may have crossed the limit.
	 */
	@Override
	public boolean onModified(Observable observable) {
		boolean update = getListAdapter().onModified(observable);
		if(update && getView() != null) {
			getListView().setFastScrollEnabled(shouldFastScroll());
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		// The tag may hold a WeakReference. If it has been cleared, get() gives null and the click
		// is ignored.
		Object data = v.getTag(R.id.key_menu_item);
		if(data instanceof WeakReference){
			data = ((WeakReference) data).get();
		}
		if(data instanceof MenuItem){
			onMenuItemSelected(v.getContext(), v, getMenu(), (MenuItem) data);
		}
	}

	@Override
	public void onItemViewCreated(MenuItem item, View view) {
	}

	/**
	 * Popping without animation: while animate is false, onCreateAnimation returns zero-length
	 * animations, and setMapContent and wasLaidOut pass nothing to the callbacks. The list of
	 * fragments is copied because dismissing a dialog changes the manager's fragment list during
	 * the loop.
	 */
	public static void clearBackStack(FragmentManager fm) {
		//dismiss all dialogs and pop the whole back stack without animating
		synchronized(MenuFragment.class){
			animate = false;
		}

		for(Fragment fragment : new ArrayList<Fragment>(fm.getFragments())){
			if(fragment instanceof DialogFragment)
				((DialogFragment) fragment).dismiss();
		}
		fm.popBackStack(null, fm.POP_BACK_STACK_INCLUSIVE);
		// Runs the pop now, while animate is still false. Otherwise the pop would run later, after
		// animate is set back to true, with normal transitions.
		fm.executePendingTransactions();
		synchronized(MenuFragment.class){
			animate = true;
		}
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		synchronized(MenuFragment.class) {
			if(animate)
				return super.onCreateAnimation(transit, enter, nextAnim);

			// An empty animation lasting zero milliseconds replaces the default transition.
			Animation a = new Animation() {
			};
			a.setDuration(0);
			return a;
		}
	}

	@Override
	public final void onResume() {
		super.onResume();

		if(getCallbacks().isLaidOut())
			wasLaidOut();

		registerReceivers();
	}

	protected void registerReceivers() {

	}

	public void wasLaidOut() {
		if(mapContent != null && animate)
			getCallbacks().setMapContent(MenuFragment.this, mapContent, false);
	}

	public Displayable getMapContent() {
		return mapContent;
	}

	/**
	 * Stores the map content and, while animating, passes it on to the callbacks.
	 */
	public void setMapContent(Displayable mapContent) {
		setMapContent(mapContent, false);
	}
	/**
	 * The content is stored even while not animating, and wasLaidOut can show it later. setLoading
	 * is true only for the NeedsLoad placeholder.
	 */
	public void setMapContent(Displayable mapContent, boolean fit) {
		this.mapContent = mapContent;
		if(animate) {
			getCallbacks().setMapContent(this, this.mapContent, fit);
			getCallbacks().setLoading(isLoading());
		}
	}
	public boolean isLoading(){
		return mapContent instanceof NeedsLoad;
	}

	/**
	 * Returns the activity's loader manager, so loaders are shared at activity level. Null when
	 * detached.
	 */
	@Override
	public LoaderManager getLoaderManager() {
		FragmentActivity activity = this.getActivity();
		return activity != null ? activity.getSupportLoaderManager() : null;
	}

	public void onMapLocationSelected(LatLng latlng) {

	}

	protected abstract Menu createMenu(Context context);
	/**
	 * Shared marker meaning the map content is still loading; isLoading only checks the type.
	 * Nothing is written to the parcel, and CREATOR returns PLACEHOLDER, so a restored value is
	 * the same single instance.
	 */
	public static final class NeedsLoad implements Displayable {
		public static final Parcelable.Creator<NeedsLoad> CREATOR = new Parcelable.Creator<NeedsLoad>() {
			public NeedsLoad createFromParcel(Parcel in) {
				return (NeedsLoad)PLACEHOLDER;
			}

			public NeedsLoad[] newArray(int size) {
				return new NeedsLoad[size];
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {}
		@Override
		public void setVisible(boolean visible) {}
		@Override
		public LatLngBounds getBounds() {
			return null;
		}
		@Override
		public void addToMap(Context context, GoogleMap map) {}
	}
}
