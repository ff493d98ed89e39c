/*
 * Loads driving or transit routes between an origin and a destination for a chosen set of
 * transport modes, then shows them as a list and on the map. The arguments built by createInstance
 * are read back in wasLaidOut to start the route loader. The loaded routes are stored as the
 * fragment's map content, and getRoutes reads them back from there, so createMenu, lookupIncident
 * and the map all share that one collection. Until routes arrive the menu is a LoadingMenu.
 * onLoadFinished fills it in place, and tapping a route pushes a ViewRouteFragment for it.
 */
package au.gov.wa.transport.rightmoveperth.fragments.routes;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import au.com.bravarel.cellar.util.BasicLoader;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.MainActivity;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.fragments.MenuFragment;
import au.gov.wa.transport.rightmoveperth.loaders.GoogleRouteLoader;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.TitleMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.TwoLineMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.menus.ListMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.LoadingMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.model.Routable;
import au.gov.wa.transport.rightmoveperth.model.RouteLocation;
import au.gov.wa.transport.rightmoveperth.model.TransportMode;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;
import au.gov.wa.transport.rightmoveperth.model.google.DisplayGoogleRoute;
import au.gov.wa.transport.rightmoveperth.model.map.Displayable;
import au.gov.wa.transport.rightmoveperth.model.map.DisplayableCollection;
import au.gov.wa.transport.rightmoveperth.util.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Shows a list of routes fetched from google based on query parameters.
 */
public class DirectionsListFragment extends MenuFragment implements LoaderManager.LoaderCallbacks<List<DisplayGoogleRoute>>, MainActivity.ListsIncidents {
    private static final String PARCEL_ORIGIN = "origin";
    private static final String PARCEL_DEST = "destination";
    /**
     * Transport modes travel through the Bundle as an int array of enum ordinals and are rebuilt
     * with TransportMode.valuesOf before loading.
     */
    private static final String INTS_MODES = "modes";

    public static DirectionsListFragment createInstance(@NonNull final RouteLocation from,
                                                        @NonNull final RouteLocation to,
                                                        @NonNull final Collection<TransportMode> transportModes) {
        final Bundle args = new Bundle();
        args.putParcelable(PARCEL_ORIGIN, from);
        args.putParcelable(PARCEL_DEST, to);
        args.putIntArray(INTS_MODES, TransportMode.ordinals(transportModes));

        final DirectionsListFragment fragment = new DirectionsListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content that is already set is kept. Otherwise the placeholder is used, which getRoutes
        // does not treat as a collection, so createMenu builds the loading menu.
        if (getMapContent() == null) {
            setMapContent(PLACEHOLDER);
        }
    }

    @Override
    public void wasLaidOut() {
        super.wasLaidOut();
        // Once loaded routes are held as map content, laying out again does not refetch them.
        if (getRoutes() == null) {
            final Bundle args = getArguments();
            // The Bundle needs the app's class loader to unmarshal the custom Parcelable locations
            // stored by createInstance.
            args.setClassLoader(getClass().getClassLoader());
            final Routable from = args.getParcelable(PARCEL_ORIGIN);
            final Routable to = args.getParcelable(PARCEL_DEST);
            final int[] modes = args.getIntArray(INTS_MODES);
            BasicLoader.startLoader(getLoaderManager(), R.id.loader_routes, GoogleRouteLoader.getArgs(from, to, TransportMode.valuesOf(modes)), this, false);
        }
    }

    @Override
    protected Menu createMenu(final Context context) {
        final Collection<DisplayGoogleRoute> routes = getRoutes();
        final ListMenu menu;

        // LoadingMenu is a ListMenu, which is why onLoadFinished can cast getMenu() to ListMenu
        // and fill the loading menu in place.
        if (routes != null) {
            menu = new ListMenu(routes.size());
            for (final DisplayGoogleRoute route : routes) {
                menu.add(new DirectionsMenuItem(route));
            }
        } else {
            menu = new LoadingMenu();
        }
        return menu;
    }

    @Nullable
    private DisplayableCollection<DisplayGoogleRoute> getRoutes() {
        final Displayable content = super.getMapContent();
        // The cast is unchecked. Any DisplayableCollection set as content is assumed to hold
        // DisplayGoogleRoute, and anything else, such as the placeholder, yields null.
        return content instanceof DisplayableCollection ? (DisplayableCollection<DisplayGoogleRoute>) content : null;
    }

