/*
 * Reloads incidents around the user as the location changes. After layout it registers with
 * MoveCellar as a location listener, and it removes itself in onPause. A fix at least
 * TRIGGER_RELOAD metres from the last load point starts the RPC loader with a SEARCH_M search
 * distance via the inherited loaderCallbacks, so results flow through the base displayIncidents.
 * Any IncidentCollection stored as map content is flagged to include the user.
 */
package au.gov.wa.transport.rightmoveperth.fragments.incidents;

import android.location.Location;

import au.com.bravarel.cellar.util.BasicLoader;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.loaders.RPCIncidentLoader;
import au.gov.wa.transport.rightmoveperth.model.map.Displayable;
import au.gov.wa.transport.rightmoveperth.model.map.IncidentCollection;

import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;

public class NearbyIncidentsFragment extends IncidentListFragment
    implements LocationSource.OnLocationChangedListener {
  /**
   * Search distance passed to RPCIncidentLoader.getArgs with each reload.
   */
  public static final int SEARCH_M = 1500;

  /**
   * Compared with Location.distanceBetween, which reports metres.
   */
  private static final int TRIGGER_RELOAD = 100;

  /**
   * Id returned by addLocationListener; it is needed to unregister in onPause.
   */
  private int listenerId;

  /**
   * Null until the first load, so the first non-null fix always triggers one.
   */
  private LatLng lastLoad;

  public NearbyIncidentsFragment() {
    super();
  }

  @Override
  public void wasLaidOut() {
    super.wasLaidOut();
    MoveCellar cellar = MoveCellar.getInstance(getActivity());
    listenerId = cellar.addLocationListener(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    MoveCellar.getInstance(getActivity()).removeLocationListener(listenerId);
  }

  @Override
  public void onLocationChanged(Location location) {
    if (location != null) {
      // Check distance
      LatLng thisLocation = new LatLng(location.getLatitude(), location.getLongitude());
      if (lastLoad != null) {
        float[] distance = new float[1];
        Location.distanceBetween(lastLoad.latitude, lastLoad.longitude, thisLocation.latitude,
            thisLocation.longitude, distance);
        // Example: 60 m from the last load skips the reload, while 150 m reloads.
        if (distance[0] < TRIGGER_RELOAD) {
          return;
        }
      }

      BasicLoader.startLoader(getLoaderManager(), R.id.loader_incidents_local,
                              RPCIncidentLoader.getArgs(thisLocation, SEARCH_M, true),
                              loaderCallbacks, false);

      // Updated only when a load starts, so small moves add up against the last load point rather
      // than the previous fix.
      lastLoad = thisLocation;
    }
  }

  @Override
  public void setMapContent(Displayable mapContent) {
    // The flag is set before the base stores the content, covering every IncidentCollection the
    // base's displayIncidents passes in.
    if (mapContent instanceof IncidentCollection) {
      ((IncidentCollection)mapContent).setIncludeUser(true);
    }
    super.setMapContent(mapContent);
  }
}
