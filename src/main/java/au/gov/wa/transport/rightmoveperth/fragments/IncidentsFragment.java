/*
 * Builds the root incidents menu and feeds a map with incidents, projects and car parks, each
 * fetched by its own loader. wasLaidOut starts the three list loaders and the unread-count loader.
 * Each finished list is kept in its own field, and the three are merged again into one collection
 * for setMapContent. The kept lists survive recreation through the instance state bundle. Choosing
 * a menu entry saves the current layer filters in visibleLayers, resets the filter, hides the
 * filter menu and pushes the chosen screen; wasLaidOut later restores those filters. CountMenuItem
 * rows show the unread counts delivered through unreadCallbacks.
 */
package au.gov.wa.transport.rightmoveperth.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.com.bravarel.PathosMenu;
import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.BasicLoader;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.fragments.carparks.ListCarParksFragment;
import au.gov.wa.transport.rightmoveperth.fragments.incidents.CalendarFragment;
import au.gov.wa.transport.rightmoveperth.fragments.incidents.GlobalEventsFragment;
import au.gov.wa.transport.rightmoveperth.fragments.incidents.MetroIncidentsFragment;
import au.gov.wa.transport.rightmoveperth.fragments.incidents.NearbyIncidentsFragment;
import au.gov.wa.transport.rightmoveperth.fragments.incidents.ProjectsFragment;
import au.gov.wa.transport.rightmoveperth.fragments.routes.RouteListFragment;
import au.gov.wa.transport.rightmoveperth.loaders.CarParkLoader;
import au.gov.wa.transport.rightmoveperth.loaders.IncidentLoader;
import au.gov.wa.transport.rightmoveperth.loaders.ProjectLoader;
import au.gov.wa.transport.rightmoveperth.loaders.UnreadCountLoader;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.SimpleMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.TitleMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.menus.ListMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.model.map.IncidentCollection;
import au.gov.wa.transport.rightmoveperth.util.Config;

import java.lang.ref.WeakReference;
import java.util.List;

