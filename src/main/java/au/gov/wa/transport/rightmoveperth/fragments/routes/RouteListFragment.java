/*
 * Lists the user's saved routes under a fixed title and draws them on the map. Once the fragment
 * is laid out, the saved-routes loader runs, and its result replaces the loading part of a
 * compound menu with one item per route. The same routes become the map content, which getRoutes
 * and lookupIncident read back. Tapping a route calls manageRoute: depending on a creation-time
 * flag, it either opens the route's incidents alongside copies of the other routes, or stops the
 * loader and opens the route view. populateView draws a route's colour and its incident markers
 * and is also used by the directions list.
 */
package au.gov.wa.transport.rightmoveperth.fragments.routes;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import au.com.bravarel.cellar.util.BasicLoader;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.MainActivity;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.fragments.MenuFragment;
import au.gov.wa.transport.rightmoveperth.fragments.incidents.IncidentListFragment;
import au.gov.wa.transport.rightmoveperth.fragments.incidents.RouteIncidentsFragment;
import au.gov.wa.transport.rightmoveperth.loaders.MyRoutesLoader;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.TitleMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.TwoLineMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.menus.CompoundMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.ListMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.LoadingMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.menu.menus.SingletonMenu;
import au.gov.wa.transport.rightmoveperth.model.cellar.DisplayRoute;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;
import au.gov.wa.transport.rightmoveperth.model.map.Displayable;
import au.gov.wa.transport.rightmoveperth.model.map.DisplayableCollection;
import au.gov.wa.transport.rightmoveperth.util.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class to display the list of saved routes.
 */
public final class RouteListFragment extends MenuFragment implements LoaderManager.LoaderCallbacks<List<DisplayRoute>>, MainActivity.ListsIncidents {
    /**
     * The key for the flag that goToIncidents reads, chosen when the fragment is created.
     */
    private static final String BOOL_DIRECT_INCIDENTS = "direct_incidents";

    public static RouteListFragment createInstance(final boolean goToIncidents) {
        final Bundle args = new Bundle();
        args.putBoolean(BOOL_DIRECT_INCIDENTS, goToIncidents);

        final RouteListFragment fragment = new RouteListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets a placeholder only when nothing is set yet; an existing collection of routes is
        // kept.
        if (getMapContent() == null) {
            setMapContent(PLACEHOLDER);
        }
    }

    @Override
    protected Menu createMenu(final Context context) {
        // The second part is the content menu that getContentMenu casts to ListMenu. Its fallback
        // item's id, menu_no_routes, is handled in onMenuItemSelected.
        return new CompoundMenu(
            new SingletonMenu(new TitleMenuItem(R.id.menu_title_my_routes, R.string.menu_title_my_routes)),
            new LoadingMenu().setFallback(new TwoLineMenuItem(R.id.menu_no_routes, R.drawable.ic_unfave, R.string.menu_no_routes, R.string.menu_no_routes_description))
        );
    }

    @Override public void wasLaidOut() {
        super.wasLaidOut();
        // Unlike the directions list, the loader is started on every layout, with no check for
        // routes already held.
        BasicLoader.startLoader(getLoaderManager(), R.id.loader_my_routes, this);
    }

    @Override
    public Loader<List<DisplayRoute>> onCreateLoader(final int id, final Bundle bundle) {
        final Activity context = getActivity();
        // Returns null for other loader ids, or when the fragment has no activity.
        return context != null && id == R.id.loader_my_routes ? new MyRoutesLoader(context) : null;
    }

    @Override
    public void onLoadFinished(final Loader<List<DisplayRoute>> loader, final List<DisplayRoute> displayRoutes) {
        final Activity context = getActivity();
        // A null result or a detached fragment sets an empty collection rather than the
        // placeholder. getRoutes then returns an empty list, and the menu is left as it was.
        if (displayRoutes != null && context != null) {
            final ListMenu menu = getContentMenu();
            final List<MenuItem> newItems = new ArrayList<>(displayRoutes.size());
            // Menu items and map displayables are filled in the same loop, so index i refers to
            // the same route in both.
            final DisplayableCollection<DisplayRoute> displayables = new DisplayableCollection<>(displayRoutes.size());

            for (final DisplayRoute route : displayRoutes) {
                newItems.add(new SavedRouteItem(context, route));
                displayables.add(route);
            }
            // Holding the menu's lock only keeps this apart from other code that also synchronises
            // on the same menu object.
            synchronized (menu) {
                menu.replace(newItems);
            }
            setMapContent(displayables);
        } else {
            setMapContent(new DisplayableCollection<DisplayRoute>(0));
        }
    }

