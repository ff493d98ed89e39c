/*
 * Tests the car park screens against the local server, which holds one extra car park whose count
 * was stamped two hours before the run. Each test starts from the Incidents tab and goes through
 * menu rows and map pins. The helpers read the pins on the activity's map and the rows of the
 * panel's list. The checks cover the pin colours and snippets, the bay counts in the details,
 * saving and removing a favourite, and the saved count on the Routes tab.
 */
package au.gov.wa.transport.rightmoveperth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarParkJobsTest {
	private MainActivity a;

	@Before
	public void launch() {
		// The record's timestamp, 7200 seconds before now, is what the test of one car park
		// expects to see drawn as a grey pin marked as possibly out of date.
		Map<String, Object> old = new HashMap<>();
		old.put("docid", "CarPark|old-mill");
		old.put("type", "CarPark");
		old.put("name", "Old Mill Car Park");
		old.put("centre_x", 115.85);
		old.put("centre_y", -31.97);
		old.put("total_spaces", 100);
		old.put("current_free_spaces", 50);
		Device.server().put(old, System.currentTimeMillis() / 1000 - 7200);
		Device.onboarded();
		a = Device.launch();
	}

	/**
	 * The pin is matched on its title alone; if none matches, the error names the pin that was
	 * sought.
	 */
	private Marker pin(String name) {
		for (Marker m : a.getMap().getMarkers())
			if (name.equals(m.getTitle()))
				return m;
		throw new AssertionError("No pin " + name);
	}

	private void back() {
		a.onBackPressed();
		Device.settle();
	}

	/**
	 * Throws when the menu has no rows, since the index would be -1.
	 */
	private String last() {
		List<String> rows = Device.rows(a);
		return rows.get(rows.size() - 1);
	}

	/** The Routes tab's car park count, once its row has been shown and counted. */
	private String count() {
		// The list is scrolled to its last position and the looper is run for 100 ms so the real
		// last child is laid out before its text is read, unlike Device.rows, which builds fresh
		// views from the adapter.
		ListView list = (ListView) a.findViewById(R.id.menu_container).findViewById(android.R.id.list);
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Device.settle();
		return Device.text(list.getChildAt(list.getChildCount() - 1));
	}

	@Test
	public void allAndMyCarParksFromIncidentsAndRoutes() {
		Device.clickRow(a, "All car parks");
		assertTrue(Device.rows(a).toString(), Device.rows(a).contains("CITY WEST CAR PARK | Sutherland St, West Perth, WA"));
		assertEquals("96 free / 420 total bays", pin("City West Car Park").getSnippet());
		assertEquals(R.drawable.pin_parking_orange, pin("City West Car Park").getIcon().resourceId);
		assertEquals(R.drawable.pin_parking_red, pin("Riverside East Car Park").getIcon().resourceId);
		back();
		Device.clickRow(a, "My car parks");
		// With nothing saved, the only car park row in My car parks is the row for adding one.
		assertEquals("Add a car park", last());

		Device.tap(a.findViewById(R.id.btn_routes));
		Device.clickRow(a, "Add a car park");
		assertTrue(Device.rows(a).contains("RIVERSIDE EAST CAR PARK | Adelaide Tce, East Perth, WA"));
		back();
		Device.clickRow(a, "My car parks");
		assertEquals("Add a car park", last());
	}

	@Test
	public void oneCarParkShowsItsBaysAndWhenTheyAreOld() {
		Device.clickRow(a, "All car parks");
		Marker old = pin("Old Mill Car Park");
		assertEquals(R.drawable.pin_parking_grey, old.getIcon().resourceId);
		a.getMap().performMarkerClick(old);
		Device.settle();
		List<String> rows = Device.rows(a);
		assertTrue(rows.toString(), rows.contains("Available Bays: 50 | This count may be out of date"));
		assertTrue(rows.contains("Total Bays: 100"));
		back();
		Device.clickRow(a, "CITY WEST");
		assertTrue(Device.rows(a).toString(), Device.rows(a).contains("Available Bays: 96"));
	}

	@Test
	public void saveAndRemoveAFavourite() {
		Device.tap(a.findViewById(R.id.btn_routes));
		// The singular and plural forms are both checked: "0 saved car parks" here and "1 saved
		// car park" after one save.
		assertEquals("My car parks | 0 saved car parks", count());
		Device.clickRow(a, "My car parks");
		Device.clickRow(a, "Add a car park");
		Device.clickRow(a, "CITY WEST");
		Device.clickRow(a, "Add to my car parks");
		back();
		assertEquals("CITY WEST CAR PARK | Sutherland St, West Perth, WA", last());
		back();
		assertEquals("My car parks | 1 saved car park", count());

		Device.clickRow(a, "My car parks");
		Device.clickRow(a, "CITY WEST");
		Device.clickRow(a, "Remove from my car parks");
		assertEquals("Add a car park", last());
		back();
		assertEquals("My car parks | 0 saved car parks", count());
	}

	@Test
	public void theIncidentsLayerFilterLeavesTheRoutesTabsCarParksShown() {
		// The fourth child of the filter menu is the toggle that hides car park pins on the
		// Incidents map, as IncidentsJobsTest shows; the Routes tab's list must still show them.
		a.getFilterMenu().getChildAt(3).performClick();
		Device.tap(a.findViewById(R.id.btn_routes));
		Device.clickRow(a, "Add a car park");
		assertTrue(pin("City West Car Park").isVisible());
	}
}
