/*
 * Builds the root menu for adding and managing saved routes, places and car parks, and sends each
 * selection to the screen that handles it. Three entries are counting items whose subtitle shows
 * how many records exist. Each count is loaded on a background thread when the row view is
 * created, cached in the item, then posted back to the row's text view on the UI thread. The
 * selection handler reads that cached count so it can show a toast instead of opening an empty
 * list.
 */
package au.gov.wa.transport.rightmoveperth.fragments;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.data.Analytics;
import au.gov.wa.transport.rightmoveperth.data.LocationManager;
import au.gov.wa.transport.rightmoveperth.fragments.carparks.ListCarParksFragment;
import au.gov.wa.transport.rightmoveperth.fragments.places.AddPlaceFragment;
import au.gov.wa.transport.rightmoveperth.fragments.places.PlaceListFragment;
import au.gov.wa.transport.rightmoveperth.fragments.routes.AddRouteFragment;
import au.gov.wa.transport.rightmoveperth.fragments.routes.RouteListFragment;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.SimpleMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.TitleMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.TwoLineMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.menus.ListMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.model.Favourites;
import au.gov.wa.transport.rightmoveperth.model.cellar.Route;

import java.util.Locale;

public class RoutesFragment extends MenuFragment {

    @Override
    protected Menu createMenu(Context context) {
        // Title items split the list into three sections, routes, places and car parks, and each
        // section has an add entry followed by a manage entry that shows a count.
        return new ListMenu(new MenuItem[]{
                new TitleMenuItem(R.id.menu_title_routes, R.string.menu_title_routes),
                new TwoLineMenuItem(R.id.menu_add_route, R.drawable.ic_add, R.string.menu_add_route, R.string.menu_add_route_description),
                new TwoLineMenuItem(R.id.menu_record_route, R.drawable.ic_record_route, R.string.menu_record_route, R.string.menu_record_route_description),
                new CountingMenuItem(R.id.menu_manage_routes, R.drawable.ic_edit, R.string.menu_manage_routes, R.plurals.menu_manage_routes_count),
                new TitleMenuItem(R.id.menu_title_places, R.string.menu_title_places),
                new SimpleMenuItem(R.id.menu_add_place, R.drawable.ic_add, R.string.menu_add_place),
                new CountingMenuItem(R.id.menu_manage_places, R.drawable.ic_edit, R.string.menu_manage_places, R.plurals.menu_manage_places_count),
                new TitleMenuItem(R.id.menu_title_carparks, R.string.menu_title_carparks),
                new SimpleMenuItem(R.id.menu_add_carpark, R.drawable.ic_add, R.string.menu_add_carpark),
                new CountingMenuItem(R.id.menu_manage_carparks, R.drawable.ic_edit, R.string.menu_manage_carparks, R.plurals.menu_manage_carparks_count)
        });
    }

    @Override
    public boolean isRootMenu() {
        return true;
    }

    @Override
    public void onMenuItemSelected(Context context, View clickedView, Menu menu, MenuItem item) {
        // -1 marks an item without a count. A counting item whose load has not finished yet
        // reports -2. Only an exact 0 blocks navigation below, so a list still loading is opened
        // anyway.
        int count = (item instanceof CountingMenuItem ? ((CountingMenuItem) item).getCachedCount() : -1);
        switch (item.getId()) {
            case R.id.menu_add_route: {
                getCallbacks().pushFragment(this, AddRouteFragment.class);
                break;
            }
            case R.id.menu_record_route: {
                MoveCellar.getInstance(context, Analytics.class).recordScreen("SelectRoutesRecord");
                // Recording a route does not push a fragment here; it asks the host to show the
                // trips item instead.
                getCallbacks().showItem(R.id.btn_trips, true);
                break;
            }
            case R.id.menu_manage_routes: {
                if (count == 0) {
                    Toast.makeText(context, R.string.error_no_routes, Toast.LENGTH_SHORT).show();
                } else {
                    getCallbacks().pushFragment(this, RouteListFragment.class);
                }
                break;
            }
            case R.id.menu_add_place: {
                getCallbacks().pushFragment(this, AddPlaceFragment.class);
                break;
            }
            case R.id.menu_manage_places: {
                if (count == 0) {
                    Toast.makeText(context, R.string.error_no_places, Toast.LENGTH_SHORT).show();
                } else {
                    getCallbacks().pushFragment(this, PlaceListFragment.class);
                }
                break;
            }
            case R.id.menu_add_carpark: {
                // Both car park entries open the same list fragment, told apart by the flag passed
                // to createInstance and by separate back-stack tags.
                getCallbacks().pushFragment(this, ListCarParksFragment.createInstance(false), "addCarPark");
                break;
            }
            case R.id.menu_manage_carparks: {
                getCallbacks().pushFragment(this, ListCarParksFragment.createInstance(true), "manageCarParks");
                break;
            }
            // Ids not handled here, such as the section titles, fall through to the base class.
            default: {
                super.onMenuItemSelected(context, clickedView, menu, item);
                break;
            }
        }
    }

