/*
 * Shows one incident's details as a menu list and puts a matching marker or route on the map. The
 * incident comes either parcelled in the fragment arguments or by key, in which case
 * `SingleIncidentLoader` fetches it once the fragment is laid out. `onCreate` restores or
 * unparcels the incident and picks the map content. `createMenu` fills the details list when the
 * incident is already known; otherwise `onLoadFinished` fills it and swaps in a zoomed marker. The
 * shared `incident` field is read and written under the fragment's own lock by `wasLaidOut`,
 * `createMenu` and `onLoadFinished`.
 */
package au.gov.wa.transport.rightmoveperth.fragments.incidents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import au.com.bravarel.cellar.util.BasicLoader;
import au.com.bravarel.cellar.util.CL;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.MainActivity;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.data.ReadDocumentManager;
import au.gov.wa.transport.rightmoveperth.fragments.MenuFragment;
import au.gov.wa.transport.rightmoveperth.fragments.carparks.ViewCarParkFragment;
import au.gov.wa.transport.rightmoveperth.loaders.SingleIncidentLoader;
import au.gov.wa.transport.rightmoveperth.menu.items.InformationMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.TitleMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.TwoLineMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.menus.CompoundMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.ListMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.model.cellar.CarPark;
import au.gov.wa.transport.rightmoveperth.model.cellar.DisplayRoute;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;
import au.gov.wa.transport.rightmoveperth.model.cellar.Project;
import au.gov.wa.transport.rightmoveperth.model.map.Displayable;
import au.gov.wa.transport.rightmoveperth.util.Config;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

/**
 * Displays the details of an incident.
 */
public class ViewIncidentFragment extends MenuFragment implements LoaderManager.LoaderCallbacks<Incident> {
    private static final String PARCEL_INCIDENT = "incident";
    private static final String PARCEL_ROUTE = "route";

    /**
     * Null until it is restored from saved state, unparcelled from the arguments or delivered by
     * the loader; while null, the menu stays empty and the map shows `PLACEHOLDER`.
     */
    private Incident incident;

    /**
     * The arguments carry only the loader arguments, so `onCreate` finds no incident and the data
     * arrives later through the loader.
     */
    public static ViewIncidentFragment createInstance(String key) {
        ViewIncidentFragment instance = new ViewIncidentFragment();
        instance.setArguments(SingleIncidentLoader.getArgs(key));
        return instance;
    }


    /**
     * Car parks are routed to `ViewCarParkFragment`, which is why the return type is the wider
     * `MenuFragment`.
     */
    public static MenuFragment createInstance(Incident incident) {
        if (incident instanceof CarPark) {
            return ViewCarParkFragment.createInstance((CarPark)incident);
        }

        Bundle arguments = new Bundle();
        arguments.putParcelable(PARCEL_INCIDENT, incident);
        ViewIncidentFragment instance = new ViewIncidentFragment();
        instance.setArguments(arguments);
        return instance;
    }

    public static ViewIncidentFragment createInstance(DisplayRoute displayRoute, Incident incident) {
        Bundle arguments = new Bundle();
        arguments.putParcelable(PARCEL_INCIDENT, incident);
        // A new `DisplayRoute` with the same route and colour but bound to this incident becomes
        // the map content in `onCreate`, in place of a `ZoomIncident`; `displayRoute` must be
        // non-null because its fields are read.
        arguments.putParcelable(PARCEL_ROUTE, new DisplayRoute(displayRoute.route, displayRoute.colour, incident));

        ViewIncidentFragment instance = new ViewIncidentFragment();
        instance.setArguments(arguments);
        return instance;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The bundle holds app-defined `Parcelable` types, so it needs this class's loader to
            // unparcel them.
            savedInstanceState.setClassLoader(getClass().getClassLoader());
            incident = savedInstanceState.getParcelable(PARCEL_INCIDENT);
        }

