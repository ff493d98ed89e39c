/*
 * Tests trip recording from the Move tab, with TripService run by a ServiceController instead of
 * the system. The test plays the system's part by hand. It routes bindService to the controller's
 * binder, hands the started-service intent to the controller, and reports the service as running
 * or not through ActivityManager. It passes the service's activity intents to MainActivity and
 * replaces the service once the app stops it. GPS fixes come from the shared lat and lng fields,
 * each 5 s of looper time after the last. Geocoding is shadowed with a delayed nearest-place
 * lookup. The checks cover the road rules dialog, the live trip rows, spoken and toast alerts, the
 * idle dialog, results and saving, and trip reporting to the local server.
 */
package au.gov.wa.transport.rightmoveperth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import au.com.bravarel.cellar.data.CachingDataSource;
import au.gov.wa.transport.rightmoveperth.data.TTSHelper;
import au.gov.wa.transport.rightmoveperth.data.TripService;
import au.gov.wa.transport.rightmoveperth.fragments.DriveFragment;
import au.gov.wa.transport.rightmoveperth.fragments.SettingsFragment;
import au.gov.wa.transport.rightmoveperth.fragments.TripsFragment;
import au.gov.wa.transport.rightmoveperth.model.cellar.Route;

import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The Move tab's jobs: a trip recorded by TripService, with the phone's GPS, speech and geocoder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MoveJobsTest.PhoneGeocoder.class)
public class MoveJobsTest {
	/**
	 * The fields are rebuilt for each test. service() replaces trip after each stop, and open
	 * replaces screen and a.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<TripService> trip;
	private ActivityController<MainActivity> screen;
	private MainActivity a;
	/**
	 * A duration in milliseconds: the tests pass it to Duration.ofMillis when advancing the main
	 * looper.
	 */
	private static final long IDLE = au.gov.wa.transport.rightmoveperth.util.Config.AUTO_TRIP_TIMEOUT;
	/**
	 * The position of the next fix. Tests may set it before starting a trip, and move() advances
	 * lat northwards.
	 */
	private double lat = -31.9513, lng = 115.8602;

