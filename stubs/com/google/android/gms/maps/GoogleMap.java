// Stand-in for the Google Maps Android API's GoogleMap. Nothing is drawn: it keeps the markers,
// lines, camera and settings it is given, so a run can read back what was put on the map.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final UiSettings uiSettings = new UiSettings();
	private int nextMarkerId = 0;
	private LatLng target = new LatLng(0, 0);
	/** Height and width in degrees of the region shown: the last bounds fitted, else a city-sized view. */
	private double latSpan = 0.1;
	private double lngSpan = 0.1;
	private boolean trafficEnabled;
	private boolean myLocationEnabled;
	private OnMarkerClickListener markerClickListener;

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	/** Stand-in only: a tap on the marker. */
	public boolean performMarkerClick(Marker marker) {
		return markerClickListener != null && markerClickListener.onMarkerClick(marker);
	}

	public void clear() {
		markers.clear();
		polylines.clear();
	}

	public void setPadding(int left, int top, int right, int bottom) {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + nextMarkerId++, options, markers);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	/** Stand-in only: the markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return markers;
	}

	/** Stand-in only: the lines on the map, in the order they were added. */
	public List<Polyline> getPolylines() {
		return polylines;
	}

	public void moveCamera(CameraUpdate update) {
		target = update.target;
		if (update.bounds != null) {
			latSpan = update.bounds.northeast.latitude - update.bounds.southwest.latitude;
			lngSpan = update.bounds.northeast.longitude - update.bounds.southwest.longitude;
		}
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return new CameraPosition(target);
	}

	public Projection getProjection() {
		LatLng nearLeft = new LatLng(target.latitude - latSpan / 2, target.longitude - lngSpan / 2);
		LatLng farRight = new LatLng(target.latitude + latSpan / 2, target.longitude + lngSpan / 2);
		return new Projection(new VisibleRegion(nearLeft, new LatLng(nearLeft.latitude, farRight.longitude),
				new LatLng(farRight.latitude, nearLeft.longitude), farRight, new LatLngBounds(nearLeft, farRight)));
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setTrafficEnabled(boolean enabled) {
		trafficEnabled = enabled;
	}

	public boolean isTrafficEnabled() {
		return trafficEnabled;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}
}