        Bundle arguments = getArguments();
        // Every factory sets arguments, so this call expects them to be present.
        arguments.setClassLoader(getClass().getClassLoader());

        // An incident restored from saved state takes precedence over the one in the arguments.
        if (incident == null) {
            incident = arguments.getParcelable(PARCEL_INCIDENT);
        }

        // Map content is chosen only when none exists yet; an existing `ZoomIncident` is rebuilt
        // because its marker options come from the current activity, while a route or placeholder
        // is kept.
        if (getMapContent() == null) {
            if (incident != null) {
                if (arguments.containsKey(PARCEL_ROUTE)) {
                    setMapContent((Displayable)arguments.getParcelable(PARCEL_ROUTE));
                } else {
                    setMapContent(new ZoomIncident(getActivity(), incident));
                }
            } else {
                setMapContent(PLACEHOLDER);
            }
        } else if ((getMapContent() instanceof ZoomIncident) && (incident != null)) {
            setMapContent(new ZoomIncident(getActivity(), incident));
        }
    }

    @Override
    public void wasLaidOut() {
        super.wasLaidOut();

        synchronized(ViewIncidentFragment.this) {
            // The loader runs only when no incident was supplied, using the arguments built by
            // `SingleIncidentLoader.getArgs`.
            if (incident == null) {
                BasicLoader.startLoader(getLoaderManager(), R.id.loader_incident, getArguments(), this, false);
            }
        }
    }

    @Override
    protected Menu createMenu(Context context) {

        // The menu's content is cast to `ListMenu` here and in `onLoadFinished`, so the
        // `CompoundMenu` must wrap a list.
        CompoundMenu menu = new CompoundMenu(new TitleMenuItem(R.id.menu_details, R.string.menu_details));

        synchronized(ViewIncidentFragment.this) {
            if (incident != null) {
                displayIncident((ListMenu)menu.getContent(), incident);
            }
        }
        return menu;
    }

    /**
     * Does nothing when detached or given no incident; otherwise marks it read and replaces the
     * whole list with items chosen by subtype.
     */
    private void displayIncident(ListMenu menu, Incident incident) {
        Activity context = getActivity();
        if ((context == null) || (incident == null)) return;

        MoveCellar.getInstance(context, ReadDocumentManager.class).markRead(context, incident);

        ArrayList<MenuItem> newItems;

        // A project gets title and type, tagline and description, and a more-info entry that
        // `onMenuItemSelected` opens as a URI.
        if (incident instanceof Project) {
            Project project = (Project)incident;
            newItems = new ArrayList<>( 3 );
            newItems.add(new InformationMenuItem(0, project.getTitle(), project.getTypeLabel()));
            newItems.add(new InformationMenuItem(0, project.getTagline(), project.getDescription() ));
            newItems.add(new TwoLineMenuItem(R.id.menu_more_info, R.drawable.ic_info, R.string.menu_more_info, R.string.menu_more_project_info));
        } else if (incident instanceof CarPark) {
            CarPark carpark = (CarPark)incident;
            int free = carpark.getCurrentFreeSpaces();
            int total = carpark.getTotalSpaces();

            newItems = new ArrayList<>( 3 );
            newItems.add(new InformationMenuItem(0, carpark.getName(), carpark.getLocation()));
            // A negative count means unknown; for example, free = 12 and total = -1 gives the name
            // line plus only "Available Bays: 12".
            if (free > -1) {
                newItems.add(new InformationMenuItem(0, String.format("Available Bays: %d", free)));
            }
            if (total > -1) {
                newItems.add(new InformationMenuItem(0, String.format("Total Bays: %d", total)));
            }
        } else {
            newItems = new ArrayList<>( 2 );
            newItems.add(new InformationMenuItem(0, incident.getTitle(), incident.getDescription()));
            String added = incident.getAddedString(context);
            String updated = incident.getUpdatedString(context);
            // If added exists, it shows with updated as its second line; if only updated exists,
            // it shows alone; if neither exists, the list has just the title item.
            if (added != null) {
                newItems.add(new InformationMenuItem(0, added, updated));
            } else if (updated != null) {
                newItems.add(new InformationMenuItem(0, updated));
            }
        }

        menu.replace(newItems);
    }

    @Override
    public void onMenuItemSelected(Context context, View view, Menu menu, MenuItem item) {

        if (item.getId() == R.id.menu_more_info) {
            // More-info is handled only for projects; every other selection falls through to the
            // superclass.
            if (incident instanceof Project) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, ((Project)incident).getUri()));
                return;
            }
        }

        super.onMenuItemSelected(context, view, menu, item);
    }

    @Override
    public boolean canHide() {

        Activity context = getActivity();

        if (context instanceof MainActivity) {
            // While the activity is in drive mode, this fragment refuses to hide.
            if (((MainActivity)context).isDriveMode()) {
                return false;
            }
        }

        return super.canHide();
    }

    @Override
    public Loader<Incident> onCreateLoader(int id, Bundle bundle) {
        Activity context = getActivity();
        // Returns null when detached or for any id other than `loader_incident`.
        return ((context != null) && (id == R.id.loader_incident)) ? new SingleIncidentLoader(context, bundle) : null;
    }

    /**
     * Synchronized so it cannot interleave with `createMenu` or `wasLaidOut` on `incident`; a null
     * result changes nothing and leaves the placeholder in place.
     */
    @Override
    public synchronized void onLoadFinished(Loader<Incident> loader, Incident data) {
        Context context = getActivity();
        if (data != null) {
            incident = data;

            try {
                ListMenu menu = (ListMenu)((CompoundMenu)getMenu()).getContent();
                displayIncident(menu, data);
                setMapContent(new ZoomIncident(context, data));
            } catch (ClassCastException e) {
                // Reached when the menu is not a `CompoundMenu` around a `ListMenu`; the incident
                // is still stored, but the list and map are not updated.
                CL.e("Incorrect configuration of menu", e);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Incident> loader) {
    }

    /**
     * Map content that adds the incident's marker and animates the camera to its bounds, both
     * captured when it is built so it can be parcelled without the incident.
     */
    public static class ZoomIncident implements Displayable {
        public static final Parcelable.Creator<ZoomIncident> CREATOR = new SimpleCreator<>(ZoomIncident.class);

        private final MarkerOptions marker;
        private final LatLngBounds bounds;

        public ZoomIncident(Context context, Incident incident) {
            this.marker = incident.getMarkerOptions(context);
            this.bounds = incident.getBounds();
        }

        public ZoomIncident(Parcel parcel) {
            // The read order, marker then bounds, must match `writeToParcel`.
            this.marker = parcel.readParcelable(ZoomIncident.class.getClassLoader());
            this.bounds = parcel.readParcelable(ZoomIncident.class.getClassLoader());
        }

        @Override
        public void addToMap(Context context, GoogleMap map) {
            // With no marker, nothing is drawn and the camera does not move; an
            // `IllegalArgumentException` from these map calls is ignored, leaving whatever was
            // already added.
            if (marker != null) try {
                map.addMarker(marker);
                map.setTrafficEnabled(Config.ALLOW_TRAFFIC);

                if (bounds != null) {
                    // The bounds are first adjusted for the menu overlay, then padded by the
                    // `map_padding` dimension converted to whole pixels.
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(Displayable.Util.adjustForMenu(context, bounds),
                            (int)context.getResources().getDimension(R.dimen.map_padding)));
                }
            } catch (IllegalArgumentException e) {
            }
        }

        @Override
        public void setVisible(boolean visible) {

        }

        @Override
        public LatLngBounds getBounds() {
            return bounds;
        }

        @Override
        public int describeContents() {
            // Neither field carries file descriptors.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // Writes in the same order the parcel constructor reads.
            parcel.writeParcelable(marker, flags);
            parcel.writeParcelable(bounds, flags);
        }
    }
}
