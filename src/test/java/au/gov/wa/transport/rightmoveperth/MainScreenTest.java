/*
 * Tests the main screen's navigation: the tab buttons swap the fragment in the menu container.
 * Settings opens as a tagged fragment and leaves that menu in place. The device back button and
 * the Back row both return to the previous menu, and back on a tab's root menu finishes the
 * activity. The last test builds a menu from three single-title parts and expects
 * ListMenu.getListMenu to find no list in it.
 */
package au.gov.wa.transport.rightmoveperth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;

import au.gov.wa.transport.rightmoveperth.fragments.IncidentsFragment;
import au.gov.wa.transport.rightmoveperth.fragments.RoutesFragment;
import au.gov.wa.transport.rightmoveperth.fragments.SettingsFragment;
import au.gov.wa.transport.rightmoveperth.fragments.TripsFragment;
import au.gov.wa.transport.rightmoveperth.fragments.incidents.MetroIncidentsFragment;
import au.gov.wa.transport.rightmoveperth.fragments.routes.AddRouteFragment;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.TitleMenuItem;
import au.gov.wa.transport.rightmoveperth.menu.menus.CompoundMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.ListMenu;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.menu.menus.SingletonMenu;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private MainActivity activity;

	@Before
	public void launch() {
		Device.onboarded();
		activity = Device.launch();
	}

	private Fragment menu() {
		// The fragment now in the panel's container, which each tab and submenu replaces.
		return activity.getSupportFragmentManager().findFragmentById(R.id.menu_container);
	}

	@Test
	public void tabsSwitchMenusAndOpenSettings() {
		assertTrue(menu() instanceof IncidentsFragment);
		assertTrue(Device.rows(activity).toString(), Device.rows(activity).get(0).contains("Incidents"));

		Device.tap(activity.findViewById(R.id.btn_routes));
		assertTrue(menu() instanceof RoutesFragment);
		Device.tap(activity.findViewById(R.id.btn_trips));
		assertTrue(menu() instanceof TripsFragment);
		assertTrue(Device.rows(activity).toString(), Device.rows(activity).get(0).contains("Drive"));

		Device.tap(activity.findViewById(R.id.btn_settings));
		// Settings is found by its tag, not in the menu container, so the Trips menu beneath it
		// stays.
		assertTrue(activity.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG) instanceof SettingsFragment);
		assertTrue(menu() instanceof TripsFragment);
		Device.tap(activity.findViewById(R.id.btn_incidents));
		assertTrue(menu() instanceof IncidentsFragment);
	}

	@Test
	public void backAndTheBackRowReturnToThePreviousMenu() {
		Device.clickRow(activity, "metro area");
		assertTrue(menu() instanceof MetroIncidentsFragment);
		activity.onBackPressed();
		Device.settle();
		assertTrue(menu() instanceof IncidentsFragment);

		Device.tap(activity.findViewById(R.id.btn_routes));
		Device.clickRow(activity, "Add a route");
		assertTrue(menu() instanceof AddRouteFragment);
		// Add a route is the only entry on the back stack, so the Back row pops it to
		// RoutesFragment, and a further back press finishes the activity.
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
		Device.clickRow(activity, "Back");
		assertTrue(menu() instanceof RoutesFragment);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	/** A menu of joined parts with neither a header nor a list among them holds no list. */
	@Test
	public void menuWithoutAListHasNone() throws Exception {
		MenuItem title = new TitleMenuItem(R.id.menu_details, R.string.menu_details);
		final Menu menu = new CompoundMenu(new SingletonMenu(title), new SingletonMenu(title), new SingletonMenu(title));
		// The lookup runs on a daemon thread and is waited on for at most 10 seconds, so a lookup
		// that never returns fails the test with a timeout. The stuck thread cannot keep the JVM
		// running.
		FutureTask<ListMenu> lookup = new FutureTask<>(() -> ListMenu.getListMenu(menu));
		Thread thread = new Thread(lookup);
		thread.setDaemon(true);
		thread.start();
		// Null is the expected result when no part is a header or a list.
		assertNull(lookup.get(10, TimeUnit.SECONDS));
	}
}
