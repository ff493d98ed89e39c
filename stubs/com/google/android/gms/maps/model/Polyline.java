// Stand-in for the Google Maps Android API's Polyline: a line the stand-in GoogleMap keeps.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {

	private final PolylineOptions options;

	public Polyline(PolylineOptions options) {
		this.options = options;
	}

	public List<LatLng> getPoints() {
		return options.getPoints();
	}

	public float getWidth() {
		return options.getWidth();
	}

	public int getColor() {
		return options.getColor();
	}
}