	/**
	 * The phone's geocoder: after a network's delay, the address of the nearest place in the Google
	 * stand-in's gazetteer.
	 */
	@Implements(Geocoder.class)
	public static class PhoneGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) throws InterruptedException {
			// The 200 ms delay lets the screen show its Locating text before an address arrives,
			// which endedTripShowsResultsAndSavesARoute waits out.
			Thread.sleep(200);
			Map<?, ?> near = null;
			// The gazetteer is read and parsed again on each call. The place with the smallest
			// distance wins, and ties keep the earlier entry.
			for (Object o : (List<?>) JSONValue.parse(new InputStreamReader(Device.class.getResourceAsStream("/localserver/gazetteer.json")))) {
				Map<?, ?> p = (Map<?, ?>) o;
				if (near == null || distance(p, lat, lng) < distance(near, lat, lng)) {
					near = p;
				}
			}
			Address address = new Address(Locale.ENGLISH);
			address.setAddressLine(0, (String) near.get("address"));
			return Collections.singletonList(address);
		}

		private static double distance(Map<?, ?> p, double lat, double lng) {
			// Straight-line distance in degrees of latitude and longitude, not metres. It is used
			// only to rank places.
			return Math.hypot(((Number) p.get("lat")).doubleValue() - lat, ((Number) p.get("lng")).doubleValue() - lng);
		}
	}

	@Before
	public void launch() {
		Device.onboarded();
		// The service is built and its binder registered before the activity starts, so
		// MainActivity's bind reaches it.
		service();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Device.server();
		open(new Intent(Intent.ACTION_MAIN));
	}

	/** MainActivity starts with the intent. */
	private void open(Intent intent) {
		screen = Robolectric.buildActivity(MainActivity.class, intent).setup().visible();
		a = screen.get();
		Device.settle();
	}

	/** The user leaves the app: the screen goes and the system unbinds the service. */
	private void leave() {
		// After this, a still refers to the destroyed activity. Later steps work through the
		// service and its notification until open is called again.
		screen.pause().stop().destroy();
		trip.unbind();
	}

	/** The intent of the notification's action: 0 ends the trip, 1 discards it. */
	private Intent action(int index) {
		// The notification's action PendingIntent is read back to the intent it wraps, so it can
		// be delivered by hand.
		return shadowOf(shadowOf(trip.get()).getLastForegroundNotification().actions[index].actionIntent).getSavedIntent();
	}

	/** What the phone's ActivityManager tells of running services. */
	private void running(boolean running) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, TripService.class);
		// A one-entry list when running, an empty list when not. The app's running-service query
		// then matches the state the test has put the controller in.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running ? Collections.singletonList(info) : Collections.emptyList());
	}

	private Fragment menu() {
		return a.getSupportFragmentManager().findFragmentById(R.id.menu_container);
	}

	private String row(String text) {
		for (String row : Device.rows(a)) {
			if (row.contains(text)) {
				return row;
			}
		}
		throw new AssertionError("No row " + text + " in " + Device.rows(a));
	}

	/** Starts a trip from the Move tab's row, agreeing to the road rules; the system then starts the service asked for. */
	private void start(String row) {
		Device.tap(a.findViewById(R.id.btn_trips));
		Device.clickRow(a, row);
		AlertDialog rules = ShadowAlertDialog.getLatestAlertDialog();
		// The road rules dialog is shown only on the first start, so on later starts there is
		// nothing showing to accept.
		if (rules != null && rules.isShowing()) {
			rules.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Device.settle();
		}
		// The intent the app passed to startService goes to the controller's onStartCommand with
		// flags 0 and start id 1.
		trip.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
		running(true);
	}

	/** The phone's side of the service that MainActivity starts and binds. */
	private void service() {
		trip = Robolectric.buildService(TripService.class).create();
		// Binding to the TripService component returns this instance's binder, so app and test
		// share one service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TripService.class), trip.get().onBind(null));
	}

	/** The system destroys the service once MainActivity has stopped it. */
	private void stopped() {
		// The app must have asked to stop TripService before the test destroys it and builds a new
		// one for the next start.
		assertEquals(TripService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		trip.destroy();
		running(false);
		service();
	}

	/** The system hands the intents that the service started to the single-top MainActivity. */
	private void deliver() {
		// Every started activity intent is drained. Only those aimed at MainActivity reach the
		// open activity through onNewIntent; others are dropped.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(MainActivity.class.getName())) {
				a.onNewIntent(i);
				Device.settle();
			}
		}
	}

	private DialogFragment idle() {
		return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("idle");
	}

	/** A GPS fix moved north by the given degrees, 5 s after the last. */
	private void move(double north) {
		// Advancing 5 s first sets the spacing between fixes that the trip's time and speed rows
		// reflect.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Each 0.001 degree north is about 111 m.
		lat += north;
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		Device.settle();
	}

	/** The notification's action, tapped while the screen is open. */
	private void tap(int action) {
		a.onNewIntent(action(action));
		Device.settle();
	}

	/** The speech engine passes the app's check and starts. */
	private ShadowTextToSpeech speech() {
		Device.tap(a.findViewById(R.id.btn_trips));
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		// The check for voice data that opening the Trips tab started is answered with a pass,
		// which leads the app to create its TextToSpeech.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// Init is reported by hand, since the shadow engine does not call its own listener.
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return tts;
	}

	/** Flips a switch in the Settings dialog. */
	private void setting(int id) {
		Device.tap(a.findViewById(R.id.btn_settings));
		DialogFragment settings = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG);
		settings.getDialog().findViewById(id).performClick();
		// Dismissing the dialog keeps later taps on the tabs from landing behind it.
		settings.dismiss();
		Device.settle();
	}

	@Test
	public void drivingShowsTheRoadRulesOnceAndTheTripAsItGoes() {
		start("Drive");
		// The count of shown dialogs is still 1 after a second start in this test, so the rules
		// appear once per install, not once per trip.
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
		assertTrue(menu() instanceof DriveFragment);
		assertNotNull(shadowOf(trip.get()).getLastForegroundNotification());
		move(0);
		move(0.001);
		move(0.001);
		// Three fixes 5 s apart. The first is at 0 and the next two move 0.001 degree north each:
		// 0.002 degree is about 0.22 km over 10 s, which the rows show as 0.2 km and 80 km/h.
		assertEquals("Wellington St, Perth WA 6000 | Start", row("Start"));
		assertEquals("10 secs | Time", row("Time"));
		assertEquals("0.2 km | Distance", row("Distance"));
		assertEquals("80 km/h | Average speed", row("speed"));

		// Action 1 discards the trip, which returns the panel to the Trips menu and stops the
		// service.
		tap(1);
		stopped();
		assertTrue(menu() instanceof TripsFragment);
		start("Drive");
		assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
		row("Driving trip");
	}

	@Test
	public void nearbyIncidentIsSpokenAndShownInTheTicker() {
		ShadowTextToSpeech tts = speech();
		lat = -32.0200;
		lng = 115.8372;
		start("Drive");
		// With the screen gone, the fix reaches only the service, and it alone must speak the
		// alert and set the notification's ticker.
		leave();
		move(0);
		assertEquals("[In 654 metres, Crash at Canning Hwy near Kintail Rd, Applecross]", tts.getSpokenTextList().toString());
		assertEquals("Crash in 654 m: Canning Hwy near Kintail Rd, Applecross", shadowOf(trip.get()).getLastForegroundNotification().tickerText);
	}

	@Test
	public void spokenAlertsSettingSilencesThem() {
		ShadowTextToSpeech tts = speech();
		// Flipping the spoken alerts switch sends the same alert text to a toast, and nothing
		// reaches the engine.
		setting(R.id.enable_tts);
		lat = -32.0200;
		lng = 115.8372;
		start("Drive");
		move(0);
		assertEquals("In 654 metres, Crash at Canning Hwy near Kintail Rd, Applecross", ShadowToast.getTextOfLatestToast());
		assertTrue(tts.getSpokenTextList().isEmpty());
	}

	/** The settings' test speech; once it is quiet the engine closes when asked; speech off, another app takes the audio. */
	@Test
	public void quietSpeechClosesAndOffLetsAnotherAppTakeTheAudio() {
		ShadowTextToSpeech tts = speech();
		setting(R.id.btn_test_tts);
		assertEquals(Collections.singletonList(a.getString(R.string.tts_prompt_title)), tts.getSpokenTextList());
		// Nothing is left to speak once the test phrase is done, so asking to close shuts the
		// engine down at once.
		MoveCellar.getInstance(a, TTSHelper.class).queueClose();
		assertTrue(tts.isShutdown());
		setting(R.id.enable_tts);
		// The test passes if the listener copes with losing focus after speech was turned off,
		// without throwing.
		shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener
				.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
	}

	@Test
	public void idleTripAsksToGoOnAndCancelLeavesDriveMode() {
		start("Drive");
		move(0);
		// Once a full idle timeout passes after the only fix, the service starts MainActivity with
		// the idle prompt, which deliver() hands over.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(IDLE));
		deliver();
		// Either 29 or 30 is accepted, since the countdown may have ticked once by the time the
		// dialog is read.
		assertTrue(Device.text(idle().getDialog().getWindow().getDecorView()).matches("You seem to have stopped. Trip recording ends in (29|30) seconds.*"));
		idle().getDialog().findViewById(R.id.btn_continue).performClick();
		Device.settle();
		assertNull(idle());
		// One second short of a new timeout after Continue, no prompt; one second later the prompt
		// is back. So Continue restarts the idle clock from the click.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(IDLE - 1000));
		deliver();
		assertNull(idle());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		deliver();
		idle().getDialog().findViewById(R.id.btn_cancel).performClick();
		Device.settle();
		assertTrue(menu() instanceof TripsFragment);
		stopped();
	}

	@Test
	public void endedTripShowsResultsAndSavesARoute() {
		start("Drive");
		move(0);
		// move(0) and four more moves give five fixes, the path length checked on the saved route.
		for (int i = 0; i < 4; i++) {
			move(0.001);
		}
		leave();
		// The End action's intent opens a fresh MainActivity, as tapping the notification after
		// leaving the app would.
		open(action(0));
		// Up to 20 settles are allowed while the delayed geocoder still leaves the destination as
		// Locating.
		for (int i = 0; i < 20 && row("Destination").startsWith("Locating"); i++) {
			Device.settle();
		}
		assertEquals("31 Lake St, Northbridge WA 6003 | Destination", row("Destination"));
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		assertTrue(shadowOf(trip.get()).isForegroundStopped());
		Device.clickRow(a, "Save as a route");
		assertEquals("Saved as a route", Device.rows(a).get(0));
		Route route = null;
		// The saved route is picked out among all locally cached routes by its end address. A
		// later match replaces an earlier one.
		for (Route saved : MoveCellar.getInstance(a).findAll(Route.class, CachingDataSource.SearchMode.LocalOnly)) {
			route = "31 Lake St, Northbridge WA 6003".equals(saved.getEndAddress()) ? saved : route;
		}
		// The server's copy must carry the same start and end addresses as the local route.
		JSONObject stored = Device.server().get(route.getId());
		assertEquals("Wellington St, Perth WA 6000", stored.get("start_address"));
		assertEquals("31 Lake St, Northbridge WA 6003", stored.get("end_address"));
		assertEquals(5, route.getPath().size());
		Device.clickRow(a, "Back");
		assertTrue(menu() instanceof TripsFragment);
		stopped();
	}

	@Test
	public void agreedReportingSendsTheTripAndNothingWhenDisabled() throws InterruptedException {
		// The first flip turns trip reporting on, and the flip near the end turns it off again.
		setting(R.id.enable_tracking);
		int ended = Device.server().endedTrips().size();
		start("Public transport");
		row("Public transport trip");
		move(0);
		move(0.001);
		move(0.001);
		tap(0);
		// Sending happens off the main thread, so the server is polled every 50 ms for up to 5 s
		// until a new ended trip arrives.
		for (int i = 0; i < 100 && Device.server().endedTrips().size() == ended; i++) {
			Thread.sleep(50);
		}
		List<String> ids = Device.server().endedTrips();
		// The latest ended trip must hold all three fixes.
		assertEquals(3, Device.server().trips().get(ids.get(ids.size() - 1)).size());
		Device.clickRow(a, "Discard trip");
		assertTrue(menu() instanceof TripsFragment);
		stopped();
		setting(R.id.enable_tracking);
		int trips = Device.server().trips().size();
		start("Public transport");
		move(0);
		tap(0);
		// A fixed 500 ms pause, after which the server must still hold the same number of trips.
		Thread.sleep(500);
		assertEquals(trips, Device.server().trips().size());
	}
}
