// Stand-in for the Google Maps Android API's UiSettings: keeps the settings it is given.
package com.google.android.gms.maps;

/**
 * Flags are only stored for the getters; in the Maps API they switch the map's controls and
 * gestures, but here nothing acts on them.
 */
public final class UiSettings {

	private boolean myLocationButtonEnabled = true;
	private boolean zoomControlsEnabled = true;
	private boolean zoomGesturesEnabled = true;
	private boolean rotateGesturesEnabled = true;
	private boolean tiltGesturesEnabled = true;
	private boolean scrollGesturesEnabled = true;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGesturesEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tiltGesturesEnabled = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGesturesEnabled = enabled;
	}

	public boolean isMyLocationButtonEnabled() {
		return myLocationButtonEnabled;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControlsEnabled;
	}

	public boolean isZoomGesturesEnabled() {
		return zoomGesturesEnabled;
	}

	public boolean isRotateGesturesEnabled() {
		return rotateGesturesEnabled;
	}

	public boolean isTiltGesturesEnabled() {
		return tiltGesturesEnabled;
	}

	public boolean isScrollGesturesEnabled() {
		return scrollGesturesEnabled;
	}
}
