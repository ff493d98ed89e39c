package au.gov.wa.transport.rightmoveperth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ListView;

import au.gov.wa.transport.rightmoveperth.util.Config;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import localserver.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test support: the local server the app is pointed at, and the app started as Android starts it.
 */
public final class Device {
	private static LocalServer server;

	private Device() {
	}

	/**
	 * The server the app's settings point at (pom.xml), started once.
	 */
	public static synchronized LocalServer server() {
		if (server == null) {
			try {
				server = LocalServer.start(URI.create(Config.CELLAR_ENDPOINT).getPort());
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	/** Onboarding done, as after a first launch. */
	public static void onboarded() {
		MoveCellar.getInstance(RuntimeEnvironment.getApplication()).getPreferences().edit()
				.putInt("agreed_terms_version", 1).putBoolean("completed_tutorial", true).commit();
	}

	/** MainActivity started from the launcher and laid out, with its first loads done. */
	public static MainActivity launch() {
		return start(new Intent(Intent.ACTION_MAIN));
	}

	public static MainActivity start(Intent intent) {
		server();
		intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		controller.visible();
		settle();
		return controller.get();
	}

	/**
	 * Runs the main looper and waits for background work (loaders, network) until both are quiet.
	 */
	public static void settle() {
		for (int i = 0; i < 100; i++) {
			ShadowLooper main = shadowOf(Looper.getMainLooper());
			main.idle();
			// The pause comes between running the looper and the check, so a thread that the
			// looper just started is seen running the app's code.
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
			// Busy first: a thread that posts to the looper has done so before it is seen quiet.
			if (!busy() && !loading() && main.isIdle()) {
				return;
			}
		}
	}

	/** Another thread running the app's or the library's code: a loader, a lookup, a sync. */
	private static boolean busy() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() != Thread.currentThread()) {
				for (StackTraceElement frame : thread.getValue()) {
					if (frame.getClassName().startsWith("au.")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** A loader's task waiting for or running on the support library's pool, or posting its result. */
	private static boolean loading() {
		try {
			Field pool = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
			pool.setAccessible(true);
			ThreadPoolExecutor executor = (ThreadPoolExecutor) pool.get(null);
			return executor.getActiveCount() > 0 || !executor.getQueue().isEmpty();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Android reclaims the app behind the activity, then starts it again from the state it saved. */
	public static MainActivity reclaim(Activity activity) {
		Bundle saved = new Bundle();
		new Instrumentation().callActivityOnSaveInstanceState(activity, saved);
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(saved);
		parcel.setDataPosition(0);
		MainActivity restored = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN))
				.setup(parcel.readBundle(Device.class.getClassLoader())).get();
		settle();
		return restored;
	}

	/** A tap, as the finger makes it: down and up. */
	public static void tap(View view) {
		long now = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		settle();
	}

	/** The text of each row of the menu shown in the panel. */
	public static List<String> rows(Activity activity) {
		ListView list = (ListView) activity.findViewById(R.id.menu_container).findViewById(android.R.id.list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			rows.add(text(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	/** Clicks the first row of the panel's menu that shows the text, and waits. */
	public static void clickRow(Activity activity, String text) {
		ListView list = (ListView) activity.findViewById(R.id.menu_container).findViewById(android.R.id.list);
		List<String> rows = rows(activity);
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).contains(text)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
				settle();
				return;
			}
		}
		throw new AssertionError("No row " + text + " in " + rows);
	}

	/** The visible text in a view and its children, joined by " | ". */
	public static String text(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup && !(view instanceof ListView)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
