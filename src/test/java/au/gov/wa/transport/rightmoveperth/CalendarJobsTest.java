/*
 * Tests the calendar screen against a fake calendar provider and incidents put on the local
 * server. It covers which events are listed, which incidents show near them, how an event opens
 * the calendar app, how the week follows the local date, and how the screen returns after the
 * activity is rebuilt. Before each test the event list is emptied, the provider registered,
 * onboarding done, and two incidents added, one near and one far.
 */
package au.gov.wa.transport.rightmoveperth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Instances;
import android.text.format.Time;

import au.gov.wa.transport.rightmoveperth.model.map.Displayable;
import au.gov.wa.transport.rightmoveperth.model.map.DisplayableCollection;
import au.gov.wa.transport.rightmoveperth.model.map.SimpleLatLng;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.simple.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {
	/**
	 * Computed once when the class loads, at 9:00 in the default zone of that moment.
	 */
	private static final DateTime TOMORROW = DateTime.now().plusDays(1).withTime(9, 0, 0, 0);

	/**
	 * The device's calendar provider: one calendar holding the events, answering in the asked columns
	 * those that begin on the asked local days.
	 */
	public static class Calendar extends ContentProvider {
		/**
		 * Static and shared by every test, so it is cleared before each one.
		 */
		static final List<ContentValues> EVENTS = new ArrayList<>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor out = new MatrixCursor(projection);
			// The calendars query answers a single calendar with id 1, the id every event below is
			// given.
			if (uri.equals(CalendarContract.Calendars.CONTENT_URI)) {
				out.addRow(new Object[]{1L});
			} else {
				// For an instances query, the last two path segments are the first and last Julian
				// day asked for.
				List<String> days = uri.getPathSegments();
				for (ContentValues event : EVENTS) {
					long begin = event.getAsLong(Instances.BEGIN);
					// The zone offset is in milliseconds and getJulianDay takes seconds, hence the
					// division; this keeps each event on its local day rather than its UTC day.
					int day = Time.getJulianDay(begin, TimeZone.getDefault().getOffset(begin) / 1000);
					// args[0] carries the calendar id as text, "1" for every event here.
					if (args[0].equals(event.getAsString(Instances.CALENDAR_ID))
							&& day >= Integer.parseInt(days.get(days.size() - 2)) && day <= Integer.parseInt(days.get(days.size() - 1))) {
						MatrixCursor.RowBuilder row = out.newRow();
						// Values come in the projection's order; a column never put in the event
						// reads as null.
						for (String column : projection) {
							row.add(event.get(column));
						}
					}
				}
			}
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static void event(long id, String title, String where, DateTime begin) {
		ContentValues v = new ContentValues();
		v.put(Instances.CALENDAR_ID, 1L);
		v.put(Instances.EVENT_ID, id);
		v.put(Instances.TITLE, title);
		v.put(Instances.EVENT_LOCATION, where);
		v.put(Instances.BEGIN, begin.getMillis());
		// Events last 90 minutes, so one at 9:00 shows as 9:00 AM - 10:30 AM.
		v.put(Instances.END, begin.plusMinutes(90).getMillis());
		v.put(Instances.CALENDAR_DISPLAY_NAME, "Work");
		Calendar.EVENTS.add(v);
	}

	private static void incident(String id, String title, double lat, double lng) {
		JSONObject doc = new JSONObject();
		doc.put("docid", "Incident|" + id);
		doc.put("type", "Incident");
		doc.put("title", title);
		doc.put("incident_type", "c");
		doc.put("type_string", "Crash");
		// x holds the longitude and y the latitude, the same order as the GeoJSON point's
		// coordinates.
		doc.put("centre_x", lng);
		doc.put("centre_y", lat);
		// Started ten minutes ago, in seconds.
		doc.put("start_timestamp", System.currentTimeMillis() / 1000 - 600);
		doc.put("geometry", "{\"type\":\"Point\",\"coordinates\":[" + lng + "," + lat + "]}");
		Device.server().put(doc);
	}

	@Before
	public void calendar() {
		Calendar.EVENTS.clear();
		// Registered under the calendar authority so the app's queries for calendars and instances
		// reach this provider.
		Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
		Device.onboarded();
		incident("cal-near", "Crash: Kintail Rd", -32.0100, 115.8500);
		incident("cal-far", "Crash: Joondalup Dr", -31.7450, 115.7690);
	}

	/**
	 * Each marker as its title followed by its snippet.
	 */
	private static List<String> markers(MainActivity a) {
		List<String> titles = new ArrayList<>();
		for (Marker marker : a.getMap().getMarkers()) {
			titles.add(marker.getTitle() + " " + marker.getSnippet());
		}
		return titles;
	}

	private static MainActivity openCalendar() {
		MainActivity a = Device.launch();
		Device.clickRow(a, "My calendar");
		return a;
	}

	@Test
	public void upcomingEventsInPerthWithTheIncidentsNearThem() {
		event(41, "Physio", "Canning Bridge Station", TOMORROW);
		event(42, "Coffee", "-31.9476,115.8571", TOMORROW.plusDays(1));
		event(43, "Conference", "-33.8688,151.2093", TOMORROW);
		event(44, "Call", null, TOMORROW);
		event(45, "Lunch", "Nowhere Rd, Atlantis", TOMORROW);
		MainActivity a = openCalendar();
		List<String> rows = Device.rows(a);
		// Of the five events, only Physio and then Coffee follow the first row; Conference, Call
		// with no location, and Lunch are left out.
		assertEquals(rows.toString(), 3, rows.size());
		assertTrue(rows.get(1), rows.get(1).startsWith("Physio") && rows.get(1).endsWith("Canning Bridge Station"));
		assertTrue(rows.get(2), rows.get(2).startsWith("Coffee"));
		String markers = markers(a).toString();
		// Markers show both listed events and the near crash, but the far crash stays off the map.
		assertTrue(markers, markers.contains("Crash: Kintail Rd") && markers.contains("Physio") && markers.contains("Coffee"));
		assertFalse(markers, markers.contains("Joondalup"));
	}

	/** Where the date is not Greenwich's, as in Perth before 8 a.m., the week runs from the local date. */
	@Test
	public void theWeekRunsFromTheLocalDate() {
		TimeZone zone = TimeZone.getDefault();
		// Picks a zone whose date differs from UTC's: UTC-12 (Etc/GMT+12, sign inverted) in the
		// UTC morning, and UTC+14 in the afternoon. For example, 10:00 UTC is 22:00 of the
		// previous day in UTC-12.
		TimeZone here = TimeZone.getTimeZone(DateTime.now(DateTimeZone.UTC).getHourOfDay() < 12 ? "Etc/GMT+12" : "Pacific/Kiritimati");
		TimeZone.setDefault(here);
		try {
			// Both events are at 23:00 local time, today and seven days on, and both must be
			// listed after the first row.
			DateTime today = DateTime.now(DateTimeZone.forTimeZone(here)).withTime(23, 0, 0, 0);
			event(41, "Physio", "Canning Bridge Station", today);
			event(42, "Coffee", "-31.9476,115.8571", today.plusDays(7));
			List<String> rows = Device.rows(openCalendar());
			assertEquals(rows.toString(), 3, rows.size());
		} finally {
			// The default zone is process-wide, so it is restored even when an assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void oneEventWithItsTimeIncidentsAndTheCalendarApp() {
		event(41, "Physio", "Canning Bridge Station", TOMORROW);
		MainActivity a = openCalendar();
		// The first click on the event shows its detail rows; the second, on its row there, opens
		// the calendar app's view of event 41.
		Device.clickRow(a, "Physio");
		String rows = Device.rows(a).toString();
		assertTrue(rows, rows.contains("Physio | Work") && rows.contains(", 9:00 AM - 10:30 AM") && rows.contains("Crash: Kintail Rd"));
		assertFalse(rows, rows.contains("Joondalup"));
		Device.clickRow(a, "Physio");
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content://com.android.calendar/events/41", view.getDataString());
	}

	@Test
	public void noEventsInPerthShowTheExplanation() {
		event(43, "Conference", "-33.8688,151.2093", TOMORROW);
		assertEquals("[Back, No events in your calendar | Events with a location in your calendar show here]",
				Device.rows(openCalendar()).toString());
	}

	/** Android reclaims the app behind the event; it comes back while the backend fails. */
	@Test
	public void eventAndListComeBackAfterTheAppIsReclaimed() {
		event(41, "Physio", "Canning Bridge Station", TOMORROW);
		Device.server();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		Device.settle();
		Device.clickRow(c.get(), "My calendar");
		Device.clickRow(c.get(), "Physio");
		Bundle saved = new Bundle();
		// Runs the activity down to destroy, keeping the state it saves on the way.
		c.pause().saveInstanceState(saved).stop().destroy();
		// Written to a Parcel and read back, the bundle passes through real serialisation, not
		// just an in-memory copy.
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(saved);
		parcel.setDataPosition(0);
		// With another key the backend refuses the app while the activity is rebuilt; the finally
		// block resets the key with nulls.
		Device.server().setKey("other", "secret");
		try {
			MainActivity a = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN))
					.setup(parcel.readBundle(getClass().getClassLoader())).get();
			Device.settle();
			// The rebuilt activity still shows the event, so clicking it opens the calendar view,
			// and back returns to the list.
			Device.clickRow(a, "Physio");
			assertEquals("content://com.android.calendar/events/41", shadowOf(a).getNextStartedActivity().getDataString());
			a.onBackPressed();
			Device.settle();
			assertTrue(Device.rows(a).get(1).startsWith("Physio"));
			assertTrue(markers(a).toString().contains("Crash: Kintail Rd"));
		} finally {
			Device.server().setKey(null, null);
		}
	}

	/** A missing entry of the map's collection is left out of the camera's fit, as it is of the drawing. */
	@Test
	public void mapCollectionFitsAroundAMissingEntry() {
		// A null first entry sits beside one point, so the camera must centre on that point's
		// longitude, 115.85.
		GoogleMap map = new GoogleMap();
		new DisplayableCollection<Displayable>(null, new SimpleLatLng(new LatLng(-32.01, 115.85), true)).addToMap(RuntimeEnvironment.getApplication(), map);
		assertEquals(115.85, map.getCameraPosition().target.longitude, 0.001);
	}
}
