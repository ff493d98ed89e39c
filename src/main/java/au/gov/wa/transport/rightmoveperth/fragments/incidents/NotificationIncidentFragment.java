/*
 * Shows the incidents linked to a set of notification strings. createInstance stores them as
 * arguments through NotificationIncidentLoader.makeArgs. After layout those same arguments feed a
 * NotificationIncidentLoader, whose incident list goes straight to displayIncidents. Time
 * filtering is off, so every returned incident is listed and none are removed.
 */
package au.gov.wa.transport.rightmoveperth.fragments.incidents;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import au.com.bravarel.cellar.util.BasicLoader;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.loaders.NotificationIncidentLoader;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;

import java.util.List;

public class NotificationIncidentFragment extends IncidentListFragment implements
    LoaderManager.LoaderCallbacks<List<Incident>> {
  public static NotificationIncidentFragment createInstance(String[] notifications) {
    NotificationIncidentFragment frag = new NotificationIncidentFragment();
    // The fragment must be built here; wasLaidOut passes getArguments() to the loader, and the
    // plain constructor leaves them unset.
    frag.setArguments(NotificationIncidentLoader.makeArgs(notifications));
    return frag;
  }

  public NotificationIncidentFragment() {
    super();
  }

  @Override
  public void wasLaidOut() {
    super.wasLaidOut();
    if (isLoading()) {
      BasicLoader.startLoader(getLoaderManager(), R.id.loader_incidents_notif, getArguments(),
                              this, false);
    }
  }

  @Override
  public Loader<List<Incident>> onCreateLoader(int id, Bundle args) {
    Activity activity = getActivity();
    // Null is returned when the fragment is detached or for any other id.
    return activity == null || id != R.id.loader_incidents_notif ? null :
        new NotificationIncidentLoader(activity, args);
  }

  @Override
  public void onLoadFinished(Loader<List<Incident>> bottleLoader, List<Incident> incidents) {
    switch (bottleLoader.getId()) {
      case R.id.loader_incidents_notif:
        displayIncidents(getMenu(), incidents);
        break;
    }
  }

  @Override
  protected boolean shouldFilterTimes() {
    // With false, displayIncidents shows one section, sorted newest start first, with no headers.
    return false;
  }

  @Override
  public void onLoaderReset(Loader<List<Incident>> bottleLoader) {
    // nothing
  }
}
