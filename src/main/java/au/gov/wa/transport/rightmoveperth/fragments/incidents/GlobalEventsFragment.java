/*
 * Loads global events through a loader once the fragment has been laid out, keeps only the loaded
 * bottles that are Incident instances, and passes them to the inherited list display. It then
 * always replaces the map content with an empty collection, so these events appear in the list but
 * never on the map.
 */
package au.gov.wa.transport.rightmoveperth.fragments.incidents;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.BasicLoader;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.loaders.IncidentLoader;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;
import au.gov.wa.transport.rightmoveperth.model.map.DisplayableCollection;

import java.util.ArrayList;
import java.util.List;

public class GlobalEventsFragment extends IncidentListFragment implements
    LoaderManager.LoaderCallbacks<List<Bottle>> {
  public GlobalEventsFragment() {
    super();
  }

  @Override
  public void wasLaidOut() {
    super.wasLaidOut();
    // The load starts only after layout, and this fragment is the callback, so results arrive in
    // onLoadFinished below.
    BasicLoader.startLoader(getLoaderManager(), R.id.loader_incidents_global, null, this, false);
  }

  @Override
  public Loader<List<Bottle>> onCreateLoader(int id, Bundle args) {
    Activity activity = getActivity();
    // Returns null when the fragment is detached or the id is not the global-events id, so no
    // other loader can be created here.
    return activity == null || id != R.id.loader_incidents_global ? null :
        IncidentLoader.globalEvents(activity);
  }

  @Override
  public void onLoadFinished(Loader<List<Bottle>> bottleLoader, List<Bottle> bottles) {
    switch (bottleLoader.getId()) {
      case R.id.loader_incidents_global:
        if (bottles != null) {
          // Bottles that are not Incident are dropped silently; an empty result still goes through
          // displayIncidents, which clears the menu.
          List<Incident> incidents = new ArrayList<>(bottles.size());
          for (Bottle bottle : bottles) {
            if (bottle instanceof Incident) {
              incidents.add((Incident)bottle);
            }
          }
          displayIncidents(getMenu(), incidents);
        } else {
          displayIncidents(getMenu(), null);
        }
        break;
    }
  }

  @Override
  public void onLoaderReset(Loader<List<Bottle>> bottleLoader) {
    // nothing
  }

  @Override
  protected void displayIncidents(Menu menu, List<Incident> incidents) {
    super.displayIncidents(menu, incidents);
    // This runs after super, discarding the IncidentCollection the base set, so lookupIncident
    // here always finds nothing.
    setMapContent(new DisplayableCollection(0));
  }
}
