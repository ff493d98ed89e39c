/*
 * Sends UI events and screen views to a Google Analytics tracker. The constructor gets the
 * tracker, makes it the default and builds a map from fragment classes to screen labels.
 * recordScreen(Fragment) looks up the fragment's exact class in that map and sends the label as
 * the screen name, while recordEvent sends a hit in the ui_event category. Fragments whose class
 * is not mapped are not recorded.
 */
package au.gov.wa.transport.rightmoveperth.data;

import android.content.Context;
import android.support.v4.app.Fragment;

import au.gov.wa.transport.rightmoveperth.fragments.IncidentsFragment;
import au.gov.wa.transport.rightmoveperth.fragments.RoutesFragment;
import au.gov.wa.transport.rightmoveperth.fragments.SettingsFragment;
import au.gov.wa.transport.rightmoveperth.fragments.TripsFragment;
import au.gov.wa.transport.rightmoveperth.fragments.incidents.CalendarFragment;
import au.gov.wa.transport.rightmoveperth.fragments.incidents.GlobalEventsFragment;
import au.gov.wa.transport.rightmoveperth.fragments.incidents.MetroIncidentsFragment;
import au.gov.wa.transport.rightmoveperth.fragments.incidents.NearbyIncidentsFragment;
import au.gov.wa.transport.rightmoveperth.fragments.incidents.ProjectsFragment;
import au.gov.wa.transport.rightmoveperth.fragments.incidents.ViewIncidentFragment;
import au.gov.wa.transport.rightmoveperth.fragments.places.AddPlaceFragment;
import au.gov.wa.transport.rightmoveperth.fragments.places.PlaceListFragment;
import au.gov.wa.transport.rightmoveperth.fragments.routes.AddRouteFragment;
import au.gov.wa.transport.rightmoveperth.fragments.routes.RouteListFragment;
import au.gov.wa.transport.rightmoveperth.util.Config;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.HashMap;
import java.util.Map;

public class Analytics {


    /**
     * Category shared by every event this class sends.
     */
    private static final String CATEGORY_UI_EVENT = "ui_event";

    public static final String SelectTabIncidents = "SelectTabIncidents";
    public static final String SelectTabRoutes = "SelectTabRoutes";
    public static final String SelectTabMove = "SelectTabMove";
    public static final String SelectSettings = "SelectSettings";

    public static final String ViewIncidentDetail = "ViewIncidentDetail";

    public static final String SelectIncidentsNearby = "SelectIncidentsNearby";
    public static final String SelectIncidentsAll = "SelectIncidentsAll";
    public static final String SelectIncidentsGeneral = "SelectIncidentsGeneral";
    public static final String SelectIncidentsCalendar = "SelectIncidentsCalendar";
    public static final String SelectIncidentsProjects = "SelectIncidentsProjects";
    public static final String SelectIncidentsOnRoutes = "SelectIncidentsOnRoutes";

    public static final String SelectRoutesAddRoute = "SelectRoutesAddRoute";
    public static final String SelectRoutesManageRoutes = "SelectRoutesManageRoutes";

    public static final String SelectRoutesRecord = "SelectRoutesRecord";
    public static final String SelectRoutesAddPlace = "SelectRoutesAddPlace";

    public static final String SelectRoutesManagePlaces = "SelectRoutesManagePlaces";
    public static final String SettingsNotificationsRoute = "SettingsNotificationsRoute";
    public static final String SettingsEventNotifications = "SettingsEventNotifications";
    public static final String SettingsSpokenNotifications = "SettingsSpokenNotifications";
    public static final String SettingsShareData = "SettingsShareData";

    public static final String MoveStartDriving = "MoveStartDriving";
    public static final String MoveStartTransit = "MoveStartTransit";
    public static final String MoveFinish = "MoveFinish";
    public static final String MoveSaved = "MoveSaved";
    public static final String MoveDiscarded = "MoveDiscarded";
    /**
     * Suffixes appended to an action by recordEvent(String, boolean).
     */
    public static final String On = "On";
    public static final String Off = "Off";

    public static final String OnboardFinishedWalkthrough = "OnboardFinishedWalkthrough";
    public static final String OnboardAnonData = "OnboardAnonData";

    private final Tracker tracker;
    /**
     * Keyed by exact runtime class, so a subclass of a mapped fragment gets no label.
     */
    private final Map<Class<? extends Fragment>, String> fragmentNames;

    public Analytics(Context context) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        tracker = analytics.getTracker("UA-XXXXXXXX-X");
        analytics.setDefaultTracker(tracker);

        // With dry run off, hits are really sent rather than only logged.
        analytics.setDryRun(false);
        // Logging detail comes from the build's config.
        analytics.getLogger().setLogLevel(Config.GA_LOG_LEVEL);

        fragmentNames = new HashMap<>();
        fragmentNames.put(IncidentsFragment.class, SelectTabIncidents);
        fragmentNames.put(NearbyIncidentsFragment.class, SelectIncidentsNearby);
        fragmentNames.put(MetroIncidentsFragment.class, SelectIncidentsAll);
        fragmentNames.put(GlobalEventsFragment.class, SelectIncidentsGeneral);
        fragmentNames.put(CalendarFragment.class, SelectIncidentsCalendar);
        fragmentNames.put(ProjectsFragment.class, SelectIncidentsProjects);
        fragmentNames.put(ViewIncidentFragment.class, ViewIncidentDetail);

        fragmentNames.put(RoutesFragment.class, SelectTabRoutes);
        fragmentNames.put(AddRouteFragment.class, SelectRoutesAddRoute);
        fragmentNames.put(RouteListFragment.class, SelectRoutesManageRoutes);
        fragmentNames.put(AddPlaceFragment.class, SelectRoutesAddPlace);
        fragmentNames.put(PlaceListFragment.class, SelectRoutesManagePlaces);

        fragmentNames.put(TripsFragment.class, SelectTabMove);

        fragmentNames.put(SettingsFragment.class, SelectSettings);
    }

    /**
     * Folds the flag into the action name: OnboardAnonData with true becomes OnboardAnonDataOn.
     */
    public void recordEvent(String action, boolean on) {
        recordEvent(action + (on ? On : Off));
    }

    public void recordEvent(String action) {
        // Event with no label and no value.
        tracker.send(MapBuilder.createEvent(CATEGORY_UI_EVENT, action, null, null).build());
    }

    public void recordScreen(Fragment fragment) {
        String label = fragmentNames.get(fragment.getClass());
        if (label != null) {
            // RouteListFragment maps to SelectRoutesManageRoutes, but when its goToIncidents() is
            // true the label becomes SelectIncidentsOnRoutes instead.
            switch (label) {
                case SelectRoutesManageRoutes:
                    if (fragment instanceof RouteListFragment && ((RouteListFragment) fragment).goToIncidents()) {
                        label = SelectIncidentsOnRoutes;
                    }
                    break;
            }

            recordScreen(label);
        }
    }

    public void recordScreen(String label) {
        // &cd is the screen name parameter; set on the tracker it stays for later hits, and the
        // app-view hit sent next carries it.
        tracker.set("&cd", label);
        tracker.send(MapBuilder.createAppView().build());
    }
}
