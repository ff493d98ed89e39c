/*
 * Checks the settings panel, pushes and analytics through MainActivity under Robolectric. Settings
 * must show the version and push ids, flip four switches that hold across a rebuilt app state,
 * replay the walkthrough and speak a test prompt. Pushes are delivered through PushManager and are
 * shown or dropped according to the notification switches. Shown pushes open the incident screens
 * through their content intents. A full onboarding and tab tour must leave a fixed sequence of
 * screen and event hits on the analytics tracker.
 */
package au.gov.wa.transport.rightmoveperth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import au.gov.wa.transport.rightmoveperth.data.Analytics;
import au.gov.wa.transport.rightmoveperth.data.PushReceiver;
import au.gov.wa.transport.rightmoveperth.fragments.SettingsFragment;
import au.gov.wa.transport.rightmoveperth.fragments.incidents.NotificationIncidentFragment;
import au.gov.wa.transport.rightmoveperth.fragments.incidents.ViewIncidentFragment;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.urbanairship.push.PushManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ly.mens.layoutinderpolator.InderpolatorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	private static View settings(MainActivity activity) {
		// Tapping the settings button shows the panel, which is then found by its tag.
		Device.tap(activity.findViewById(R.id.btn_settings));
		return ((SettingsFragment) activity.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG)).getView();
	}

	private static boolean on(View settings, int id) {
		// Works for any CompoundButton, so switches and check boxes are both read by their checked
		// state.
		return ((CompoundButton) settings.findViewById(id)).isChecked();
	}

	@Test
	public void settingsAreKeptAcrossARestartAndTheirButtonsWork() {
		Device.onboarded();
		MainActivity activity = Device.launch();
		View settings = settings(activity);
		String shown = Device.text(settings);
		MoveCellar cellar = MoveCellar.getInstance(activity);
		for (String value : new String[]{"1.0", cellar.getCellarUsername(), PushManager.shared().getAPID(), PushManager.shared().getGcmId()}) {
			assertTrue(shown, shown.contains(value));
		}
		int[] switches = {R.id.route_notifications, R.id.global_notifications, R.id.enable_tts, R.id.enable_tracking};
		// Initial states in the same order as switches: route, global and TTS notifications on,
		// tracking off.
		boolean[] first = {true, true, true, false};
		for (int i = 0; i < switches.length; i++) {
			assertEquals(first[i], on(settings, switches[i]));
		}

		settings.findViewById(R.id.btn_replay_showcase).performClick();
		// Replaying the showcase starts OnboardActivity, which must open straight on the
		// walkthrough rather than on the terms.
		Intent replay = shadowOf(activity).getNextStartedActivity();
		OnboardActivity onboard = Robolectric.buildActivity(OnboardActivity.class, replay).setup().get();
		assertTrue(onboard.getSupportFragmentManager().findFragmentById(R.id.fragment_onboard) instanceof OnboardActivity.WalkthroughFragment);

		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		// The test button first starts the voice-data check for a result. That result is answered
		// with a pass, then engine init is reported as a success by hand, after which the prompt
		// title is spoken.
		settings.findViewById(R.id.btn_test_tts).performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(activity.getString(R.string.tts_prompt_title), tts.getLastSpokenText());

		for (int id : switches) {
			// Clicking each switch once inverts it.
			settings.findViewById(id).performClick();
		}
		// a restart: the app's state is built again from what was stored
		RightMove.CELLAR = null;
		settings = settings(Device.launch());
		for (int i = 0; i < switches.length; i++) {
			assertEquals(!first[i], on(settings, switches[i]));
		}
	}

	private static Notification push(Map<String, String> extras) {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Existing notifications are cleared first, so get(0) is the one this push produced; null
		// means the push was dropped.
		manager.cancelAll();
		PushManager.shared().deliverPush(app, "Alert", extras);
		Device.settle();
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		return shown.isEmpty() ? null : shown.get(0);
	}

	/**
	 * Sends the notification's content intent and expects the incidents action. A MainActivity is
	 * then built with that intent, because Robolectric does not launch it itself.
	 */
	private static ActivityController<MainActivity> open(Notification notification) throws Exception {
		notification.contentIntent.send();
		Device.settle();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PushReceiver.ACTION_INCIDENTS, opened.getAction());
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, opened).setup();
		Device.settle();
		return controller;
	}

	@Test
	public void pushesShowAsTheSwitchesAllowAndOpenTheirIncidents() throws Exception {
		Device.onboarded();
		MainActivity activity = Device.launch();
		// sent after the app's last sync
		String id = "push-" + System.nanoTime();
		Map<String, Object> doc = new HashMap<>();
		doc.put("docid", "Incident|" + id);
		doc.put("type", "Incident");
		doc.put("title", "Crash: Stirling Hwy");
		doc.put("incident_type", "c");
		doc.put("centre_x", 115.77);
		doc.put("centre_y", -31.98);
		doc.put("start_timestamp", System.currentTimeMillis() / 1000);
		Device.server().put(doc);
		// The same map is cleared and refilled for the Notification document.
		doc.clear();
		doc.put("docid", "Notification|" + id);
		doc.put("type", "Notification");
		doc.put("incident", Collections.singletonMap("docid", "Incident|" + id));
		Device.server().put(doc);
		Map<String, String> route = new HashMap<>();
		route.put(PushReceiver.PUSH_NOTIFICATION, "Notification|" + id);
		route.put(PushReceiver.PUSH_INCIDENT_TYPE, "c");
		// Two kinds of push: one naming a notification with an incident type, and one naming only
		// an incident.
		Map<String, String> event = Collections.singletonMap(PushReceiver.PUSH_INCIDENT, "Incident|" + id);

		Notification notification = push(route);
		assertEquals("Alert", shadowOf(notification).getContentText());
		ActivityController<MainActivity> opened = open(notification);
		activity = opened.get();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menu_container) instanceof NotificationIncidentFragment);
		Device.clickRow(activity, "Stirling Hwy");
		// turned, the screen keeps the incident opened from the list
		activity = opened.recreate().get();
		Device.settle();
		assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());

		// With route notifications off, the notification push is dropped. The incident-only push
		// is still shown and opens the plain incident view.
		settings(activity).findViewById(R.id.route_notifications).performClick();
		assertNull(push(route));
		activity = open(push(event)).get();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.menu_container) instanceof ViewIncidentFragment);
		assertTrue(Device.rows(activity).toString(), Device.rows(activity).toString().contains("Stirling Hwy"));
		// Turning global notifications off then drops the incident-only push as well.
		settings(activity).findViewById(R.id.global_notifications).performClick();
		assertNull(push(event));
	}

	@Test
	public void screenViewsAndEventsReachAnalytics() {
		Device.server();
		Application app = RuntimeEnvironment.getApplication();
		// Getting the Analytics component is done only for its effect, before the default
		// tracker's hits are read and cleared, so only hits from this test remain.
		MoveCellar.getInstance(app, Analytics.class);
		List<Map<String, String>> hits = GoogleAnalytics.getInstance(app).getDefaultTracker().hits;
		hits.clear();
		MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
		OnboardActivity onboard = Robolectric.buildActivity(OnboardActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
		((CheckBox) onboard.findViewById(R.id.onboard_anon_data)).setChecked(true);
		onboard.findViewById(R.id.btn_agree).performClick();
		Device.settle();
		InderpolatorView pages = (InderpolatorView) onboard.findViewById(R.id.main);
		for (int page = 0; page < 8; page++) {
			pages.getChildAt(page).findViewById(R.id.btn_next).performClick();
		}
		pages.getChildAt(8).findViewById(R.id.btn_start).performClick();
		MainActivity activity = Device.start(shadowOf(onboard).getNextStartedActivity());
		Device.tap(activity.findViewById(R.id.btn_trips));
		settings(activity).findViewById(R.id.enable_tracking).performClick();
		Device.tap(activity.findViewById(R.id.btn_incidents));
		Device.clickRow(activity, "metro area");
		activity.onBackPressed();
		Device.settle();
		Device.clickRow(activity, "On my routes");

		List<String> seen = new ArrayList<>();
		for (Map<String, String> hit : hits) {
			// Event hits are recorded by their action ("&ea") and all other hits by their screen
			// name ("&cd"), keyed on the hit type "&t".
			seen.add(hit.get("event".equals(hit.get("&t")) ? "&ea" : "&cd"));
		}
		assertEquals(Arrays.asList("OnboardAnonDataOn", "OnboardFinishedWalkthrough", "SelectTabIncidents", "SelectTabRoutes",
				"SelectTabMove", "SelectSettings", "SettingsShareDataOff", "SelectTabIncidents", "SelectIncidentsAll",
				"SelectIncidentsOnRoutes"), seen);
	}
}
