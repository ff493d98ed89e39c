/*
 * Base for incident screens that turns a list of incidents into a sorted, sectioned menu and a map
 * collection. Subclasses get incidents from their own loaders or through the shared
 * loaderCallbacks, and every path ends in displayIncidents. That method splits incidents into
 * current and upcoming against one timestamp, unless shouldFilterTimes returns false, and drops
 * the rest. It then sorts both groups, rebuilds the ListMenu and stores an IncidentCollection as
 * map content. lookupIncident reads that map content back, so it can only resolve markers after
 * such a collection has been stored.
 */
package au.gov.wa.transport.rightmoveperth.fragments.incidents;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import au.gov.wa.transport.rightmoveperth.MainActivity;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.fragments.MenuFragment;
import au.gov.wa.transport.rightmoveperth.loaders.RPCIncidentLoader;
import au.gov.wa.transport.rightmoveperth.menu.items.DisabledMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.IncidentMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.TitleMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.menus.ListMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.LoadingMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;
import au.gov.wa.transport.rightmoveperth.model.map.Displayable;
import au.gov.wa.transport.rightmoveperth.model.map.DisplayableCollection;
import au.gov.wa.transport.rightmoveperth.model.map.IncidentCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class IncidentListFragment extends MenuFragment implements MainActivity.ListsIncidents {
  /**
   * Orders by start time, then by end time; a null incident sorts before any non-null one, and so
   * does a null date. Example: starts 09:00 vs 10:00 gives -1; equal starts with ends null vs
   * 11:00 also gives -1.
   */
  private static final Comparator<IncidentMenuItem> ASCENDING = new Comparator<IncidentMenuItem>() {
    @Override
    public int compare(IncidentMenuItem lhs, IncidentMenuItem rhs) {
      Incident lIncident = lhs.getIncident(), rIncident = rhs.getIncident();
      int comparison;

      if (lIncident == null) {
        if (rIncident == null) {
          comparison = 0;
        } else {
          comparison = -1;
        }
      } else if (rIncident == null) {
        comparison = 1;
      } else {
        comparison = compareDates(lIncident.getStartTime(), rIncident.getStartTime());
        if (comparison == 0) {
          comparison = compareDates(lIncident.getEndTime(), rIncident.getEndTime());
        }
      }

      return comparison;
    }

    private int compareDates(Date lhs, Date rhs) {
      int comparison;
      if (lhs == null) {
        if (rhs == null) {
          comparison = 0;
        } else {
          comparison = -1;
        }
      } else if (rhs == null) {
        comparison = 1;
      } else if (lhs.equals(rhs)) {
        comparison = 0;
      } else if (lhs.before(rhs)) {
        comparison = -1;
      } else {
        comparison = 1;
      }
      return comparison;
    }
  };
  /**
   * Reverse of ASCENDING: latest start first, with null incidents and null dates last.
   */
  private static final Comparator<IncidentMenuItem> DESCENDING = Collections.reverseOrder(ASCENDING);

  /**
   * Shared callbacks for subclasses that load through RPCIncidentLoader, as
   * NearbyIncidentsFragment does. A loader is created only when the activity is a MainActivity and
   * the id is one RPCIncidentLoader accepts; otherwise the result is null.
   */
  protected final LoaderManager.LoaderCallbacks<List<Incident>> loaderCallbacks
      = new LoaderManager.LoaderCallbacks<List<Incident>>() {
    @Override
    public Loader<List<Incident>> onCreateLoader(int id, Bundle args) {
      Activity activity = IncidentListFragment.this.getActivity();
      return !(activity instanceof MainActivity) || !RPCIncidentLoader.isAppropriateId(id) ? null :
          new RPCIncidentLoader(activity, args);
    }

    @Override
    public void onLoadFinished(Loader<List<Incident>> listLoader, List<Incident> incidents) {
      IncidentListFragment.this
          .displayIncidents(IncidentListFragment.this.getMenu(), incidents);
    }

    @Override
    public void onLoaderReset(Loader<List<Incident>> listLoader) {
      // nothing
    }
  };

  public IncidentListFragment() {
    super();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps any content already present; subclasses that set content after calling super.onCreate
    // replace this placeholder.
    if (getMapContent() == null) {
      setMapContent(MenuFragment.PLACEHOLDER);
    }
  }

  @Override
  protected Menu createMenu(Context context) {
    // The menu starts as a LoadingMenu whose fallback is a disabled "no incidents" item.
    return new LoadingMenu().setFallback(new DisabledMenuItem(R.id.menu_no_incidents,
        R.drawable.ic_incident, R.string.error_no_incidents));
  }

  /**
   * Hook: returning false lists every incident as current, with no dropping of past ones.
   */
  protected boolean shouldFilterTimes() {
    return true;
  }

  protected void displayIncidents(Menu menu, List<Incident> incidents) {
    // With null or empty input the map is emptied, and the menu is cleared only if it is already a
    // ListMenu.
    if (incidents == null || incidents.size() <= 0) {
      setMapContent(new DisplayableCollection(0));
      if (menu instanceof ListMenu) {
        ((ListMenu)menu).clear();
      }
    } else {
      List<IncidentMenuItem> currentItems = new ArrayList<>(incidents.size());
      List<IncidentMenuItem> upcomingItems = new ArrayList<>(incidents.size());

      if (shouldFilterTimes()) {
        // A single "now" is used, so every incident is judged against the same instant.
        Date now = new Date();
        List<Incident> extraIncidents = new ArrayList<>(0);
        for (Incident incident : incidents) {
          if (incident.isCurrent(now)) {
            currentItems.add(new IncidentMenuItem(incident));
          } else if(incident.isCurrentOrUpcoming(now)) {
            upcomingItems.add(new IncidentMenuItem(incident));
          } else {
            extraIncidents.add(incident);
          }
        }
        // This mutates the caller's list, so the map collection built below also excludes past
        // incidents; the list must therefore support removal.
        incidents.removeAll(extraIncidents);
      } else {
        for (Incident incident : incidents) {
          currentItems.add(new IncidentMenuItem(incident));
        }
      }
      // Current items show newest start first, while upcoming items show soonest start first.
      Collections.sort(currentItems, DESCENDING);
      Collections.sort(upcomingItems, ASCENDING);
      ListMenu listMenu = ListMenu.getListMenu(menu);
      if (currentItems.size() > 0) {
        if (upcomingItems.size() > 0) {
          // The +2 leaves room for the two title rows; headers appear only when both sections are
          // non-empty, and a single section is shown without one.
          List<MenuItem> menuItems = new ArrayList<>(currentItems.size() + upcomingItems.size() + 2);
          menuItems.add(new TitleMenuItem(R.id.menu_incidents_current,
                                          R.string.menu_incidents_current));
          menuItems.addAll(currentItems);
          menuItems.add(new TitleMenuItem(R.id.menu_incidents_upcoming,
                                          R.string.menu_incidents_upcoming));
          menuItems.addAll(upcomingItems);
          listMenu.replace(menuItems);
        } else {
          listMenu.replace(currentItems);
        }
      } else if (upcomingItems.size() > 0) {
        listMenu.replace(upcomingItems);
      } else {
        // Reached when filtering removed every incident; the map still receives an
        // IncidentCollection of the now-empty list.
        listMenu.clear();
      }
      setMapContent(new IncidentCollection(incidents));
    }
  }

  @Override
  public Incident lookupIncident(String markerId) {
    Incident incident;
    Displayable content = super.getMapContent();

    // Only IncidentCollection content can resolve marker ids; the placeholder or an empty
    // DisplayableCollection yields null.
    if (content instanceof IncidentCollection) {
      incident = ((IncidentCollection)content).lookupMarker(markerId);
    } else {
      incident = null;
    }

    return incident;
  }
}