    @Override
    public void onMenuItemSelected(final Context context, final View clickedView, final Menu menu, final MenuItem item) {
        if (item instanceof DirectionsMenuItem) {
            getCallbacks().pushFragment(this, ViewRouteFragment.createInstance(((DirectionsMenuItem)item).getRoute()), ViewRouteFragment.class.getSimpleName());
        } else {
            super.onMenuItemSelected(context, clickedView, menu, item);
        }
    }

    @Override
    public Loader<List<DisplayGoogleRoute>> onCreateLoader(final int id, final Bundle args) {
        final Context context = getActivity();
        // Returns null for any other loader id, or when the fragment is no longer attached to an
        // activity.
        return context != null && id == R.id.loader_routes ? new GoogleRouteLoader(context, args) : null;
    }

    @Override
    public void onLoadFinished(final Loader<List<DisplayGoogleRoute>> loader, final List<DisplayGoogleRoute> routes) {
        // A null result leaves the loading menu showing unchanged.
        if (routes != null) {
            final ListMenu menu = (ListMenu) getMenu();
            // When no routes are found, a toast is shown and the first menu item becomes a "none"
            // title. Map content stays the placeholder, so a later wasLaidOut starts the loader
            // again.
            if (routes.size() == 0) {
                Toast.makeText(getActivity(), R.string.error_no_routes, Toast.LENGTH_SHORT).show();
                menu.set(0, new TitleMenuItem(R.id.menu_routes_none, R.string.menu_routes_none));
            } else {
                final DisplayableCollection<DisplayGoogleRoute> displayRoutes = new DisplayableCollection<>(routes);
                List<MenuItem> newMenu = new ArrayList<>(routes.size());
                for (final DisplayGoogleRoute route : routes) {
                    newMenu.add(new DirectionsMenuItem(route));
                }
                // The list items and the map content are built from the same routes in the same
                // order. After setMapContent, getRoutes is non-null, which stops wasLaidOut from
                // reloading.
                menu.replace(newMenu);
                setMapContent(displayRoutes);
                ViewRouteFragment.clearSaved();
            }
        }
    }

    @Override
    public void onLoaderReset(final Loader<List<DisplayGoogleRoute>> loader) { }

    @Override
    public Incident lookupIncident(final String markerId) {
        // A null marker id returns null. Otherwise routes and their incidents are searched in
        // order, and the first incident whose marker id matches is returned.
        if (markerId != null) {
            final Collection<DisplayGoogleRoute> routes = getRoutes();
            if (routes != null) {
                for (final DisplayGoogleRoute route : routes) {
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
        // Fast scrolling turns on only when the item count is strictly greater than the configured
        // threshold.
        return getMenu().size() > Config.FAST_SCROLL_ROUTES;
    }

    /**
     * A list entry for one Google route. The Parcel constructor must read the route after the
     * superclass fields, in the same order writeToParcel writes them.
     */
    public static class DirectionsMenuItem extends TwoLineMenuItem {
        private final DisplayGoogleRoute route;

        public static final Parcelable.Creator<DirectionsMenuItem> CREATOR = new SimpleCreator<>(DirectionsMenuItem.class);

        public DirectionsMenuItem(@NonNull final DisplayGoogleRoute route) {
            // The id and icon are 0, and the title is the route's toString. The subtitle resource
            // is only formatted later, in getSubTitle.
            super(0, 0, route.toString(), R.string.menu_route_incidents);
            this.route = route;
        }

        public DirectionsMenuItem(@NonNull final Parcel in) {
            super(in);
            this.route = in.readParcelable(DirectionsMenuItem.class.getClassLoader());
        }

        @Override
        public void writeToParcel(@NonNull final Parcel dest, final int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(route, flags);
        }

        @Override
        protected int getViewResource() {
            return R.layout.list_item_route;
        }

        @Override
        protected String getSubTitle(final Context context) {
            // The subtitle resource is formatted with the route's incident count and summary as
            // its two arguments.
            return context.getString(subTitleResource, route.getIncidentCount(), route.getSummary());
        }

        @NonNull
        public DisplayGoogleRoute getRoute() { return route; }

        @Override public View createView(final View convertView, final ViewGroup parent) {
            final View view = super.createView(convertView, parent);
            // Drawing of colour and incident markers is shared with saved routes, through
            // RouteListFragment.SavedRouteItem.populateView.
            RouteListFragment.SavedRouteItem.populateView(view, route.colour, route.incidents, route.getIncidentPositions());
            return view;
        }
    }
}
