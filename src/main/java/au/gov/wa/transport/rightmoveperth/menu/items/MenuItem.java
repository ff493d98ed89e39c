/*
 * Common contract for menu rows. Each item is Parcelable, has an id, says whether it can be
 * selected, and builds or refreshes its own row view from a recycled one. ITEM_CLASSES collects
 * menu item types from this package, together with item classes nested in fragments and menus,
 * into one ClassLoaderHack.
 */
package au.gov.wa.transport.rightmoveperth.menu.items;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import au.gov.wa.transport.rightmoveperth.fragments.DriveFragment;
import au.gov.wa.transport.rightmoveperth.fragments.IncidentsFragment;
import au.gov.wa.transport.rightmoveperth.fragments.RoutesFragment;
import au.gov.wa.transport.rightmoveperth.fragments.carparks.ListCarParksFragment;
import au.gov.wa.transport.rightmoveperth.fragments.incidents.CalendarFragment;
import au.gov.wa.transport.rightmoveperth.fragments.incidents.ProjectsFragment;
import au.gov.wa.transport.rightmoveperth.fragments.places.AddPlaceFragment;
import au.gov.wa.transport.rightmoveperth.fragments.places.PlaceListFragment;
import au.gov.wa.transport.rightmoveperth.fragments.routes.DirectionsListFragment;
import au.gov.wa.transport.rightmoveperth.fragments.routes.RouteListFragment;
import au.gov.wa.transport.rightmoveperth.menu.menus.BackMenu;
import au.gov.wa.transport.rightmoveperth.util.ClassLoaderHack;

public interface MenuItem extends Parcelable {

    /**
     * An interface field, so it is implicitly public, static and final and is created once when
     * MenuItem is initialized. It mixes interfaces, abstract classes and concrete classes.
     */
    ClassLoaderHack<MenuItem> ITEM_CLASSES = new ClassLoaderHack<>(
            MenuItem.class,
            AbstractMenuItem.class,
            ClickableMenuItem.class,
            InformationMenuItem.class,
            InputMenuItem.class,
            LocationMenuItem.class,
            RouteTypeMenuItem.class,
            SimpleMenuItem.class,
            TitleMenuItem.class,
            TwoLineMenuItem.class,
            ViewMenuItem.class,
            DeleteMenuItem.class,
            DisabledMenuItem.class,
            BackMenu.BackMenuItem.class,
            IncidentMenuItem.class,
            CalendarFragment.CalendarInstanceMenuItem.class,
            ProjectsFragment.ProjectMenuItem.class,
            AddPlaceFragment.AddPlaceLocationMenuItem.class,
            PlaceListFragment.SavedLocationItem.class,
            DirectionsListFragment.DirectionsMenuItem.class,
            RouteListFragment.SavedRouteItem.class,
            DriveFragment.SummaryInfoMenuItem.class,
            RoutesFragment.CountingMenuItem.class,
            IncidentsFragment.CountMenuItem.class,
            ListCarParksFragment.CarParkItem.class
    );

    /**
     * MenuAdapter.isEnabled returns this value for the item's row.
     */
    boolean isSelectable();

    /**
     * MenuAdapter uses it as the row id with stable ids, and getExistingView matches rows by it.
     */
    int getId();

    /**
     * view is the recycled row and may be null; the returned view is what the list shows.
     */
    View createView(View view, ViewGroup parent);

}