    /**
     * A two-line item whose subtitle shows a live record count. The count is cached so the
     * subtitle and the selection handler can read it without querying the data stores again.
     */
    public static final class CountingMenuItem extends TwoLineMenuItem {
        public static final Parcelable.Creator<CountingMenuItem> CREATOR = new SimpleCreator<>(CountingMenuItem.class);

        /**
         * Sentinel meaning the count has not been loaded yet. It is negative so it cannot clash
         * with a real size, and it is distinct from the -1 the selection handler uses for items
         * without a count.
         */
        private final int COUNT_LOADING = -2;

        private int cachedCount = COUNT_LOADING;

        public CountingMenuItem(int id, int icon, int title, int subTitle) {
            super(id, icon, title, subTitle);
        }

        public CountingMenuItem(int id, int icon, String title, String subTitle) {
            super(id, icon, title, subTitle);
        }

        /**
         * Reads the cached count after the superclass fields, in the same order writeToParcel
         * writes them; changing one order without the other corrupts the restored item.
         */
        public CountingMenuItem(Parcel parcel) {
            super(parcel);
            cachedCount = parcel.readInt();
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            super.writeToParcel(parcel, flags);
            parcel.writeInt(cachedCount);
        }

        public int getCachedCount() {
            return cachedCount;
        }

        /**
         * Queries the store that matches this item's id, caches the result and returns it. It is
         * called from a background thread in createView. Ids with no store give 0, which the
         * selection handler treats as an empty list.
         */
        public int getCount(Context context) {
            int count;
            switch (getId()) {
                case R.id.menu_manage_routes: {
                    // Routes are counted through the cellar by the simple class name; places and
                    // car parks are counted as the sizes of their loaded lists.
                    count = MoveCellar.getInstance(context).getCount(Route.class.getSimpleName(), true);
                    break;
                }
                case R.id.menu_manage_places: {
                    count = MoveCellar.getInstance(context, LocationManager.class).getRouteLocations().size();
                    break;
                }
                case R.id.menu_manage_carparks: {
                    count = Favourites.getInstance().getCarParks().size();
                    break;
                }
                default: {
                    count = 0;
                    break;
                }
            }
            cachedCount = count;
            return count;
        }

        @Override
        protected String getSubTitle(Context context) {
            int count = cachedCount;
            // Chooses the subtitle in order: "loading" while the count is the sentinel, then the
            // string title used as a format pattern, then a plural resource, then the bare number.
            // For example, a cached count of 3 with a plural resource gives the plural form for 3,
            // formatted with 3.
            return (count == COUNT_LOADING ? context.getString(R.string.loading) :
                    title != null ? String.format(Locale.ENGLISH, title, count) :
                            subTitleResource != 0 ? context.getResources().getQuantityString(subTitleResource, count, count) :
                                    Integer.toString(count));
        }

        @Override
        public View createView(View view, ViewGroup parent) {
            view = super.createView(view, parent);
            View subTitleView = view.findViewById(android.R.id.text2);
            if (subTitleView instanceof TextView) {
                final TextView textView = (TextView) subTitleView;
                final Context context = textView.getContext();
                // Tagging the text view with this item lets the worker thread detect whether a
                // recycled view now belongs to a different item before it writes the result.
                textView.setTag(R.id.key_menu_item, this);
                // Counting can hit storage, so it runs off the UI thread; only the setText call is
                // posted back to the view's thread.
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getCount(context);
                        if (textView.getTag(R.id.key_menu_item) == CountingMenuItem.this) {
                            textView.post(new Runnable() {
                                @Override
                                public void run() {
                                    textView.setText(getSubTitle(context));
                                }
                            });
                        }
                    }
                });
                // Maximum priority is set so the subtitle replaces the loading text as soon as
                // possible.
                t.setPriority(Thread.MAX_PRIORITY);
                t.start();
            }

            return view;
        }
    }
}
