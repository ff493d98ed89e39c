// Stand-in for the Google Maps Android API's Marker: a marker the stand-in GoogleMap keeps.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

	private final String id;
	private final MarkerOptions options;
	private final Collection<Marker> owner;
	private boolean visible = true;

	public Marker(String id, MarkerOptions options, Collection<Marker> owner) {
		this.id = id;
		this.options = options;
		this.owner = owner;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return options.getPosition();
	}

	public String getTitle() {
		return options.getTitle();
	}

	public String getSnippet() {
		return options.getSnippet();
	}

	public BitmapDescriptor getIcon() {
		return options.getIcon();
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	/** Takes the marker off the map that made it. */
	public void remove() {
		owner.remove(this);
	}
}
