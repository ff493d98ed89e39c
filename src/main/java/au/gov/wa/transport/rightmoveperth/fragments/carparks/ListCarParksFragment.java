/*
 * Shows car parks as a menu list and as map markers, either every stored car park or only those in
 * Favourites. The menu is built first, a background loader starts once the view exists, and each
 * load result fills the CompoundMenu's content with one CarParkItem per car park when that content
 * is a ListMenu; the same list goes to the map. In favourites mode an add entry pushes a second,
 * unfiltered instance of this fragment. Tapping a car park item reaches viewCarPark, which pushes
 * the detail fragment.
 */
package au.gov.wa.transport.rightmoveperth.fragments.carparks;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

import au.com.bravarel.cellar.util.BasicLoader;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.fragments.MenuFragment;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.SimpleMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.TitleMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.TwoLineMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.menus.CompoundMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.ListMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.LoadingMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.menu.menus.SingletonMenu;
import au.gov.wa.transport.rightmoveperth.model.Favourites;
import au.gov.wa.transport.rightmoveperth.model.cellar.CarPark;
import au.gov.wa.transport.rightmoveperth.model.map.IncidentCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * Display a list of car parks.
 */
public final class ListCarParksFragment extends MenuFragment implements LoaderManager.LoaderCallbacks<List<CarPark>> {

    /** Boolean argument. Whether or not to show only those marked as favourites. */
    public static final String SHOW_FAVOURITES = "favourites";

    /** Whether or not to show only those marked as favourites. */
    boolean mShowFavouritesOnly;

    /** Create an instance. */
    public static ListCarParksFragment createInstance(boolean showFavouritesOnly) {
        // The bundle carries only the favourites flag, which onCreate reads back.
        final Bundle args = new Bundle();
        args.putBoolean(SHOW_FAVOURITES, showFavouritesOnly);

        final ListCarParksFragment f = new ListCarParksFragment();
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null, which holds for instances made by createInstance.
        mShowFavouritesOnly = getArguments().getBoolean(SHOW_FAVOURITES);
    }

    @Override
    protected Menu createMenu(final Context context) {
        final Menu menu;

        // Favourites mode gets a title plus a LoadingMenu whose fallback is the add entry. The
        // full list gets a title only.
        if (mShowFavouritesOnly) {
            menu = new CompoundMenu(new SingletonMenu(
                    new TitleMenuItem(R.id.menu_title_mycarparks, R.string.menu_title_mycarparks)),
                    new LoadingMenu().setFallback(
                            new SimpleMenuItem(R.id.menu_add_carpark, R.drawable.ic_add, R.string.menu_add_carpark)));
        }
        else {
            menu = new CompoundMenu(new TitleMenuItem(R.id.menu_title_carparks, R.string.menu_title_carparks));
        }

        return menu;
    }

    @Override
    public void onMenuItemSelected(Context context, View clickedView, Menu menu, MenuItem item) {
        // The add entry exists only in favourites mode. It opens the full list, with false, so the
        // user can pick a car park to view and save. Any other id goes to the superclass.
        if (item.getId() == R.id.menu_add_carpark) {
            getCallbacks().pushFragment(this, ListCarParksFragment.createInstance(false), "addCarPark");
        }
        else {
            super.onMenuItemSelected(context, clickedView, menu, item);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The id here matches CarParkLoader.ID, but onCreateLoader ignores the id and always
        // builds a CarParkLoader.
        BasicLoader.startLoader(getLoaderManager(), R.id.loader_carparks_basic, this);
    }

    @Override
    public Loader<List<CarPark>> onCreateLoader(int id, Bundle bundle) {
        // Relies on the fragment being attached, because getActivity supplies the loader's
        // context.
        return new CarParkLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<CarPark>> listLoader, List<CarPark> carparks) {
        final Menu menu = getMenu();

        // A null result leaves both the menu and the map as they were.
        if (carparks != null) {
            // First we want to copy just in case we change carparks
            carparks = new ArrayList<>(carparks);

            if (mShowFavouritesOnly) {
                final Favourites faves = Favourites.getInstance();
                // The return value is not used, so any narrowing happens to the copy passed in,
                // not to the loader's list.
                faves.filter(carparks);
            }

            if (menu instanceof CompoundMenu) {
                final Menu content = ((CompoundMenu) menu).getContent();
                if (content instanceof ListMenu) {
                    final ListMenu listMenu = (ListMenu) content;

                    final List<MenuItem> newItems = new ArrayList<>();
                    for (final CarPark carpark : carparks) {
                        newItems.add(new CarParkItem(carpark));
                    }

                    // The swap runs under the ListMenu's own monitor, so other code synchronizing
                    // on that menu never sees it mid-replace.
                    synchronized (listMenu) {
                        listMenu.replace(newItems);
                    }
                }
            }

            // The map gets the same filtered list even when the menu content is not a ListMenu.
            setMapContent(new IncidentCollection(carparks));
        }
    }

    @Override
    public void onLoaderReset(Loader<List<CarPark>> listLoader) {
    }

    public void viewCarPark(CarPark carpark) {
        if (carpark != null) {
            getCallbacks().pushFragment(this, ViewCarParkFragment.createInstance(carpark), "viewCarPark");
        }
    }

    /** Loader classes should be static to avoid memory leaks. */
    private static class CarParkLoader extends BasicLoader<List<CarPark>> {

        /**
         * Mirrors the id that onViewCreated passes to startLoader.
         */
        public static final int ID = R.id.loader_carparks_basic;

        public CarParkLoader(final Context context) {
            super(context, 0);
        }

        @Override
        public List<CarPark> loadInBackground() {
            // Runs on the loader's background thread and returns every CarPark stored in
            // MoveCellar.
            return MoveCellar.getInstance(getContext()).findAll(CarPark.class);
        }
    }

    public static class CarParkItem extends TwoLineMenuItem {

        /**
         * Rebuilds items from a Parcel through the Parcel constructor below.
         */
        public static final Parcelable.Creator<CarParkItem> CREATOR = new SimpleCreator<>(CarParkItem.class);
        public final CarPark mCarPark;

        public CarParkItem(final CarPark carpark) {
            // Id 0 means clicks are handled by onClick, not by an id match. The name must be
            // non-null because it is upper-cased for the first line.
            super(0, R.drawable.ic_car_park, carpark.getName().toUpperCase(), carpark.getLocation());
            mCarPark = carpark;
        }

        public CarParkItem(final Parcel in) {
            super(in);
            // Reads the car park after the superclass fields, in the same order that writeToParcel
            // writes them.
            mCarPark = in.readParcelable(CarParkItem.class.getClassLoader());
        }

        @Override
        public void writeToParcel(final Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(mCarPark, flags);
        }

        @Override
        public boolean onClick(Context context, MenuFragment menuFragment, Menu menu, View clickedView) {
            final boolean consume;

            // Inside this fragment a click opens the detail view and reports the click consumed.
            // Elsewhere TwoLineMenuItem decides.
            if (menuFragment instanceof ListCarParksFragment) {
                ((ListCarParksFragment) menuFragment).viewCarPark(mCarPark);
                consume = true;
            }
            else {
                consume = super.onClick(context, menuFragment, menu, clickedView);
            }

            return consume;
        }
    }
}
