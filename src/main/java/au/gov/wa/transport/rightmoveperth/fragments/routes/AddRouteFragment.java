/*
 * Collects a start point, an end point and transport modes, then opens a DirectionsListFragment
 * for them. A point can come from a dialog in onDismiss, or from the map. The row's map button
 * records that row's id in expectingLocation and blinks the button. onMapLocationSelected then
 * fills that row and starts a reverse geocode that replaces its text. expectingLocation (0 means
 * no row is waiting) survives recreation through the saved state and is reapplied after layout and
 * whenever a row view is built. refreshRoutes and refreshButton enable search only when both
 * points and at least one mode are set.
 */
package au.gov.wa.transport.rightmoveperth.fragments.routes;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.widget.Toast;

import au.com.bravarel.cellar.util.BasicLoader;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.fragments.LocationDialogFragment;
import au.gov.wa.transport.rightmoveperth.fragments.MenuFragment;
import au.gov.wa.transport.rightmoveperth.loaders.ReverseGeocodeLoader;
import au.gov.wa.transport.rightmoveperth.menu.items.LocationMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.RouteTypeMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.ViewMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.menus.ListMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.model.Routable;
import au.gov.wa.transport.rightmoveperth.model.RouteLocation;
import au.gov.wa.transport.rightmoveperth.model.TransportMode;
import au.gov.wa.transport.rightmoveperth.util.DialogHelper;
import au.gov.wa.transport.rightmoveperth.util.SimpleAnimatorListener;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

/**
 * Menu fragment for adding a route. Lets user provide start and end points and display
 * a list of possible routes between the two points.
 */
