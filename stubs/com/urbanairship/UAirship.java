// Stand-in for Urban Airship 3.x's UAirship: takeOff keeps the application for the push stand-in.
// Each takeOff starts afresh (a new application in each Robolectric test).
package com.urbanairship;

import android.app.Application;
import android.content.Context;

public final class UAirship {

	private static UAirship shared;

	private final Application application;

	private UAirship(Application application) {
		this.application = application;
	}

	public static synchronized void takeOff(Application application, AirshipConfigOptions options) {
		shared = new UAirship(application);
	}

	public static synchronized UAirship shared() {
		if (shared == null) {
			throw new IllegalStateException("takeOff must be called first");
		}
		return shared;
	}

	public Context getApplicationContext() {
		return application;
	}
}