public class IncidentsFragment extends MenuFragment implements
    LoaderManager.LoaderCallbacks<List<Bottle>> {
  /**
   * Bundle keys for the three kept lists; onSaveInstanceState writes them and onCreate reads them
   * back.
   */
  private final static String PARCEL_INCIDENTS = "incidents";
  private final static String PARCEL_PROJECTS = "projects";
  private final static String PARCEL_CARPARKS = "carparks";

  /**
   * Last non-null result of each loader, or null until that loader first delivers; onLoadFinished
   * merges whichever are set.
   */
  private IncidentCollection incidents;
  private IncidentCollection projects;
  private IncidentCollection carparks;
  /**
   * Layer filter flags captured when a menu entry is chosen, three slots; stays null until the
   * first selection, so wasLaidOut restores nothing before that.
   */
  private boolean[] visibleLayers;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getMapContent() == null) {
      // If nobody else has set up the map, use a placeholder
      setMapContent(PLACEHOLDER);
    }

    if (savedInstanceState != null) {
      // The class loader is set so the bundle can rebuild IncidentCollection objects; keys that
      // were not saved come back as null, leaving the loaders to fill those fields.
      savedInstanceState.setClassLoader(getClass().getClassLoader());

      incidents = savedInstanceState.getParcelable(PARCEL_INCIDENTS);
      projects = savedInstanceState.getParcelable(PARCEL_PROJECTS);
      carparks = savedInstanceState.getParcelable(PARCEL_CARPARKS);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Null lists are skipped so a list that never loaded is not stored.
    if (incidents != null) {
      outState.putParcelable(PARCEL_INCIDENTS, incidents);
    }
    if (projects != null) {
      outState.putParcelable(PARCEL_PROJECTS, projects);
    }
    if (carparks != null) {
      outState.putParcelable(PARCEL_CARPARKS, carparks);
    }
  }

  @Override
  protected Menu createMenu(Context context) {
    ListMenu menu = new ListMenu(
        new TitleMenuItem(R.id.menu_title_incidents, R.string.menu_title_incidents),
        new CountMenuItem(R.id.menu_routes, R.drawable.ic_my_routes, R.string.menu_routes),
        new CountMenuItem(R.id.menu_local, R.drawable.ic_nearby, R.string.menu_local),
        new SimpleMenuItem(R.id.menu_metro, R.drawable.ic_metro, R.string.menu_metro),
        new TitleMenuItem(R.id.menu_title_other, R.string.menu_title_other),
        new SimpleMenuItem(R.id.menu_mycarparks, R.drawable.ic_car_park, R.string.menu_mycarparks),
        new SimpleMenuItem(R.id.menu_allcarparks, R.drawable.ic_car_park, R.string.menu_allcarparks),
        new CountMenuItem(R.id.menu_events, R.drawable.ic_events, R.string.menu_events),
        new SimpleMenuItem(R.id.menu_projects, R.drawable.ic_stadium, R.string.menu_projects));

    // The calendar entry is added at index 4 of the list built above, where index 0 is the first
    // title and index 4 the second title.
    if (Config.ALLOW_CALENDAR) {
      menu.add(4, new CountMenuItem(R.id.menu_calendar, R.drawable.ic_calendar, R.string.menu_calendar));
    }

    return menu;
  }

  @Override
  public boolean isRootMenu() {
    return true;
  }

  @Override
  public void onMenuItemSelected(Context context, View view, Menu menu, MenuItem item) {
    // The array is made on first use with all three layers on, then overwritten from the current
    // filters.
    if (visibleLayers == null) {
      visibleLayers = new boolean[]{true, true, true};
    }

    final boolean[] filters = getCallbacks().getCurrentFilters();
    // Filters are copied before resetIncidentFilter runs, so the values kept here are the ones
    // wasLaidOut gives back to restoreIncidentFilter.
    for (int i = 0; i < filters.length; ++i) {
      visibleLayers[i] = filters[i];
    }
    getCallbacks().resetIncidentFilter();

    PathosMenu layerMenu = getCallbacks().getFilterMenu();

    // Each known entry hides the layer filter menu before pushing its screen, and wasLaidOut shows
    // it again; routes and both car park lists are pushed as instances under a tag, the other
    // screens by class, and unknown ids go to the superclass.
    switch (item.getId()) {
      case R.id.menu_routes:
        layerMenu.setVisibility(View.INVISIBLE);
        getCallbacks().pushFragment(this,
            RouteListFragment.createInstance(true), RouteListFragment.class.getSimpleName());
        break;
      case R.id.menu_local:
        layerMenu.setVisibility(View.INVISIBLE);
        getCallbacks().pushFragment(this, NearbyIncidentsFragment.class);
        break;
      case R.id.menu_metro:
        layerMenu.setVisibility(View.INVISIBLE);
        getCallbacks().pushFragment(this, MetroIncidentsFragment.class);
        break;
      case R.id.menu_mycarparks:
        layerMenu.setVisibility(View.INVISIBLE);
        getCallbacks().pushFragment(this, ListCarParksFragment.createInstance(true), "manageCarParks");
        break;
      case R.id.menu_allcarparks:
        layerMenu.setVisibility(View.INVISIBLE);
        getCallbacks().pushFragment(this, ListCarParksFragment.createInstance(false), "addCarPark");
        break;
      case R.id.menu_events:
        layerMenu.setVisibility(View.INVISIBLE);
        getCallbacks().pushFragment(this, GlobalEventsFragment.class);
        break;
      case R.id.menu_projects:
        layerMenu.setVisibility(View.INVISIBLE);
        getCallbacks().pushFragment(this, ProjectsFragment.class);
        break;
      case R.id.menu_calendar:
        layerMenu.setVisibility(View.INVISIBLE);
        getCallbacks().pushFragment(this, CalendarFragment.class);
        break;
      default:
        super.onMenuItemSelected(context, view, menu, item);
        break;
    }
  }

  @Override
  public void wasLaidOut() {
    // Filters saved at the last menu selection are put back before the superclass handles the
    // layout.
    if (visibleLayers != null) {
      getCallbacks().restoreIncidentFilter(visibleLayers);
    }
    super.wasLaidOut();

    // Initialise AFTER we have a context AND are visible.
    BasicLoader.startLoader(getLoaderManager(), R.id.loader_incidents_search, this);
    // The three loaders share this fragment as callback and are told apart by id in onCreateLoader
    // and onLoadFinished.
    BasicLoader.startLoader(getLoaderManager(), R.id.loader_projects, this);
    BasicLoader.startLoader(getLoaderManager(), R.id.loader_carparks, this);

    getCallbacks().getFilterMenu().setVisibility(View.VISIBLE);

    // Unread counts use separate callbacks because their result type is an UnreadEntry, not a
    // list.
    UnreadCountLoader.start(getActivity(), unreadCallbacks);
  }

  @Override
  public Loader<List<Bottle>> onCreateLoader(int id, Bundle args) {
    // Without an attached activity, or for an id not handled here, no loader is created and null
    // is returned.
    final Activity context = getActivity();
    if (context != null) {
      switch (id) {
        case R.id.loader_incidents_search:
          return IncidentLoader.allIncidents(context);
        case R.id.loader_carparks:
          return new CarParkLoader(context);
        case R.id.loader_projects:
          return new ProjectLoader(context);
      }
    }
    return null;
  }

  @Override
  public synchronized void onLoadFinished(Loader<List<Bottle>> loader,
                                          List<Bottle> bottles) {
    // A null result leaves the stored list for that loader unchanged, but the map is still rebuilt
    // from the lists already held.
    if (bottles != null) {
      switch (loader.getId()) {
        case R.id.loader_incidents_search:
          incidents = new IncidentCollection(bottles);
          break;
        case R.id.loader_projects:
          projects = new IncidentCollection(bottles);
          break;
        case R.id.loader_carparks:
          carparks = new IncidentCollection(bottles);
          break;
      }
    }
    // Capacity is the sum of the held sizes; for example 5 incidents, no projects yet and 3 car
    // parks give 8, added in the order incidents, projects, car parks.
    IncidentCollection all = new IncidentCollection((incidents == null ? 0 : incidents.size())
        + (projects == null ? 0 : projects.size())
        + (carparks == null ? 0 : carparks.size()));
    if (incidents != null) {
      all.addAll(incidents);
    }
    if (projects != null) {
      all.addAll(projects);
    }
    if (carparks != null) {
      all.addAll(carparks);
    }

    // The map receives a fresh merged collection, so each finished loader redraws all three layers
    // together.
    setMapContent(all);
  }

  @Override
  public void onLoaderReset(Loader<List<Bottle>> loader) {
  }

  /**
   * Menu row that shows a count badge: -1 means not yet known and shows a spinner, 0 hides both
   * badge and spinner, 1 to 99 show the number, and above 99 a fixed string resource.
   */
  public static final class CountMenuItem extends SimpleMenuItem {
    public static final Parcelable.Creator<CountMenuItem> CREATOR
        = new SimpleCreator<>(CountMenuItem.class);

    /**
     * Starts at -1 so a freshly built row shows the spinner until a count arrives.
     */
    private int count = -1;
    /**
     * Weak references to the row's views so the item does not keep recycled or destroyed views
     * alive.
     */
    private WeakReference<TextView> textView;
    private WeakReference<ProgressBar> progressBar;

    public CountMenuItem(int id, int icon, int text) {
      super(id, icon, text);
    }

    /**
     * Reads count after the superclass fields, matching the order writeToParcel writes them.
     */
    public CountMenuItem(Parcel in) {
      super(in);
      count = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeInt(count);
    }

    public void setCount(int count) {
      // Written under the item's lock, which setText also holds while reading count.
      synchronized (this) {
        this.count = count;
      }

      // The view is refreshed only when its tag still points at this item, since a list row may
      // have been rebound to another item after createView; otherwise the new count shows the next
      // time createView runs.
      if (textView != null) {
        final TextView textView = this.textView.get();
        if (textView != null) {
          Object menuItem = textView.getTag(R.id.key_menu_item);
          if (menuItem instanceof WeakReference) {
            menuItem = ((WeakReference) menuItem).get();
          }
          if (menuItem == this) {
            // progressBar.get() may return null; setText then updates only the text view.
            setText(textView, progressBar.get());
          }
        }
      }
    }

    @Override
    protected int getViewResource() {
      return R.layout.list_item_count;
    }

    /**
     * Example: count 150 shows the too-many string; count 7 shows "7" and hides the spinner; count
     * 0 hides both; count -1 hides the text and shows the spinner.
     */
    private synchronized void setText(TextView textView, ProgressBar progressBar) {
      if (count > 0) {
        if (count > 99) {
          textView.setText(R.string.error_too_many_unread);
        } else {
          textView.setText(Integer.toString(Math.min(count, 99)));
        }
        textView.setVisibility(View.VISIBLE);
        if (progressBar != null) {
          progressBar.setVisibility(View.GONE);
        }
      } else {
        textView.setVisibility(View.GONE);
        if (progressBar != null) {
          progressBar.setVisibility(count < 0 ? View.VISIBLE : View.GONE);
        }
      }
    }

    @Override
    public View createView(View convertView, ViewGroup parent) {
      View view = super.createView(convertView, parent);

      // Only layouts whose count view is a TextView get the badge; the tag holds a weak reference
      // to this item, which setCount compares against.
      final View countView = view.findViewById(R.id.count);
      if (countView instanceof TextView) {
        textView = new WeakReference<>((TextView) countView);
        final ProgressBar progressBar
            = (ProgressBar) view.findViewById(R.id.progress_list_item);
        this.progressBar = new WeakReference<>(progressBar);
        countView.setTag(R.id.key_menu_item, new WeakReference<>(this));
        setText((TextView) countView, progressBar);
      }

      return view;
    }
  }

  private final LoaderManager.LoaderCallbacks<UnreadCountLoader.UnreadEntry>
      unreadCallbacks = new LoaderManager.LoaderCallbacks<UnreadCountLoader.UnreadEntry>() {
    @Override
    public Loader<UnreadCountLoader.UnreadEntry> onCreateLoader(int id, Bundle args) {
      final FragmentActivity context = getActivity();
      // Only the count loader id is handled; the loader also receives the activity's loader
      // manager.
      if (context != null && id == R.id.loader_count) {
        return new UnreadCountLoader(context, context.getSupportLoaderManager());
      }
      return null;
    }

    @Override
    public void onLoadFinished(Loader<UnreadCountLoader.UnreadEntry> loader, UnreadCountLoader.UnreadEntry data) {
      // The entry's itemId picks the CountMenuItem in the current menu; ids with no count item are
      // ignored.
      final CountMenuItem item = Menu.Util.find(getMenu(), data.itemId, CountMenuItem.class);
      if (item != null) {
        item.setCount(data.count);
      }
    }

    @Override
    public void onLoaderReset(Loader<UnreadCountLoader.UnreadEntry> loader) {
    }
  };
}