public final class AddRouteFragment extends MenuFragment
        implements DialogHelper.DialogFragmentCallbacks {

    /**
     * INT_START and INT_END hold string resource ids for the rows' starting text, not locations.
     */
    private static final String INT_START = "start";
    private static final String INT_END = "end";

    private static final String INT_EXPECTING_LOCATION = "expecting_location";

    /**
     * Either 0 or the menu id of the location row that is waiting for a tap on the map.
     */
    private int expectingLocation = 0;
    /**
     * Holds the running blink animator or null; it is cast to Animator only after the API level
     * check.
     */
    private Object animator;

    public AddRouteFragment() {
        super(false);
    }

    /**
     * start and end are string resource ids that createMenu resolves through getString.
     */
    public static AddRouteFragment createInstance(int start, int end) {
        Bundle args = new Bundle();
        args.putInt(INT_START, start);
        args.putInt(INT_END, end);

        AddRouteFragment newFragment = new AddRouteFragment();
        newFragment.setArguments(args);
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restored before super.onCreate runs; it stays 0 when nothing was saved.
        if (savedInstanceState != null) {
            expectingLocation = savedInstanceState.getInt(INT_EXPECTING_LOCATION, 0);
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Record the selected expectingLocation
        if (outState != null && expectingLocation != 0) {
            // Only a non-zero value is written, because 0 is the default when restoring.
            outState.putInt(INT_EXPECTING_LOCATION, expectingLocation);
        }
    }

    @Override
    public void wasLaidOut() {
        super.wasLaidOut();
        // Run again once the list is laid out, so a restored waiting row can find its view and
        // start blinking.
        setExpectingLocation(expectingLocation);
    }

    @Override
    protected Menu createMenu(Context context) {
        Menu menu = new ListMenu(new MenuItem[] {
            new LocationMenuItem(R.id.menu_route_start, R.string.menu_route_start,
                    R.string.menu_route_start_prompt),
            new LocationMenuItem(R.id.menu_route_end, R.string.menu_route_end,
                    R.string.menu_route_end_prompt),
            new RouteTypeMenuItem(R.id.menu_route_type),
            new ViewMenuItem(R.id.menu_search,
                    R.layout.list_item_search, R.id.btn_search)
        });

        // Load text if provided
        Bundle args = getArguments();
        // Only the rows' text is set here; their locations stay null, so search stays disabled
        // until points are chosen.
        if (args != null) {
            Menu.Util.find(menu, R.id.menu_route_start, LocationMenuItem.class)
                    .setText(context.getString(args.getInt(INT_START)));
            Menu.Util.find(menu, R.id.menu_route_end, LocationMenuItem.class)
                    .setText(context.getString(args.getInt(INT_END)));
        }

        return menu;
    }

    @Override
    public void onDismiss(DialogFragment dialog, Object result) {
        // getSrcId names the row that opened the dialog.
        if (dialog instanceof LocationDialogFragment) {
            LocationMenuItem item = Menu.Util.find(getMenu(),
                    ((LocationDialogFragment)dialog).getSrcId(), LocationMenuItem.class);
            if (item != null) {
                // A result that is not Routable leaves the row unchanged, but the list and button
                // are still refreshed.
                if (result instanceof Routable) {
                    item.setLocation(((Routable)result).getRouteLocation());
                    item.setText(((Routable)result).getDisplayName(getActivity()));
                }

                // Redraws the rows, then refreshRoutes works out the search button state again.
                getListAdapter().notifyDataSetChanged();
                refreshRoutes();
            }
        }
    }

    @Override
    public void onCancel(DialogFragment dialog) {
        // Do nothing;
    }

    @Override
    public void onMenuItemSelected(Context context, View clickedView, Menu menu, MenuItem item) {
        if (item.getId() == R.id.menu_search) {
            RouteLocation start = null;
            RouteLocation end = null;
            Collection<TransportMode> modes = null;

            // Reads the current start, end and modes from the rows by id.
            for (MenuItem i : menu) {
                switch (i.getId()) {
                    case R.id.menu_route_start:
                        start = ((LocationMenuItem)i).getLocation();
                        break;
                    case R.id.menu_route_end:
                        end = ((LocationMenuItem)i).getLocation();
                        break;
                    case R.id.menu_route_type:
                        modes = ((RouteTypeMenuItem)i).getModes();
                        break;
                }
            }

            // Needs both points and a non-empty set of modes; otherwise only a toast is shown.
            if (start != null && end != null && modes != null && modes.size() > 0) {
                getCallbacks().pushFragment(this,
                        DirectionsListFragment.createInstance(start, end, modes),
                        DirectionsListFragment.class.getSimpleName());
            } else {
                Toast.makeText(context, R.string.error_incomplete, Toast.LENGTH_SHORT).show();
            }
        } else if (clickedView.getId() == R.id.btn_select_map) {
            // A null from toggleSelectLocation makes this row the waiting one. A non-null result
            // while a different row was waiting toggles a second time and moves the wait to this
            // row. Otherwise expectingLocation is left as it was.
            int previous = this.expectingLocation;
            LatLng location = getCallbacks().toggleSelectLocation();
            if (location == null) {
                setExpectingLocation(item.getId());
            } else if (previous != 0 && previous != item.getId()) {
                getCallbacks().toggleSelectLocation();
                setExpectingLocation(item.getId());
            }
        } else {
            // Tapping a location row itself, not its map button, cancels any map selection in
            // progress.
            if (item instanceof LocationMenuItem) {
                getCallbacks().clearSelectLocation();
                setExpectingLocation(0);
            }

            super.onMenuItemSelected(context, clickedView, menu, item);

            // Checked after the superclass call, so it sees any change that call made to the
            // modes.
            if (item instanceof RouteTypeMenuItem) {
                refreshRoutes();
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public synchronized void onDestroyView() {
        // Handle animator cancellation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Cancelling fires the listener that restores full opacity before the view goes away.
            if (animator instanceof Animator) {
                ((Animator)animator).cancel();
                animator = null;
            }
        }
        super.onDestroyView();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private synchronized void setExpectingLocation(int menuId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (animator instanceof Animator) {
                ((Animator)animator).cancel();
                animator = null;
            }

            if (menuId != 0) {
                // If the row has no view right now there is no blink, but the id is still recorded
                // below.
                View mainView = getListAdapter().getExistingView(getListView(), menuId);
                if (mainView != null) {
                    final View animateView = mainView.findViewById(R.id.btn_select_map);
                    if (animateView != null) {
                        // With CycleInterpolator(0.5) over 2000 ms the progress follows sin(πt),
                        // so the alpha goes 1 to 0.5 at one second and back to 1 at two seconds,
                        // then repeats forever.
                        ObjectAnimator blinkAnimator = ObjectAnimator.ofFloat(animateView,
                                "alpha", 1f, 0.5f);
                        blinkAnimator.setDuration(2000);
                        blinkAnimator.setInterpolator(new CycleInterpolator(0.5f));
                        blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);

                        blinkAnimator.addListener(new SimpleAnimatorListener() {

                            @Override
                            public void onAnimationCancel(Animator animation) {
                                // Puts the button back to full opacity, so a cancelled blink never
                                // leaves it faded.
                                animateView.setAlpha(1f);
                            }
                        });

                        blinkAnimator.start();
                        animator = blinkAnimator;
                    }
                }
            }
        }
        // Recorded whether or not an animation started.
        expectingLocation = menuId;
    }

    @Override
    public void onMapLocationSelected(LatLng location) {
        // Taps on the map while no row is waiting go straight to the superclass.
        if (expectingLocation != 0) {
            LocationMenuItem menuItem = Menu.Util.find(getMenu(), expectingLocation,
                    LocationMenuItem.class);
            if (menuItem != null) {
                // The raw point is stored at once so search can work before the address comes
                // back; the text shows a placeholder until then.
                menuItem.setLocation(new RouteLocation(location));
                menuItem.setText(getActivity().getString(R.string.locating));

                // The args carry the point and the row id; onLoadFinished uses srcId to find the
                // row again.
                BasicLoader.startLoader(getLoaderManager(), R.id.loader_reverse_geocode,
                        ReverseGeocodeLoader.getArgs(location, expectingLocation),
                        reverseGeocodeCallbacks, false);

                // Ends the waiting state and the blink after a single tap.
                setExpectingLocation(0);
            }
        }
        super.onMapLocationSelected(location);
    }

    /**
     * Only sets whether the search button is enabled; no routes are fetched here.
     */
    private void refreshRoutes() {
        RouteLocation start = null;
        RouteLocation end = null;
        Collection<TransportMode> modes = null;

        for (MenuItem i : getMenu()) {
            switch (i.getId()) {
                case R.id.menu_route_start:
                    start = ((LocationMenuItem)i).getLocation();
                    break;
                case R.id.menu_route_end:
                    end = ((LocationMenuItem)i).getLocation();
                    break;
                case R.id.menu_route_type:
                    modes = ((RouteTypeMenuItem)i).getModes();
                    break;
            }
        }

        Context context = getActivity();
        // A null activity also disables the button.
        if (context != null && start != null && end != null && modes != null
                && modes.size() > 0) {
            refreshButton(getView(), true);
        } else {
            refreshButton(getView(), false);
        }
    }

    @Override
    public void onItemViewCreated(MenuItem item, View view) {
        switch (item.getId()) {
            case R.id.menu_route_start:
            case R.id.menu_route_end:
                // Check if we need to put the item into expecting mode
                setExpectingLocation(this.expectingLocation);
                break;
            case R.id.menu_search:
                // Null makes refreshButton work out the state from the menu items.
                refreshButton(view, null);
                break;
            default:
                super.onItemViewCreated(item, view);
                break;
        }
    }

    private void refreshButton(View view, Boolean enabled) {
        if (view != null) {
            View searchBtn = view.findViewById(R.id.btn_search);
            if (searchBtn != null) {
                // Work out the state from the menu items when none is given
                if (enabled == null) {
                    // Example: start is set, end is null and one mode is chosen, so end sets
                    // enabled to false.
                    enabled = true;
                    for (MenuItem item : getMenu()) {
                        switch (item.getId()) {
                            case R.id.menu_route_start:
                            case R.id.menu_route_end:
                                if (((LocationMenuItem)item).getLocation() == null) {
                                    enabled = false;
                                }
                                break;
                            case R.id.menu_route_type:
                                if (((RouteTypeMenuItem)item).getModes().size() == 0) {
                                    enabled = false;
                                }
                                break;
                        }
                    }
                }

                // Check if we need to scroll the list
                if (enabled && !searchBtn.isEnabled()) {
                    getListView().smoothScrollToPosition(getListAdapter().getCount());
                }

                searchBtn.setEnabled(enabled);
            }
        }
    }

    private LoaderManager.LoaderCallbacks<String> reverseGeocodeCallbacks =
            new LoaderManager.LoaderCallbacks<String>() {

        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) {
            // args come from ReverseGeocodeLoader.getArgs in onMapLocationSelected.
            return new ReverseGeocodeLoader(getActivity(), args);
        }

        @Override
        public void onLoadFinished(Loader<String> loader, String data) {
            if (loader instanceof ReverseGeocodeLoader) {
                LocationMenuItem item = Menu.Util.find(getMenu(),
                        ((ReverseGeocodeLoader)loader).srcId, LocationMenuItem.class);
                // A null or empty address keeps the raw point and the placeholder text.
                if (data != null && data.length() > 0 && item != null) {
                    item.setLocation(new RouteLocation(data,
                            ((ReverseGeocodeLoader)loader).location, false));
                    item.setText(data);
                }
                // Runs whether or not an address was found.
                refreshRoutes();
            }
        }

        @Override
        public void onLoaderReset(Loader<String> loader) {
            // Ignore
        }
    };
}
