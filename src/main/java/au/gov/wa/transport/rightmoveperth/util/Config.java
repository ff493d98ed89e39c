/*
 * Holds build-time switches, map limits and timing values, plus static helpers that set up a
 * GoogleMap's controls, turn a Drawable into a Bitmap and give a Bundle a class loader. All
 * members are static and the private constructor blocks instances.
 */
package au.gov.wa.transport.rightmoveperth.util;

import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;

import au.com.bravarel.cellar.util.CL;
import au.gov.wa.transport.rightmoveperth.data.PushReceiver;

import com.google.analytics.tracking.android.Logger;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.reflect.Modifier;

import org.joda.time.Duration;

/**
 * Compile-time config.
 */
public final class Config extends VariantConfig {

	public static enum BuildType {
		Alpha,
		Beta,
		Market
	};

	// Compile-time config
	public static final String DEVICE_TYPE = "android";
	public static final boolean DRY_RUN = false;
	public static boolean ALLOW_TRAFFIC = true; // Toggle done at runtime.
	public static final boolean ENABLE_SYNC = true;
	/**
	 * MenuGestureListener reads this to decide whether dragging moves the menu container and which
	 * toggle distance applies.
	 */
	public static final boolean DYNAMIC_MENU = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	public static final boolean ALLOW_CALENDAR = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	public static final Class<? extends BroadcastReceiver> CUSTOM_RECEIVER = PushReceiver.class;

	public static final boolean LOG_AIRSHIP = false;
	public static final boolean WARN_CLASSLOADER_HACK = false;
	public static final boolean LOG_API_REQUESTS = false;
	public static final boolean LOG_SYNC = false;
	public static final boolean SILENCE_TTS = false;
	public static final boolean TEST_TIMEOUT = false;

	// Tracking
	public static final String GA_ID = "UA-00000000-0";
	public static final Logger.LogLevel GA_LOG_LEVEL = Logger.LogLevel.ERROR;

	// Perth map
	public static final LatLngBounds PERTH = new LatLngBounds(new LatLng(-32.553759, 115.576415),
			new LatLng(-31.495, 116.320810));
	/**
	 * Grows PERTH by one span south, west and east and two spans north; with a latitude span of
	 * 1.058759 and longitude span of 0.744395 this gives roughly -33.6125 to -29.3775 latitude and
	 * 114.8320 to 117.0652 longitude.
	 */
	public static final LatLngBounds ZOOM_BOUNDS = new LatLngBounds(new LatLng(2 * PERTH.southwest.latitude
			- PERTH.northeast.latitude, 2 * PERTH.southwest.longitude - PERTH.northeast.longitude), new LatLng(
			3 * PERTH.northeast.latitude - 2 * PERTH.southwest.latitude, 2 * PERTH.northeast.longitude
					- PERTH.southwest.longitude));
	public static final int FAST_SCROLL = 25;
	public static final int FAST_SCROLL_ROUTES = 10;
	public static final float MIN_USER_ZOOM = 6.0f;
	public static final float MAX_USER_ZOOM = 19.0f;
	public static final long ANIMATE_MILLIS = 500;

	// Technical configuration
	public static final boolean SHOW_UNREAD = true;
	/**
	 * Multiplied by zero, so this is 0 ms.
	 */
	public static final long RECENT_SYNC_MILLIS = DateUtils.HOUR_IN_MILLIS * 0;
	/**
	 * Seven days, 604,800,000 ms.
	 */
	public static final long CACHE_MILLIS = Duration.standardDays(7L).getMillis();
	public static final int[] QUIET_TIME = { 6, 21 };
	public static final int TRIP_TIMEOUT_COUNTDOWN = 30000;
	/**
	 * Fifteen minutes, 900,000 ms, boxed as a Long.
	 */
	public static final Long AUTO_TRIP_TIMEOUT = DateUtils.MINUTE_IN_MILLIS * 15;

	// Class can't be instantiated: only field and method access.
	private Config() {
	}

	/**
	 * Logs an error for each non-abstract class that lacks its own CREATOR field; getDeclaredField
	 * does not look at inherited fields, so a CREATOR only on a superclass still counts as
	 * missing.
	 */
	private static void checkClasses(ClassLoaderHack<?> classes) {
		for (Class<?> clazz : classes) {
			if (!Modifier.isAbstract(clazz.getModifiers())) {
				try {
					clazz.getDeclaredField("CREATOR");
				} catch (NoSuchFieldException e) {
					CL.log(android.util.Log.ERROR, clazz.getName() + " does not contain a CREATOR");
				}
			}
		}
	}

	public static void configure(GoogleMap map) {
		// Shows the user's position on the map but hides the button that recentres on it.
		map.setMyLocationEnabled(true);
		UiSettings settings = map.getUiSettings();
		settings.setMyLocationButtonEnabled(false);
		configureGestures(map);
	}

	public static void configureGestures(GoogleMap map) {
		UiSettings settings = map.getUiSettings();
		settings.setZoomControlsEnabled(true);
		settings.setZoomGesturesEnabled(true);
		settings.setRotateGesturesEnabled(true);
		// Of the gestures set here, only tilt is off.
		settings.setTiltGesturesEnabled(false);
		settings.setScrollGesturesEnabled(true);
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			// Returns the drawable's own bitmap rather than drawing a new one.
			return bitmapDrawable.getBitmap();
		}
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// Drawables without an intrinsic size report -1 (a ColorDrawable, for example); clamping
		// to 1 keeps createBitmap from failing on a non-positive size.
		if (width <= 0) {
			width = 1;
		}
		if (height <= 0) {
			height = 1;
		}
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	public static Bundle hack(Class<?> clazz, Bundle bundle) {
		// Unparcelling custom Parcelable values from a Bundle needs a loader that can see their
		// classes; the same bundle is returned for chaining.
		bundle.setClassLoader(clazz.getClassLoader());
		return bundle;
	}

}
