/*
 * Shows the user's saved places both as menu entries under a title and on the map. When the view
 * is created it starts a loader that fetches the saved locations from LocationManager on a
 * background thread. onLoadFinished wraps each place in a SavedLocationItem, swaps those into the
 * list part of the menu and puts the same list on the map. Clicking an item calls back into
 * manageLocation, which pushes a ViewPlaceFragment for that place.
 */
package au.gov.wa.transport.rightmoveperth.fragments.places;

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
import au.gov.wa.transport.rightmoveperth.data.LocationManager;
import au.gov.wa.transport.rightmoveperth.fragments.MenuFragment;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.TitleMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.TwoLineMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.menus.CompoundMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.ListMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.model.SavedLocation;
import au.gov.wa.transport.rightmoveperth.model.map.DisplayableCollection;

import java.util.ArrayList;
import java.util.List;

/**
 * Menu fragment for displaying the list of places the user has saved.
 */
public final class PlaceListFragment extends MenuFragment
        implements LoaderManager.LoaderCallbacks<List<SavedLocation>> {

    @Override
    protected Menu createMenu(Context context) {
        // Starts with only the title; entries are added later by onLoadFinished, and only if this
        // compound menu's content is a ListMenu.
        return new CompoundMenu(new TitleMenuItem(R.id.menu_title_my_places,
                R.string.menu_title_my_places));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Results are delivered to onLoadFinished on this fragment, which writes into both the
        // menu and the map. Forced: the activity's loader outlives this view and its places.
        BasicLoader.startLoader(getLoaderManager(), R.id.loader_places, null, this, true);
    }

    @Override
    public Loader<List<SavedLocation>> onCreateLoader(int id, Bundle args) {
        // The id is not checked; this fragment starts only the R.id.loader_places loader.
        return new SavedLocationLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<List<SavedLocation>> loader,
            List<SavedLocation> savedLocations) {
        Menu menu = getMenu();

        // A null result leaves both the menu and the map as they were.
        if (savedLocations != null) {
            if (menu instanceof CompoundMenu) {
                Menu content = ((CompoundMenu)menu).getContent();
                if (content instanceof ListMenu) {
                    ListMenu listMenu = (ListMenu) content;
                    // The items are built outside the lock, so the lock is held only for the swap
                    // itself.
                    List<MenuItem> newItems = new ArrayList<>(savedLocations.size());
                    for (SavedLocation location : savedLocations) {
                        newItems.add(new SavedLocationItem(location));
                    }
                    // Holding the list menu's own monitor keeps any other code that synchronizes
                    // on it from seeing the list halfway through the replace.
                    synchronized (listMenu) {
                        listMenu.replace(newItems);
                    }
                }
            }

            // The map is updated even when the menu's content is not a ListMenu.
            setMapContent(new DisplayableCollection(savedLocations));
        }
    }

    @Override
    public void onLoaderReset(Loader<List<SavedLocation>> loader) {
        // Don't care
    }

    /**
     * A null location is ignored; the place's string form becomes the tag passed to pushFragment.
     */
    public void manageLocation(SavedLocation location) {
        if (location != null) {
            getCallbacks().pushFragment(this, ViewPlaceFragment.createInstance(location),
                    location.toString());
        }
    }

    /**
     * Loader that loads a list of SavedLocations on a background thread.
     */
    private static class SavedLocationLoader extends BasicLoader<List<SavedLocation>> {

        public SavedLocationLoader(Context context) {
            super(context, 0);
        }

        @Override
        public List<SavedLocation> loadInBackground() {
            // Runs off the main thread, so getSavedLocations may block; the list it returns is
            // passed to onLoadFinished.
            LocationManager manager = MoveCellar.getInstance(getContext(), LocationManager.class);
            return manager.getSavedLocations();
        }
    }

    /**
     * Menu item for showing SavedLocations
     */
    public static class SavedLocationItem extends TwoLineMenuItem {

        /**
         * Android uses this creator to rebuild items that were written to a Parcel.
         */
        public static final Parcelable.Creator<SavedLocationItem> CREATOR =
                new SimpleCreator<>(SavedLocationItem.class);

        public final SavedLocation location;

        public SavedLocationItem(SavedLocation location) {
            // Uses menu id 0, shows the place's name in upper case as the first line and its
            // address as the second; a null location throws here.
            super(0, R.drawable.ic_fave, location.toString().toUpperCase(), location.address);
            this.location = location;
        }

        public SavedLocationItem(Parcel source) {
            super(source);
            // Must read in the same order that writeToParcel writes: the superclass fields first,
            // then the location.
            this.location = source.readParcelable(SavedLocationItem.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(location, flags);
        }

        @Override
        public boolean onClick(Context context, MenuFragment fragment, Menu menu, View view) {
            boolean handled;
            // Only inside a PlaceListFragment does a click open the place's details; in any other
            // fragment the default handling applies.
            if (fragment instanceof PlaceListFragment) {
                ((PlaceListFragment)fragment).manageLocation(location);
                handled = true;
            } else {
                handled = super.onClick(context, fragment, menu, view);
            }
            return handled;
        }
    }
}