    private ListMenu getContentMenu() {
        // Both casts depend on the structure built in createMenu: a CompoundMenu whose content is
        // a ListMenu.
        return (ListMenu)((CompoundMenu)getMenu()).getContent();
    }

    @Override
    public void onLoaderReset(final Loader<List<DisplayRoute>> loader) { }

    @Override
    public void onMenuItemSelected(final Context context, final View clickedView, final Menu menu, final MenuItem item) {
        // The fallback "no routes" item asks the activity to show the item for the routes button
        // instead of acting as a normal menu item.
        if (item.getId() == R.id.menu_no_routes) {
            getCallbacks().showItem(R.id.btn_routes, true);
        } else {
            super.onMenuItemSelected(context, clickedView, menu, item);
        }
    }

    public boolean goToIncidents() {
        final Bundle args = getArguments();
        // Missing arguments, or a missing key, both count as false.
        return args != null && args.getBoolean(BOOL_DIRECT_INCIDENTS, false);
    }

    public void manageRoute(final DisplayRoute route) {
        // In incidents mode, the chosen route is passed together with the other visible routes,
        // with the chosen one excluded.
        if (goToIncidents()) {
            getCallbacks().pushFragment(this, RouteIncidentsFragment.createInstance(route, getRoutes(route)), IncidentListFragment.class.getSimpleName());
        } else {
            final Activity context = getActivity();
            if (context != null) {
                // The saved-routes loader is destroyed before the route view is pushed. wasLaidOut
                // starts it again the next time this fragment is laid out.
                getLoaderManager().destroyLoader(R.id.loader_my_routes);
                getCallbacks().pushFragment(this, ViewRouteFragment.createInstance(route), ViewRouteFragment.class.getSimpleName());
            }
        }
    }

    /** Gets a list of all visible routes, excluding the one provided (and the incidents on each route!). */
    @NonNull
    public List<DisplayRoute> getRoutes(@Nullable final DisplayRoute ignore) {
        // Routes are matched by id. For example, with content [A, B, C] and ignore B, the result
        // is copies of A and C with empty incident lists. A null ignore copies every route, and
        // non-collection content gives an empty list.
        final Displayable content = super.getMapContent();
        if (content instanceof DisplayableCollection) {
            final DisplayableCollection<DisplayRoute> allRoutes = (DisplayableCollection<DisplayRoute>)content;
            final List<DisplayRoute> routes = new ArrayList<>(allRoutes.size());
            for (final DisplayRoute route : allRoutes) {
                if (ignore == null || !route.getId().equals(ignore.getId())) {
                    // Each copy keeps the original route and colour but has no incidents, so the
                    // caller never receives incidents from the other routes.
                    routes.add(new DisplayRoute(route.route, route.colour, Collections.<Incident>emptyList()));
                }
            }
            return routes;
        }
        return Collections.emptyList();
    }

