/*
 * Runs a fresh install from start to finish under Robolectric. The first MainActivity hands off to
 * OnboardActivity and finishes. On the onboarding screen the terms dialog is opened and closed,
 * and agreeing with the anonymous-data box ticked stores terms version 1 and turns location
 * reporting on. Then the walkthrough is paged through, and its last page reopens MainActivity on
 * the routes tab. A later plain launch checks that onboarding is not shown again once it is
 * complete.
 */
package au.gov.wa.transport.rightmoveperth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;

import au.gov.wa.transport.rightmoveperth.data.LocationReporter;
import au.gov.wa.transport.rightmoveperth.fragments.RoutesFragment;

import ly.mens.layoutinderpolator.InderpolatorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

	@Test
	public void firstLaunchGoesThroughOnboardingToTheRoutesTab() {
		// Called only for its effect before any activity is built; the returned value is
		// discarded.
		Device.server();
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Robolectric records started activities instead of launching them, so the handoff is read
		// from the shadow and replayed by hand below.
		Intent onboarding = shadowOf(first).getNextStartedActivity();
		assertEquals(OnboardActivity.class.getName(), onboarding.getComponent().getClassName());
		assertTrue(first.isFinishing());

		OnboardActivity onboard = Robolectric.buildActivity(OnboardActivity.class, onboarding).setup().get();
		onboard.findViewById(R.id.btn_terms).performClick();
		Device.settle();
		DialogFragment terms = (DialogFragment) onboard.getSupportFragmentManager().findFragmentByTag("TermsFragment");
		assertTrue(terms.getDialog().isShowing());
		terms.getDialog().dismiss();
		Device.settle();
		// Dismissing the dialog must also remove the fragment from the manager, not only hide it.
		assertNull(onboard.getSupportFragmentManager().findFragmentByTag("TermsFragment"));

		((CheckBox) onboard.findViewById(R.id.onboard_anon_data)).setChecked(true);
		onboard.findViewById(R.id.btn_agree).performClick();
		Device.settle();
		// A default of -1 makes a missing key fail here rather than pass by chance.
		assertEquals(1, MoveCellar.getInstance(onboard).getPreferences().getInt("agreed_terms_version", -1));
		assertTrue(MoveCellar.getInstance(onboard, LocationReporter.class).isEnabled());

		InderpolatorView pages = (InderpolatorView) onboard.findViewById(R.id.main);
		// Eight next clicks walk pages 0 to 7. Page 8 is the last of the nine and has a start
		// button instead of a next button.
		for (int page = 0; page < 8; page++) {
			pages.getChildAt(page).findViewById(R.id.btn_next).performClick();
		}
		assertEquals(9, pages.getPageCount());
		assertTrue(pages.getChildAt(8).isShown());
		pages.getChildAt(8).findViewById(R.id.btn_start).performClick();
		assertTrue(onboard.isFinishing());

		Intent main = shadowOf(onboard).getNextStartedActivity();
		// The tab to open travels as the fragment class name in the scheme-specific part of the
		// intent's data URI.
		assertEquals(RoutesFragment.class.getName(), main.getData().getSchemeSpecificPart());
		MainActivity activity = Device.start(main);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menu_container) instanceof RoutesFragment);

		// The state stored by the steps above lets this launch stay open, start nothing and build
		// its map.
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(next.isFinishing());
		assertNull(shadowOf(next).getNextStartedActivity());
		assertNotNull(next.getMap());
	}
}
