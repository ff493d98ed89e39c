/*
 * Exercises the routes tab through the real MainActivity under Robolectric. This covers adding
 * routes from typed addresses, map picks, saved places and the GPS fix, searching them, and
 * saving, viewing and deleting routes and places. Every test starts from launch(), which stores
 * one breakdown incident on the server, marks onboarding done and opens the routes panel. The
 * helpers find menu rows by item id or label, fill address fields through their suggestion lists,
 * and read the map and the local store. A Geocoder shadow answers every reverse lookup with the
 * same Bentley address, which is why map picks read as Kent St.
 */
package au.gov.wa.transport.rightmoveperth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import au.com.bravarel.cellar.data.CachingDataSource;
import au.gov.wa.transport.rightmoveperth.data.LocationManager;
import au.gov.wa.transport.rightmoveperth.fragments.MenuFragment;
import au.gov.wa.transport.rightmoveperth.fragments.incidents.RouteIncidentsFragment;
import au.gov.wa.transport.rightmoveperth.fragments.routes.RouteListFragment;
import au.gov.wa.transport.rightmoveperth.fragments.routes.ViewRouteFragment;
import au.gov.wa.transport.rightmoveperth.model.RouteLocation;
import au.gov.wa.transport.rightmoveperth.model.SavedLocation;
import au.gov.wa.transport.rightmoveperth.model.cellar.Route;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RoutesJobsTest.StreetDirectory.class)
public class RoutesJobsTest {
	/** The phone's geocoder: the street at any point is Kent St, Bentley. */
	@Implements(Geocoder.class)
	public static class StreetDirectory {
		/**
		 * Ignores its arguments and always returns a single address, so results never depend on
		 * the point looked up or on max.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			Address address = new Address(Locale.ENGLISH);
			address.setAddressLine(0, "Kent St");
			address.setAddressLine(1, "Bentley WA 6102");
			return Collections.singletonList(address);
		}
	}

	/**
	 * Reassigned by tests that build or reclaim their own screen, so the helpers always act on the
	 * current one.
	 */
	private MainActivity activity;

	@Before
	public void launch() {
		// a breakdown known by its centre only, on Riverside Medical Centre's side of both routes
		JSONObject breakdown = new JSONObject();
		// The incident has only a centre point. Its start is 600 s before now, because the
		// timestamp is in seconds (millis / 1000).
		breakdown.put("docid", "Incident|breakdown-mounts-bay");
		breakdown.put("type", "Incident");
		breakdown.put("title", "Breakdown: Mill Point Rd");
		breakdown.put("incident_type", "c");
		breakdown.put("centre_x", 115.8519);
		breakdown.put("centre_y", -31.99);
		breakdown.put("start_timestamp", System.currentTimeMillis() / 1000 - 600);
		Device.server().put(breakdown);
		// Marking onboarding done before the launch keeps MainActivity from handing off to
		// OnboardActivity.
		Device.onboarded();
		activity = Device.launch();
		Device.tap(activity.findViewById(R.id.btn_routes));
	}

	private Fragment menu() {
		// The container's fragment changes as panels are pushed and popped, so every caller looks
		// it up afresh.
		return activity.getSupportFragmentManager().findFragmentById(R.id.menu_container);
	}

	private static void idle(long millis) {
		// Advances the main looper's clock, running the tasks posted with delays that fall due
		// within the given time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The row of the panel's menu item with this id, scrolled into view. */
	private View row(int id) {
		// Runs work posted in the next 100 ms first, so the list has its current rows.
		idle(100);
		ListView list = (ListView) menu().getView().findViewById(android.R.id.list);
		for (int p = 0; p < list.getCount(); p++) {
			// Row item ids match the menu item ids, so a row is found by id rather than by
			// position or text.
			if (list.getItemIdAtPosition(p) == id) {
				// The list is scrolled 20 px at a time toward the row until it lies between the
				// first and last visible positions. This is needed because getChildAt only indexes
				// laid-out children. For example, p = 12 with the first visible at 10 gives child
				// 2.
				while (p < list.getFirstVisiblePosition() || p > list.getLastVisiblePosition()) {
					list.scrollListBy(p < list.getFirstVisiblePosition() ? -20 : 20);
				}
				return list.getChildAt(p - list.getFirstVisiblePosition());
			}
		}
		throw new AssertionError("No row " + id);
	}

	/** A view of the location dialog. */
	private View dialog(int id) {
		// Reads from the dialog of the fragment tagged LocationDialogFragment, so that dialog must
		// already be open.
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("LocationDialogFragment")).getDialog().findViewById(id);
	}

