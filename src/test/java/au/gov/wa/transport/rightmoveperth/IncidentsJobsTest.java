/*
 * Tests the incident layers, lists and details on the main screen. Before launch, the local server
 * gets a special event that started 9000 seconds ago and a project with no centre point. The sent
 * field holds the server's request count from before launch, so the sync check sees only the
 * requests made by this launch. The helpers find rows by their text prefix, read unread badges
 * from a row's text, check bold titles and feed simulated GPS fixes. Each test goes through menus,
 * markers and the filter menu and checks what the map and panel show.
 */
package au.gov.wa.transport.rightmoveperth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IncidentsJobsTest {
	private static final String EVENT = "Event: Rottnest Channel Swim";
	private MainActivity activity;
	private int sent;

	@Before
	public void launch() {
		// Times are in seconds. The event started 2.5 hours ago, which the details show as "Added
		// 2 hrs ago", and it ends a day from now.
		long now = System.currentTimeMillis() / 1000;
		Map<String, Object> event = new HashMap<>();
		event.put("docid", "Incident|rottnest-swim");
		event.put("type", "Incident");
		event.put("title", EVENT);
		event.put("description", "Extra ferries from Fremantle all day.");
		event.put("incident_type", "ge");
		event.put("type_string", "Special event");
		event.put("centre_x", 115.52);
		event.put("centre_y", -32.0);
		event.put("location_string", "Thomson Bay, Rottnest Island, WA");
		event.put("start_timestamp", now - 9000);
		event.put("end_timestamp", now + 86400);
		Device.server().put(event);
		// a project across the whole network, listed with the others but with no place on the map
		Map<String, Object> program = new HashMap<>();
		program.put("docid", "Project|safer-roads");
		program.put("type", "Project");
		program.put("title", "Safer Roads Program");
		program.put("tagline", "Crossings and barriers statewide");
		program.put("listing_icon", Collections.singletonMap("docid", "Image|northern-corridor"));
		program.put("start_timestamp", now - 86400);
		program.put("end_timestamp", now + 86400);
		Device.server().put(program);
		// The count is taken before onboarding and launch, so a sublist from this index holds only
		// the launch's requests.
		sent = Device.server().received().size();
		Device.onboarded();
		activity = Device.launch();
	}

	private void moveTo(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// the app asks for updates 5 s apart at most
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		Device.settle();
	}

	private Marker marker(String text) {
		for (Marker m : activity.getMap().getMarkers()) {
			// A marker matches on its title or its snippet, so either line of a pin can name it.
			if (text.equals(m.getTitle()) || text.equals(m.getSnippet())) {
				return m;
			}
		}
		throw new AssertionError("No marker " + text);
	}

	/**
	 * The index of the first row that starts with the text. Tests that drop the result use the
	 * call as an assertion that the row exists.
	 */
	private int row(String text) {
		List<String> rows = Device.rows(activity);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).startsWith(text)) {
				return i;
			}
		}
		throw new AssertionError("No row " + text + " in " + rows);
	}

	/** The unread badge of a row of the Incidents menu, 0 when hidden. */
	private int badge(String text) {
		String row = Device.rows(activity).get(row(text));
		// Everything after the first " | " is parsed as the count, so "Special events | 3" gives
		// 3. A row with no second text part gives 0.
		return row.contains(" | ") ? Integer.parseInt(row.substring(row.indexOf(" | ") + 3)) : 0;
	}

	/** The list of the panel's menu. */
	private ListView list() {
		return (ListView) activity.findViewById(R.id.menu_container).findViewById(android.R.id.list);
	}

	private static boolean bold(View row) {
		// Only the bold bit of the title's typeface style is tested.
		return (((TextView) row.findViewById(android.R.id.text1)).getTypeface().getStyle() & Typeface.BOLD) != 0;
	}

	private void back() {
		activity.onBackPressed();
		Device.settle();
	}

	@Test
	public void syncedLayersShowOnTheMapAndTheFilterHidesThem() {
		StringBuilder uris = new StringBuilder();
		for (LocalServer.Received r : Device.server().received().subList(sent, Device.server().received().size())) {
			uris.append(r.uri).append(' ');
		}
		assertTrue(uris.toString(), uris.indexOf("/v2/sync/incidents") >= 0 && uris.indexOf("/v2/sync/carparks") >= 0);
		assertTrue(badge("Special events") >= 1);

		ViewGroup filter = activity.getFilterMenu();
		View button = filter.getChildAt(0), roadworks = filter.getChildAt(1);
		// arcLength 72dp at startAngle 180: the first toggle sits left of the button
		float density = activity.getResources().getDisplayMetrics().density;
		// The midpoints of the button and the first toggle are compared in pixels. At density 2
		// the expected offset is -144 px, with 1 px allowed either way.
		assertEquals(-72 * density, (roadworks.getLeft() + roadworks.getRight() - button.getLeft() - button.getRight()) / 2f, 1);

		// each toggle hides its own layer only; the project belongs to none of them
		String works = "Roadworks: Albany Hwy, Cannington", crash = "Crash: Canning Hwy, Applecross", park = "City West Car Park";
		// The main filter button is tapped before any toggle. Each toggle is then checked against
		// its own layer and the project marker.
		Device.tap(button);
		Device.tap(roadworks);
		assertFalse(marker(works).isVisible());
		assertTrue(marker(crash).isVisible() && marker(park).isVisible() && marker("Northern Corridor Upgrade").isVisible());
		Device.tap(filter.getChildAt(2));
		assertFalse(marker(crash).isVisible());
		assertTrue(marker(park).isVisible());
		Device.tap(filter.getChildAt(3));
		assertFalse(marker(park).isVisible());
		assertTrue(marker("Northern Corridor Upgrade").isVisible());
		Device.tap(roadworks);
		assertTrue(marker(works).isVisible());
	}

	@Test
	public void metroSplitsCurrentFromUpcomingAndEventsAndProjectsList() {
		Device.clickRow(activity, "metro area");
		// The Current header comes before the crash, the crash before the Upcoming header, and
		// that header before the roadworks.
		assertTrue(row("Current") < row("Crash | Canning Hwy"));
		assertTrue(row("Upcoming") < row("Roadworks | Albany Hwy"));
		assertTrue(row("Crash | Canning Hwy") < row("Upcoming"));
		back();
		Device.clickRow(activity, "Special events");
		row("Special event | Thomson Bay");
		back();
		Device.clickRow(activity, "Major projects");
		row("Northern Corridor Upgrade | Faster trips north of the river");
		row("Safer Roads Program");
		// Safer Roads Program has no centre, so the camera should go to Northern Corridor
		// Upgrade's longitude, give or take 0.001.
		assertEquals("the map centres on the one project with a place", 115.829, activity.getMap().getCameraPosition().target.longitude, 0.001);
	}

	@Test
	public void nearbyFollowsTheUserAndShowsNoIncidentsWhereThereAreNone() {
		Device.clickRow(activity, "Near me");
		// Three fixes are used: next to the Rottnest event, near the Canning Hwy crash, and far
		// inland, where no incident is near.
		moveTo(-32.001, 115.521);
		row("Special event | Thomson Bay");
		moveTo(-32.0145, 115.8375);
		row("Crash | Canning Hwy");
		moveTo(-30.75, 121.47);
		assertEquals("[Back, No incidents]", Device.rows(activity).toString());

		// The rows must survive the saved-state round trip through a Parcel. Back and No incidents
		// must keep distinct view types once restored.
		activity = Device.reclaim(activity);
		assertEquals("[Back, No incidents]", Device.rows(activity).toString());
		assertNotEquals("the rows keep their own view types", list().getAdapter().getItemViewType(0), list().getAdapter().getItemViewType(1));
	}

	@Test
	public void detailsMarkTheIncidentReadAndOpenFromMarkersAndProjects() {
		int unread = badge("Special events");
		Device.clickRow(activity, "Special events");
		int i = row("Special event | Thomson Bay");
		// Two views are built for the same position. One is clicked, and the other stays bold so
		// it can later be passed back to getView as a recycled view.
		View unreadRow = list().getAdapter().getView(i, null, list()), clicked = list().getAdapter().getView(i, null, list());
		assertTrue(bold(unreadRow));
		list().performItemClick(clicked, i, list().getItemIdAtPosition(i));
		Device.settle();
		assertFalse("the clicked row drops its bold", bold(clicked));
		row(EVENT + " | Extra ferries from Fremantle all day.");
		row("Added 2 hrs ago");
		back();
		// Reusing a bold view for the now read event must clear the bold, so the adapter has to
		// set the style on each bind, not just when it first builds a view.
		assertFalse("a bold row reused for the read event", bold(list().getAdapter().getView(i, unreadRow, list())));
		back();
		// Reading the event's details lowers the Special events badge by exactly one.
		assertEquals(unread - 1, badge("Special events"));

		assertTrue(activity.getMap().performMarkerClick(marker("Crash: Canning Hwy, Applecross")));
		Device.settle();
		row("Crash: Canning Hwy, Applecross | Two vehicles involved.");
		back();

		Device.clickRow(activity, "Major projects");
		Device.clickRow(activity, "Northern Corridor Upgrade");
		row("Northern Corridor Upgrade | Project");
		Device.clickRow(activity, "More information");
		Intent viewed = shadowOf(activity).getNextStartedActivity();
		assertEquals("http://127.0.0.1/projects/northern-corridor", viewed.getDataString());
	}
}