    @Override
    public Incident lookupIncident(final String markerId) {
        // A null marker id returns null. Otherwise the first incident across the routes, in order,
        // whose marker id matches is returned.
        if (markerId != null) {
            final Displayable content = super.getMapContent();
            if (content instanceof DisplayableCollection) {
                final DisplayableCollection<DisplayRoute> allRoutes = (DisplayableCollection<DisplayRoute>)content;
                for (final DisplayRoute route : allRoutes) {
                    if (route.incidents != null) {
                        for (final Incident incident : route.incidents) {
                            if (markerId.equals(incident.getMarkerId())) {
                                return incident;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    @Override
    protected boolean shouldFastScroll() {
        // Fast scrolling is on only when the item count exceeds the configured threshold.
        return getMenu().size() > Config.FAST_SCROLL_ROUTES;
    }
    
    /** Represents a single route in the list of routes */
    public static class SavedRouteItem extends TwoLineMenuItem {
        /**
         * The route is public so that manageRoute and other code can reach the saved route behind
         * a list item.
         */
        public final DisplayRoute route;

        public static final Parcelable.Creator<SavedRouteItem> CREATOR = new SimpleCreator<>(SavedRouteItem.class);

        public SavedRouteItem(@NonNull final Context context, @NonNull final DisplayRoute route) {
            // The id is 0, the icon is the favourite star, and the title is the route's display
            // name for this context.
            super(0, R.drawable.ic_fave, route.getDisplayName(context), R.string.menu_route_incidents);
            this.route = route;
        }

        public SavedRouteItem(@NonNull final Parcel in) {
            super(in);
            this.route = in.readParcelable(SavedRouteItem.class.getClassLoader());
        }

        @Override public void writeToParcel(@NonNull final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(route, flags);
        }

        @Override
        public boolean onClick(final Context context, final MenuFragment fragment, final Menu parent, final View view) {
            // Inside a RouteListFragment, a click always goes to manageRoute and counts as
            // handled. Anywhere else, the superclass decides.
            boolean processed = false;
            if (fragment instanceof RouteListFragment) {
                ((RouteListFragment)fragment).manageRoute(route);
                processed = true;
            } else {
                processed = super.onClick(context, fragment, parent, view);
            }
            return processed;
        }

        @Override
        protected int getViewResource() {
            return R.layout.list_item_route;
        }

        @Override
        protected String getSubTitle(final Context context) {
            // This is the same subtitle format as a directions item, but the summary here is built
            // from a context.
            return context.getString(subTitleResource, route.getIncidentCount(), route.getSummary(context));
        }

        @Override public View createView(final View convertView, final ViewGroup parent) {
            final View view = super.createView(convertView, parent);
            populateView(view, route.colour, route.incidents, route.getIncidentPositions());
            return view;
        }

        private static void setColourFilter(final ImageView image, final int colour) {
            // From Ice Cream Sandwich on, the ImageView's filter is set; older versions tint the
            // drawable itself with SRC_ATOP.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                image.setColorFilter(colour);
            } else {
                //noinspection deprecation
                image.getDrawable().setColorFilter(colour, PorterDuff.Mode.SRC_ATOP);
            }
        }

        /**
         * Tints the start and end images and the path line with the route colour, then keeps one
         * marker child per entry of active. Each entry is a fraction of the route length, or NaN
         * to hide that marker. incidents must line up with active by index and have at least as
         * many entries, and every child of the incidents view is assumed to be a SeekBar.
         */
        public static void populateView(final View view, final int colour, final List<Incident> incidents, final float[] active) {
            final View start = view.findViewById(R.id.start);
            if (start instanceof ImageView) {
                setColourFilter((ImageView)start, colour);
            }
            final View end = view.findViewById(R.id.end);
            if (end instanceof ImageView) {
                setColourFilter((ImageView)end, colour);
            }
            final View path = view.findViewById(R.id.path);
            if (path != null) {
                path.setBackgroundColor(colour);
            }
            final View incidentsView = view.findViewById(R.id.incidents);
            if (incidentsView instanceof ViewGroup) {
                final ViewGroup incidentList = (ViewGroup)incidentsView;
                // Extra children are removed from the front until the count equals active.length.
                // This lets recycled views from routes with more incidents be reused.
                while (incidentList.getChildCount() > active.length) {
                    incidentList.removeViewAt(0);
                }
                LayoutInflater inflater = null;
                // Missing markers are inflated straight into the container, and the inflater is
                // created only once, the first time one is needed.
                while (incidentList.getChildCount() < active.length) {
                    if (inflater == null) {
                        inflater = LayoutInflater.from(view.getContext());
                    }
                    inflater.inflate(R.layout.incident_marker, incidentList, true);
                }
                final Resources res = view.getResources();
                for (int i = 0; i < active.length; ++ i) {
                    // A NaN position hides the marker with INVISIBLE rather than GONE, so the
                    // child stays in the list and indexes still match incidents.
                    if (Float.isNaN(active[i])) {
                        incidentList.getChildAt(i).setVisibility(View.INVISIBLE);
                    } else {
                        final SeekBar marker = (SeekBar)incidentList.getChildAt(i);
                        marker.setVisibility(View.VISIBLE);
                        // The position fraction is scaled to the bar's maximum. For example, 0.25
                        // with a max of 100 gives progress 25, truncated toward zero.
                        marker.setProgress((int)(active[i] * marker.getMax()));
                        marker.setOnTouchListener(IGNORE);
                        marker.setThumb(res.getDrawable(incidents.get(i).getIncidentType().getRouteIcon()));
                    }
                }
            }
        }

        /**
         * Consuming every touch event keeps the markers display-only, so the user cannot drag
         * them.
         */
        private static final View.OnTouchListener IGNORE = new View.OnTouchListener() { @Override public boolean onTouch(final View v, final MotionEvent event) { return true; } };
    }
}