	/** Types into a field with address completion and takes the first suggestion. */
	private static void chooseAddress(AutoCompleteTextView input, String typed) {
		input.requestFocus();
		input.setText(typed);
		// Suggestions arrive asynchronously, so this settles up to 40 times and stops early once
		// the adapter has an entry.
		for (int i = 0; i < 40 && input.getAdapter().getCount() == 0; i++) {
			Device.settle();
		}
		input.showDropDown();
		// The drop-down is given 100 ms to lay out before its first entry is selected and applied
		// as the completion.
		idle(100);
		input.setListSelection(0);
		input.performCompletion();
		Device.settle();
	}

	/** The input of the add-place row with this label. */
	private TextView field(String label) {
		// The add-place fields are siblings of the list inside its parent. Each one is matched by
		// the start of its row text, for example "Address" or "Name".
		ViewGroup rows = (ViewGroup) menu().getView().findViewById(android.R.id.list).getParent();
		for (int i = 0; i < rows.getChildCount(); i++) {
			if (Device.text(rows.getChildAt(i)).startsWith(label)) {
				return (TextView) rows.getChildAt(i).findViewById(android.R.id.input);
			}
		}
		throw new AssertionError("No field " + label);
	}

	/** Add a route from one typed address to another, and search. */
	private void searchRoutes(String from, String to) {
		// Each endpoint opens the location dialog from its row's input, picks the first suggestion
		// for the typed text, and closes before the next row is tapped.
		Device.clickRow(activity, "Add a route");
		Device.tap(row(R.id.menu_route_start).findViewById(android.R.id.input));
		chooseAddress((AutoCompleteTextView) dialog(android.R.id.input), from);
		Device.tap(row(R.id.menu_route_end).findViewById(android.R.id.input));
		chooseAddress((AutoCompleteTextView) dialog(android.R.id.input), to);
		Device.tap(row(R.id.menu_search).findViewById(R.id.btn_search));
	}

	/** The route saved with this summary, once synced. */
	private Route routeSaved(String summary) {
		// The lookup reads only the local store. A route whose id still contains ".local." is
		// skipped, so the call fails rather than return a route the server has not yet given an
		// id.
		List<Route> saved = MoveCellar.getInstance(activity).findAll(Route.class, CachingDataSource.SearchMode.LocalOnly);
		for (Route route : saved) {
			if (summary.equals(route.getSummary()) && !route.getId().contains(".local.")) {
				return route;
			}
		}
		throw new AssertionError("Not saved and synced: " + saved);
	}

	/** The marker last put on the map. */
	private Marker pin() {
		List<Marker> markers = activity.getMap().getMarkers();
		// The last marker in the list is taken as the newest; an empty map throws here.
		return markers.get(markers.size() - 1);
	}

	/** Clicks the row of the saved route in a list of saved routes. */
	private void clickRoute(Route route) {
		ListView list = (ListView) menu().getView().findViewById(android.R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			// Rows are matched by route id, so a re-read copy of the same route still matches.
			if (item instanceof RouteListFragment.SavedRouteItem && ((RouteListFragment.SavedRouteItem) item).route.getId().equals(route.getId())) {
				// A fresh row is built with no recycled view, so its text and incident badge come
				// straight from the adapter.
				View row = list.getAdapter().getView(i, null, list);
				assertTrue(Device.text(row), Device.text(row).startsWith("12 Mounts Bay Rd to Kent St | 1 incidents"));
				assertEquals(View.VISIBLE, ((ViewGroup) row.findViewById(R.id.incidents)).getChildAt(0).getVisibility());
				// The click goes to the same position and item id that the adapter reports.
				list.performItemClick(row, i, list.getItemIdAtPosition(i));
				Device.settle();
				return;
			}
		}
		throw new AssertionError("No row for " + route.getId() + " in " + Device.rows(activity));
	}

