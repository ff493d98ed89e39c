/*
 * Shows one saved place: the map shows only that place, and the menu lists its name and address
 * plus a delete entry. The place travels in the argument bundle written by createInstance and read
 * back in onCreate. createMenu relies on location already being set there. Choosing delete asks
 * for confirmation, then removes the place through LocationManager and pops back, or shows a toast
 * if the delete fails.
 */
package au.gov.wa.transport.rightmoveperth.fragments.places;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.data.LocationManager;
import au.gov.wa.transport.rightmoveperth.fragments.MenuFragment;
import au.gov.wa.transport.rightmoveperth.menu.items.DeleteMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.InformationMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.TitleMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.menus.ListMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.model.SavedLocation;
import au.gov.wa.transport.rightmoveperth.util.Confirmation;

/**
 * Menu fragment for viewing details of a user's SavedLocation.
 */
public final class ViewPlaceFragment extends MenuFragment {

    /**
     * The bundle key shared by createInstance and onCreate.
     */
    public static final String PARCEL_LOCATION = "location";

    private SavedLocation location;

    /**
     * Use this instead of the constructor, because onCreate throws unless this argument is
     * present.
     */
    public static ViewPlaceFragment createInstance(SavedLocation location) {
        Bundle args = new Bundle();
        args.putParcelable(PARCEL_LOCATION, location);

        ViewPlaceFragment fragment = new ViewPlaceFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null && args.containsKey(PARCEL_LOCATION)) {
            // Gives the bundle this app's class loader, so it can rebuild the parcelled
            // SavedLocation.
            args.setClassLoader(getClass().getClassLoader());
            location = args.getParcelable(PARCEL_LOCATION);
        }

        if (location == null) {
            // Fails at once, because createMenu and the delete handler both dereference location.
            throw new RuntimeException("Fragment requires a location to display");
        }

        setMapContent(location);
    }

    @Override
    protected Menu createMenu(Context context) {
        // The rows are laid out top to bottom as the details title, name, address, the manage
        // title, then delete.
        MenuItem[] items = {
            new TitleMenuItem(R.id.menu_title_place_details, R.string.menu_title_place_details),
            new InformationMenuItem(R.id.menu_place_detail_name, location.toString(),
                    R.string.menu_place_detail_name),
            new InformationMenuItem(R.id.menu_place_detail_address,
                    location.routeLocation.toString(), R.string.menu_place_detail_address),
            new TitleMenuItem(R.id.menu_title_manage, R.string.menu_title_manage),
            new DeleteMenuItem(R.id.menu_delete, R.string.menu_delete)
        };
        return new ListMenu(items);
    }

    @Override
    public void onMenuItemSelected(final Context context, View clickedView, Menu menu,
            MenuItem item) {
        switch (item.getId()) {
            case R.id.menu_delete:
                // Nothing is removed until the user confirms; the listener runs later and uses the
                // captured context.
                Confirmation.confirm(context, R.string.confirm_delete_place_title,
                        R.string.confirm_delete_place, new Confirmation.OnConfirmedListener() {
                    @Override
                    public void onConfirmed() {
                        LocationManager manager = MoveCellar.getInstance(context,
                                LocationManager.class);
                        // True pops this screen off; false keeps it open and shows an error toast.
                        boolean deleted = manager.deleteLocation(location);
                        if (deleted) {
                            getCallbacks().popFragment(ViewPlaceFragment.this);
                        } else {
                            Toast.makeText(context, R.string.error_delete_location,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;

            default:
                // Every item other than delete gets the default handling.
                super.onMenuItemSelected(context, clickedView, menu, item);
                break;
        }
    }
}
