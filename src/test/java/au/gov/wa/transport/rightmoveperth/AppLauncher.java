/*
 * Drives the app's start-up under Robolectric against the local server, prints what each screen
 * shows, and saves the main screen as a PNG. When the first MainActivity starts OnboardActivity,
 * the launcher agrees, steps through the walkthrough pages, and passes the intent started by the
 * last page to Device.start.
 */
package au.gov.wa.transport.rightmoveperth;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

import java.io.FileOutputStream;
import java.io.IOException;

import ly.mens.layoutinderpolator.InderpolatorView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android does, with Robolectric as the phone and the local server as its
 * backend: onboarding on this first launch, then the main screen, printed and saved as a picture.
 * Not part of the test run; start it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void launch() throws IOException {
		System.out.println("Local server: " + Device.server().getUrl());
		MainActivity first = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// The activity the first launch asked for; null means none was started.
		Intent next = shadowOf(first).getNextStartedActivity();
		if (next != null && next.getComponent().getClassName().equals(OnboardActivity.class.getName())) {
			OnboardActivity onboard = Robolectric.buildActivity(OnboardActivity.class, next).setup().get();
			System.out.println("Onboarding: " + Device.text(onboard.getWindow().getDecorView()));
			onboard.findViewById(R.id.btn_agree).performClick();
			Device.settle();
			InderpolatorView pages = (InderpolatorView) onboard.findViewById(R.id.main);
			// Clicks next while page is below the last index or below 8, so pages 0 to 7 at least;
			// with nine pages that is 0 to 7, which leaves page 8 for its start button.
			for (int page = 0; page < pages.getPageCount() - 1 || page < 8; page++) {
				System.out.println("Walkthrough page " + (page + 1) + ": " + Device.text(pages.getChildAt(page)));
				pages.getChildAt(page).findViewById(R.id.btn_next).performClick();
			}
			pages.getChildAt(8).findViewById(R.id.btn_start).performClick();
			next = shadowOf(onboard).getNextStartedActivity();
		}
		// Falls back to a plain MAIN intent when no activity was started.
		MainActivity main = Device.start(next != null ? next : new Intent(Intent.ACTION_MAIN));
		Device.tap(main.findViewById(R.id.btn_incidents));

		View screen = main.getWindow().getDecorView().getRootView();
		System.out.println("Main screen: " + Device.text(screen));
		System.out.println("Menu: " + Device.rows(main));
		for (Marker marker : main.getMap().getMarkers()) {
			System.out.println("Map marker: " + marker.getTitle() + " at " + marker.getPosition());
		}
		// The bitmap takes the root view's laid-out size, and the view then draws itself onto it.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The path is relative to the working directory.
		try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screenshot.png");
	}
}