	@Test
	public void addRouteFromAMapPickToATypedAddress() {
		Device.clickRow(activity, "Add a route");
		View search = row(R.id.menu_search).findViewById(R.id.btn_search);
		// Search starts disabled because no field is filled. A direct performClick still reaches
		// the handler, which answers with a toast.
		assertFalse(search.isEnabled());
		search.performClick();
		assertEquals("Please fill in every field", ShadowToast.getTextOfLatestToast());

		View start = row(R.id.menu_route_start);
		// The list's start row must be the very view the adapter holds for that id; that view is
		// the one that blinks while the map pick is under way.
		assertSame("the row that blinks while the map is picked", start,
				((MenuFragment) menu()).getListAdapter().getExistingView((ListView) start.getParent(), R.id.menu_route_start));
		Device.tap(start.findViewById(R.id.btn_select_map));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.select_location).getVisibility());
		// The camera is moved to a point before the select_location overlay is tapped. The shadow
		// geocoder names that point Kent St, Bentley.
		activity.getMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(-32.0047, 115.8938)));
		Device.tap(activity.findViewById(R.id.select_location));
		Device.tap(row(R.id.menu_route_end).findViewById(android.R.id.input));
		chooseAddress((AutoCompleteTextView) dialog(android.R.id.input), "Riverside");
		assertEquals("[Back, From | Kent St, Bentley WA 6102 | Map, To | Riverside Medical Centre, 12 Mounts Bay Rd, Perth WA 6000 | Map,"
				+ " Driving | Public transport, Find routes]", Device.rows(activity).toString());

		// Public transport is chosen before the search. The list then holds three rows, the two
		// after the first beginning with "driving".
		Device.tap(row(R.id.menu_route_type).findViewById(R.id.btn_route_type_public_transport));
		Device.tap(row(R.id.menu_search).findViewById(R.id.btn_search));
		List<String> routes = Device.rows(activity);
		assertEquals(routes.toString(), 3, routes.size());
		assertTrue(routes.toString(), routes.get(1).startsWith("driving") && routes.get(2).startsWith("driving"));
	}

	@Test
	public void searchListsEachRouteWithTheIncidentsAlongIt() {
		// A GPS fix and a saved place named Work give the location dialog entries to choose from
		// without typing.
		ShadowLocationManager gps = shadowOf((android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		Location here = new Location("gps");
		here.setLatitude(-32.0047);
		here.setLongitude(115.8938);
		here.setTime(System.currentTimeMillis());
		gps.simulateLocation(here);
		MoveCellar.getInstance(activity, LocationManager.class).saveLocation(
				new SavedLocation("12 Mounts Bay Rd, Perth WA 6000", "Work", new LatLng(-31.9611, 115.8519)));

		Device.clickRow(activity, "Add a route");
		Device.tap(row(R.id.menu_route_start).findViewById(android.R.id.input));
		ListView choices = (ListView) dialog(android.R.id.list);
		// Choice 0 becomes "My location" and choice 2 becomes WORK, as the row check below
		// confirms.
		choices.performItemClick(choices.getChildAt(0), 0, 0);
		Device.settle();
		Device.tap(row(R.id.menu_route_end).findViewById(android.R.id.input));
		choices = (ListView) dialog(android.R.id.list);
		choices.performItemClick(choices.getChildAt(2), 2, 2);
		Device.settle();
		assertTrue(Device.rows(activity).toString(), Device.rows(activity).toString().contains("From | My location | Map, To | WORK"));
		// Closing each location dialog must remove every location listener it registered.
		assertTrue("closed dialogs stop location updates", gps.getLocationUpdateListeners().isEmpty());
		Device.tap(row(R.id.menu_search).findViewById(R.id.btn_search));

		ListView list = (ListView) menu().getView().findViewById(android.R.id.list);
		// Five rows means one row before four routes, so the loop checks positions 1 to 4.
		assertEquals(Device.rows(activity).toString(), 5, list.getCount());
		int withIncident = 0;
		for (int i = 1; i < 5; i++) {
			View route = list.getAdapter().getView(i, null, list);
			if (Device.text(route).contains("1 incidents · ")) {
				withIncident++;
				assertEquals(View.VISIBLE, ((ViewGroup) route.findViewById(R.id.incidents)).getChildAt(0).getVisibility());
			}
		}
		// The breakdown lies on one route of each travel mode, so exactly two rows count it and
		// show the incident badge.
		assertEquals("one route of each mode passes the breakdown: " + Device.rows(activity), 2, withIncident);
	}

	/** The screen finishes while the location dialog is open, with no state saved. */
	@Test
	public void screenEndingWithTheLocationDialogOpenStopsLocationUpdates() {
		// This screen is built directly with a plain MAIN intent. It is then taken through pause,
		// stop and destroy without saving instance state, while the location dialog is still open.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		activity = screen.get();
		Device.settle();
		Device.tap(activity.findViewById(R.id.btn_routes));
		Device.clickRow(activity, "Add a route");
		Device.tap(row(R.id.menu_route_start).findViewById(android.R.id.input));
		ShadowLocationManager gps = shadowOf((android.location.LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		// With the dialog open, at least one listener must be registered; otherwise the final
		// check would pass trivially.
		assertFalse(gps.getLocationUpdateListeners().isEmpty());
		activity.finish();
		screen.pause().stop().destroy();
		Device.settle();
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void viewSaveAndDeleteARoute() {
		searchRoutes("Riverside", "Bentley");
		// The route is chosen by its incident count and summary, for the breakdown on it.
		Device.clickRow(activity, "1 incidents · Southbound then eastbound");
		String view = Device.rows(activity).toString();
		assertEquals("[Back, Save route, Route details, 12 Mounts Bay Rd | Start, Kent St | Destination, Incidents on this route,"
				+ " Crash | Breakdown: Mill Point Rd, Directions, Head south | 4.8 km (6 mins), Continue east to Bentley Tech Park | 4.0 km (5 mins)]", view);

		Device.clickRow(activity, "Save route");
		assertEquals("Route saved", Device.rows(activity).get(1));
		Route route = routeSaved("Southbound then eastbound");
		// The synced server copy has the geocoder's full address as its end, not the typed
		// "Bentley".
		assertEquals("Kent St, Bentley WA 6102", Device.server().get(route.getId()).get("end_address"));

		Device.tap(activity.findViewById(R.id.btn_routes));
		Device.clickRow(activity, "My routes");
		clickRoute(route);
		// Delete returns to the route list. A background sync then pushes the removal, which
		// leaves the route absent locally and flagged deleted on the server.
		Device.clickRow(activity, "Delete");
		assertTrue(menu() instanceof RouteListFragment);
		MoveCellar.getInstance(activity).startBackgroundSync();
		Device.settle();
		assertFalse(MoveCellar.getInstance(activity).findAll(Route.class, CachingDataSource.SearchMode.LocalOnly).contains(route));
		assertEquals(Boolean.TRUE, Device.server().get(route.getId()).get("deleted"));
	}

	@Test
	public void myRoutesOpenTheRouteOrItsIncidents() {
		searchRoutes("Riverside", "Bentley");
		// Picks the public transport route named 333; its saved copy keeps a single transit line
		// entry.
		Device.clickRow(activity, "1 incidents · 333");
		Device.clickRow(activity, "Save route");
		Route route = routeSaved("333");
		assertEquals(Collections.singletonList("Perth Metro Buses:Bus:333"), route.getTransitRoutes());

		Device.tap(activity.findViewById(R.id.btn_routes));
		Device.clickRow(activity, "My routes");
		clickRoute(route);
		// From My routes, a saved route opens its details with a Delete row.
		assertTrue(menu() instanceof ViewRouteFragment);
		assertTrue(Device.rows(activity).toString(), Device.rows(activity).contains("Delete"));

		Device.tap(activity.findViewById(R.id.btn_incidents));
		Device.clickRow(activity, "On my routes");
		clickRoute(route);
		// From the incidents tab's "On my routes", the same route opens its incidents instead,
		// starting with the breakdown.
		assertTrue(menu() instanceof RouteIncidentsFragment);
		assertTrue(Device.rows(activity).toString(), Device.rows(activity).get(1).contains("Breakdown: Mill Point Rd"));
	}

	@Test
	public void myLocationWithoutAFixGivesNoCoordinates() {
		// With a null location and true as the second argument, the API value is null.
		assertNull(new RouteLocation((Location) null, true).getApiValue(activity));
	}

	@Test
	public void placePinComesBackAfterTheAppIsReclaimed() {
		Device.clickRow(activity, "Add a place");
		chooseAddress((AutoCompleteTextView) field("Address"), "Northbridge");
		// A saved place is drawn with the favourite pin before and after the screen is swapped by
		// Device.reclaim.
		assertEquals(R.drawable.pin_favourite, pin().getIcon().resourceId);
		activity = Device.reclaim(activity);
		assertEquals(R.drawable.pin_favourite, pin().getIcon().resourceId);
	}

	@Test
	public void addListViewAndDeletePlaces() {
		Device.clickRow(activity, "Add a place");
		chooseAddress((AutoCompleteTextView) field("Address"), "Northbridge");
		View save = menu().getView().findViewById(R.id.btn_save);
		// Save stays disabled until a name is entered alongside the chosen address.
		assertFalse(save.isEnabled());
		field("Name").setText("Coffee");
		Device.settle();
		Device.tap(save);

		Device.clickRow(activity, "Add a place");
		Device.tap(menu().getView().findViewById(R.id.btn_select_map));
		// The second place comes from a map pick at the same point as before, so its address is
		// Kent St, Bentley.
		activity.getMap().moveCamera(CameraUpdateFactory.newLatLng(new LatLng(-32.0047, 115.8938)));
		Device.tap(activity.findViewById(R.id.select_location));
		field("Name").setText("Work");
		Device.settle();
		Device.tap(menu().getView().findViewById(R.id.btn_save));

		Device.rows(activity);
		Device.settle();
		List<String> counts = Device.rows(activity);
		// Rows 3, 6 and 9 hold the three counts. Route and car park totals depend on other state,
		// so they are matched by pattern, allowing the singular or plural form.
		assertTrue(counts.toString(), counts.get(3).matches("My routes \\| \\d+ saved routes?"));
		assertEquals("My places | 2 saved places", counts.get(6));
		assertTrue(counts.toString(), counts.get(9).matches("My car parks \\| \\d+ saved car parks?"));

		Device.clickRow(activity, "My places");
		// List rows show place names upper-cased; the details screen shows them as typed.
		assertEquals("[Back, My places, COFFEE | Northbridge Piazza Cafe, 31 Lake St, Northbridge WA 6003, WORK | Kent St, Bentley WA 6102]",
				Device.rows(activity).toString());
		Device.clickRow(activity, "COFFEE");
		assertEquals("[Back, Place details, Coffee | Name, Northbridge Piazza Cafe, 31 Lake St, Northbridge WA 6003 | Address, Manage, Delete]",
				Device.rows(activity).toString());
		Device.clickRow(activity, "Delete");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Device.settle();
		assertEquals("[Back, My places, WORK | Kent St, Bentley WA 6102]", Device.rows(activity).toString());
		// One saved location is left in the store, not just in the list.
		assertEquals(1, MoveCellar.getInstance(activity, LocationManager.class).getSavedLocations().size());
	}
}
