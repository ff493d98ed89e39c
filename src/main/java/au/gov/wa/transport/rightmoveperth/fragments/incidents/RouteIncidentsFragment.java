/*
 * Shows the incidents on one route. createInstance packs the route, and any other routes as
 * SimpleLines, into the arguments. onCreate unpacks them into map content: the other routes plus
 * this route, or the route alone. After layout, route.incidents is listed as-is through an
 * override that never touches the map. Selecting an incident pushes a ViewIncidentFragment for the
 * route and incident, and lookupIncident searches the route's incidents before falling back to the
 * base.
 */
package au.gov.wa.transport.rightmoveperth.fragments.incidents;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import au.gov.wa.transport.rightmoveperth.menu.items.IncidentMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.menu.menus.ListMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.model.cellar.DisplayRoute;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;
import au.gov.wa.transport.rightmoveperth.model.map.Displayable;
import au.gov.wa.transport.rightmoveperth.model.map.DisplayableCollection;
import au.gov.wa.transport.rightmoveperth.model.map.SimpleLine;

import java.util.ArrayList;
import java.util.List;

public class RouteIncidentsFragment extends IncidentListFragment {
  /**
   * Bundle keys written in createInstance and read back in onCreate.
   */
  private static final String PARCEL_ROUTE = "route";
  private static final String W_LIST_OTHER = "other_routes";

  private DisplayRoute route;

  public static RouteIncidentsFragment createInstance(DisplayRoute route, List<DisplayRoute> otherRoutes) {
    Bundle args = new Bundle();

    args.putParcelable(PARCEL_ROUTE, route);

    // With null or no other routes the key is omitted, so onCreate shows the route alone.
    if (otherRoutes != null && otherRoutes.size() > 0) {
      List<SimpleLine> displayable = new ArrayList<>(otherRoutes.size());
      for (DisplayRoute otherRoute : otherRoutes) {
        displayable.add(new SimpleLine(false, otherRoute.getPath(), otherRoute.colour));
      }
      // Wrapped in Displayable.Wrapper so the list goes into the Bundle as a single Parcelable.
      args.putParcelable(W_LIST_OTHER, new Displayable.Wrapper(displayable));
    }

    RouteIncidentsFragment frag = new RouteIncidentsFragment();
    frag.setArguments(args);
    return frag;
  }

  public RouteIncidentsFragment() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Arguments must be present, as createInstance sets them; the plain constructor leaves them
    // unset.
    Bundle args = getArguments();
    // Setting the class loader lets getParcelable rebuild app types such as DisplayRoute when the
    // bundle is unparcelled.
    args.setClassLoader(getClass().getClassLoader());
    route = args.getParcelable(PARCEL_ROUTE);

    if (args.containsKey(W_LIST_OTHER)) {
      DisplayableCollection<Displayable> content = new DisplayableCollection<>();
      //noinspection unchecked
      content.addAll(Displayable.Wrapper.unwrapCollection(
          (Displayable.Wrapper)args.getParcelable(W_LIST_OTHER)));
      // The route is added last, after every other route line.
      content.add(route);
      setMapContent(content);
    } else {
      // Replaces the placeholder the base onCreate may have set.
      setMapContent(route);
    }
  }

  @Override
  public void wasLaidOut() {
    super.wasLaidOut();
    // A null route passes null, which clears the menu.
    displayIncidents(getMenu(), route == null ? null : route.incidents);
  }

  @Override
  public void onMenuItemSelected(Context context, View v, Menu m, MenuItem menuItem) {
    if (menuItem instanceof IncidentMenuItem) {
      // The tag includes the route id, so this path requires a non-null route.
      getCallbacks().pushFragment(this,
                                  ViewIncidentFragment.createInstance(route,
                                      ((IncidentMenuItem)menuItem).getIncident()),
                                  ViewIncidentFragment.class.getName() + route.getId());
    } else {
      super.onMenuItemSelected(context, v, m, menuItem);
    }
  }

  @Override
  public Incident lookupIncident(String markerId) {
    Incident incident = null;
    if (markerId != null) {
      // Marker ids are matched with equals, the first match wins, and a null markerId returns null
      // without the fallback.
      if (route.incidents != null) {
        for (Incident marker : route.incidents) {
          if (markerId.equals(marker.getMarkerId())) {
            incident = marker;
            break;
          }
        }
      }
      if (incident == null) {
        // Falls back to the base lookup, which reads the current map content.
        incident = super.lookupIncident(markerId);
      }
    }
    return incident;
  }

  @Override
  protected void displayIncidents(Menu menu, List<Incident> incidents) {
    // Unlike the base, the map content set in onCreate is left alone, and items keep the order of
    // the given list with no sorting or time filtering.
    if (incidents == null || incidents.size() <= 0) {
      if (menu instanceof ListMenu) {
        ((ListMenu)menu).clear();
      }
    } else {
      List<IncidentMenuItem> items = new ArrayList<>(incidents.size());
      for (Incident incident : incidents) {
        items.add(new IncidentMenuItem(incident));
      }
      if (menu instanceof ListMenu) {
        ((ListMenu)menu).replace(items);
      }
    }
  }
}
