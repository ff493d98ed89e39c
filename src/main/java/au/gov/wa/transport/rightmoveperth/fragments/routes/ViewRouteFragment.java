/*
 * Shows one route as a menu of its details, the incidents reported on it, its directions, and
 * either a save or a delete action. Which factory built the fragment sets its mode. A
 * DisplayGoogleRoute marks a new, unsaved route that offers Save. A DisplayRoute marks a stored
 * route that offers Delete. Saving converts the route for MoveCellar, writes it to the data sink
 * and records its hash code in a static list that all instances share, so another fragment showing
 * the same route also shows it as saved.
 */
package au.gov.wa.transport.rightmoveperth.fragments.routes;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import au.gov.wa.transport.rightmoveperth.MainActivity;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.fragments.MenuFragment;
import au.gov.wa.transport.rightmoveperth.menu.items.DeleteMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.DisabledMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.IncidentMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.InformationMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.SimpleMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.TitleMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.menus.ListMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.model.cellar.DisplayRoute;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;
import au.gov.wa.transport.rightmoveperth.model.cellar.MutableRoute;
import au.gov.wa.transport.rightmoveperth.model.google.DisplayGoogleRoute;
import au.gov.wa.transport.rightmoveperth.model.google.GoogleRoute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewRouteFragment extends MenuFragment implements MainActivity.ListsIncidents {
    private static final String PARCEL_ROUTE = "route";
    private static final String PARCEL_GOOGLE_ROUTE = "google_route";
    /**
     * Hash codes of new routes saved in this process, shared by every instance and guarded by
     * synchronizing on the list itself. A route counts as saved when its hash code is present, so
     * routes with equal hash codes are treated alike.
     */
    private static final List<Integer> SAVED = new ArrayList<>(1);
    private DisplayRoute route;
    private DisplayGoogleRoute googleRoute;
    /**
     * True only when the fragment was built from a DisplayGoogleRoute. It decides whether the menu
     * offers Save or Delete, and onCreate sets it again from the arguments each time.
     */
    private boolean isNewRoute;

    /** Use {@link #createInstance(au.gov.wa.transport.rightmoveperth.model.cellar.DisplayRoute)} instead.*/
    public ViewRouteFragment() {}

    /**
     * The arguments carry only the PARCEL_ROUTE key, so onCreate treats the route as already
     * stored.
     */
    public static ViewRouteFragment createInstance(DisplayRoute route) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(PARCEL_ROUTE, route);

        ViewRouteFragment instance = new ViewRouteFragment();
        instance.setArguments(arguments);

        return instance;
    }

    /**
     * Only PARCEL_GOOGLE_ROUTE is set, which makes onCreate mark the fragment as a new route.
     */
    public static ViewRouteFragment createInstance(DisplayGoogleRoute route) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(PARCEL_GOOGLE_ROUTE, route);

        ViewRouteFragment instance = new ViewRouteFragment();
        instance.setArguments(arguments);

        return instance;
    }

    public static void clearSaved() {
        synchronized (SAVED) {
            SAVED.clear();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // The parcelables are app classes, so the bundle needs this class loader to unparcel them.
        args.setClassLoader(getClass().getClassLoader());

        route = args.getParcelable(PARCEL_ROUTE);
        googleRoute = args.getParcelable(PARCEL_GOOGLE_ROUTE);

        // The google route is checked first, so it wins if both keys are present.
        if (googleRoute != null) {
            isNewRoute = true;
            setMapContent(googleRoute);
        } else if (route != null) {
            // A stored route is wrapped from its source route so that the directions section can
            // still be built from googleRoute.
            googleRoute = DisplayGoogleRoute.wrap(route.getSrcRoute());

            setMapContent(route);
        }

        if (savedInstanceState != null) {
            // A new route has no route in its arguments. After a save and a recreation, the route
            // written by onSaveInstanceState is restored here, so isSaved stays true.
            if (route == null) {
                route = savedInstanceState.getParcelable(PARCEL_ROUTE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a saved route is written, matching the restore in onCreate.
        if (isSaved()) {
            outState.putParcelable(PARCEL_ROUTE, route);
        }
    }

    private boolean isSaved() {
        synchronized (SAVED) {
            // Example: a new route that is not yet saved has a null route and its hash is absent,
            // so this gives false. Once the save handler sets route it gives true. A stored route
            // gives false because isNewRoute is false.
            return isNewRoute && (route != null || googleRoute != null && SAVED.contains(googleRoute.hashCode()));
        }
    }

    public List<Incident> getIncidents() {
        List<Incident> incidents;
        // The stored route's incidents take precedence. If neither route has a list, an empty
        // immutable list comes back, so callers can iterate without null checks.
        if (route != null && route.incidents != null) {
            incidents = route.incidents;
        } else if (googleRoute != null && googleRoute.incidents != null) {
            incidents = googleRoute.incidents;
        } else {
            incidents = Collections.emptyList();
        }
        return incidents;
    }

    @Override
    public Incident lookupIncident(String markerId) {
        // A null marker id, or no incident with that id, returns null. The search is a linear scan
        // in incident order.
        if (markerId != null) {
            for (Incident incident : getIncidents()) {
                if (markerId.equals(incident.getMarkerId())) {
                    return incident;
                }
            }
        }
        return null;
    }

    @Override
    protected Menu createMenu(Context context) {
        ListMenu menu = new ListMenu(6);

        //SECTION: details
        menu.add(new TitleMenuItem(R.id.menu_details, R.string.menu_route_details));

        // The stored route supplies origin and destination when present. With neither route, both
        // rows are left out.
        if (route != null) {
            menu.add(new InformationMenuItem(R.id.menu_origin, route.getOrigin(context), R.string.menu_origin));
            menu.add(new InformationMenuItem(R.id.menu_dest, route.getDestination(context), R.string.menu_dest));
        } else if (googleRoute != null) {
            menu.add(new InformationMenuItem(R.id.menu_origin, googleRoute.getOrigin(context), R.string.menu_origin));
            menu.add(new InformationMenuItem(R.id.menu_dest, googleRoute.getDestination(context), R.string.menu_dest));
        }

        //SECTION: reported incidents
        List<Incident> incidents = getIncidents();
        // The incidents heading is added only when at least one incident exists.
        if (incidents.size() > 0) {
            menu.add(new TitleMenuItem(R.id.menu_view_route_incidents, R.string.menu_view_route_incidents));

            for (Incident incident : incidents) {
                menu.add(new IncidentMenuItem(incident));
            }
        }

        //SECTION: directions
        if (googleRoute != null) {
            List<GoogleRoute.Instruction> instructions = googleRoute.getInstructions();

            if (instructions != null && instructions.size() > 0) {
                menu.add(new TitleMenuItem(R.id.menu_route_directions, R.string.menu_route_directions));

                for (GoogleRoute.Instruction instruction : instructions) {
                    menu.add(new InformationMenuItem(0, instruction.info, instruction.data));
                }
            }
        }

        //SECTION: save/delete
        if (isNewRoute) {
            // the save item goes at the top of the menu
            if (isSaved()) {
                // An already saved route gets a disabled item so the save cannot run twice. Either
                // item goes to index 0, so a new route with two incidents and three directions
                // yields eleven items with Save first.
                menu.add(0, new DisabledMenuItem(R.id.menu_save, R.drawable.ic_save, R.string.menu_saved_route));
            } else {
                menu.add(0, new SimpleMenuItem(R.id.menu_save, R.drawable.ic_save, R.string.menu_save_route));
            }
        } else {
            // Stored routes instead end with a manage heading and a delete item.
            menu.add(new TitleMenuItem(R.id.menu_title_manage, R.string.menu_title_manage));

            menu.add(new DeleteMenuItem());
        }

        return menu;
    }

    @Override
    public void onMenuItemSelected(Context context, View clickedView, Menu menu, MenuItem item) {
        switch (item.getId()) {
            case R.id.menu_save:
                // The isSaved check stops a second save of the same route, whether from this
                // fragment or from another instance.
                if (!isSaved()) {
                    MutableRoute cellarRoute = googleRoute.toCellar();

                    // A null conversion means the route cannot be stored, so the user sees an
                    // invalid-trip message instead.
                    if (cellarRoute != null) {
                        MoveCellar moveCellar = MoveCellar.getInstance(context);
                        moveCellar.getDataSink().put(cellarRoute);
                        moveCellar.startBackgroundSync();

                        // Destroying the my-routes loader means the next initLoader for that id
                        // creates a fresh loader instead of reusing the old result.
                        getLoaderManager().destroyLoader(R.id.loader_my_routes);

                        // Setting route makes isSaved true, which later createMenu calls and
                        // onSaveInstanceState depend on.
                        route = new DisplayRoute(cellarRoute);

                        List<MenuItem> list = ListMenu.getListMenu(getMenu());
                        if (list != null) {
                            // The save item is replaced in place by the disabled one, keeping its
                            // position at the top.
                            list.set(list.indexOf(item), new DisabledMenuItem(R.id.menu_save, R.drawable.ic_save, R.string.menu_saved_route));
                        }

                        synchronized (SAVED) {
                            // Recording the hash marks the route as saved for any other instance
                            // showing the same route.
                            SAVED.add(googleRoute.hashCode());
                        }
                    } else {
                        Toast.makeText(context, R.string.error_invalid_trip, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.menu_delete:
            {
                // Delete appears only for stored routes, so route is set here. The copy is marked
                // deleted and written through the data sink, and then the fragment pops itself.
                MutableRoute cellarRoute = route.mutableCopy();

                cellarRoute.delete();

                MoveCellar moveCellar = MoveCellar.getInstance(context);
                moveCellar.getDataSink().put(cellarRoute);

                getCallbacks().popFragment(this);
            }
                break;
            default:
                // Any other id falls through to MenuFragment's handling.
                super.onMenuItemSelected(context, clickedView, menu, item);
        }
    }
}
