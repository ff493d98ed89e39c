/*
 * Shows one car park's name, location, free and total bays, and lets the user add it to or remove
 * it from Favourites. The car park travels as a Parcelable argument from createInstance and is
 * unpacked in onCreate, before the menu is built, then also set as the map content. The menu's
 * last entry depends on whether the car park is currently a favourite. Either action updates
 * Favourites and pops this fragment.
 */
package au.gov.wa.transport.rightmoveperth.fragments.carparks;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.fragments.MenuFragment;
import au.gov.wa.transport.rightmoveperth.menu.items.DeleteMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.InformationMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.SimpleMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.TitleMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.menus.ListMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.model.Favourites;
import au.gov.wa.transport.rightmoveperth.model.cellar.CarPark;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Show the details of a specific car park.
 */
public final class ViewCarParkFragment extends MenuFragment {

    /** "Parcelable" constant for a car park. */
    public static final String PARCEL_CARPARK = "carpark";

    /** Displayed car park. */
    private CarPark mCarPark;

    /** Create an instance. */
    public static ViewCarParkFragment createInstance(CarPark carpark) {
        final ViewCarParkFragment f = new ViewCarParkFragment();

        final Bundle args = new Bundle();
        // Stored under PARCEL_CARPARK. onCreate throws if this key is absent.
        args.putParcelable(PARCEL_CARPARK, carpark);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null && args.containsKey(PARCEL_CARPARK)) {
            // Gives the bundle this app's class loader so it can unparcel a CarPark.
            args.setClassLoader(getClass().getClassLoader());
            mCarPark = args.getParcelable(PARCEL_CARPARK);
        }

        // Fails fast because createMenu and onMenuItemSelected use mCarPark without null checks.
        if (mCarPark == null) {
            throw new RuntimeException("Fragment requires a car park to display");
        }

        setMapContent(mCarPark);
    }

    @Override
    protected Menu createMenu(Context context) {
        final String name = mCarPark.getName();
        final String location = mCarPark.getLocation();
        final int free = mCarPark.getCurrentFreeSpaces();
        final int total = mCarPark.getTotalSpaces();

        final InformationMenuItem availMenu;

        // Stale availability adds a warning as the second line, but the free count is still shown.
        // For example, 12 free bays gives "Available Bays: 12" plus the warning.
        if (mCarPark.availabilityOutOfDate()) {
            availMenu = new InformationMenuItem(0, String.format("Available Bays: %d", free),
                R.string.carParkAvailabilityOutOfDate);
        }
        else {
            availMenu = new InformationMenuItem(0, String.format("Available Bays: %d", free));
        }

        // Wrapped in an ArrayList because Arrays.asList is fixed-size and one more entry is
        // appended below.
        final List<MenuItem> items = new ArrayList<>(Arrays.asList(
                new TitleMenuItem(R.id.menu_title_place_details, R.string.menu_title_place_details),
                new InformationMenuItem(R.id.menu_place_detail_name, name, location),
                availMenu,
                new InformationMenuItem(0, String.format("Total Bays: %d", total)),
                new TitleMenuItem(R.id.menu_title_manage, R.string.menu_title_manage)
        ));

        final Favourites faves = Favourites.getInstance();
        final boolean isFavourite = faves.contains(mCarPark);

        // Favourite status is read once, when the menu is built. Both actions pop the fragment
        // afterwards, so this menu is never refreshed in place.
        if (!isFavourite) {
            items.add(new SimpleMenuItem(R.id.menu_save_favourite, R.drawable.ic_add, R.string.menu_save_favourite));
        }
        else {
            items.add(new DeleteMenuItem(R.id.menu_remove_favourite, R.string.menu_remove_favourite));
        }

        return new ListMenu(-1, items);
    }

    @Override
    public void onMenuItemSelected(Context context, View clickedView, Menu menu, MenuItem item) {
        final Favourites faves = Favourites.getInstance();

        // Save and remove both change Favourites first and then pop. Other ids fall through to the
        // superclass.
        switch (item.getId()) {
            case R.id.menu_save_favourite: {
                faves.add(mCarPark);
                getCallbacks().popFragment(this);
                break;
            }
            case R.id.menu_remove_favourite: {
                faves.remove(mCarPark);
                getCallbacks().popFragment(this);
                break;
            }

            default: {
                super.onMenuItemSelected(context, clickedView, menu, item);
                break;
            }
        }
    }
}
