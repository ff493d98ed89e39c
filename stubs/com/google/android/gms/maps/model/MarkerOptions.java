// Stand-in for the Google Maps Android API's MarkerOptions: a parcelable description of a marker.
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Keeps only position, title, snippet, icon and info-window anchor; options the real class has,
 * such as anchor, alpha, rotation, draggable and visible, are absent.
 */
public final class MarkerOptions implements Parcelable {

	public static final Parcelable.Creator<MarkerOptions> CREATOR = new Parcelable.Creator<MarkerOptions>() {
		@Override
		public MarkerOptions createFromParcel(Parcel in) {
			ClassLoader loader = MarkerOptions.class.getClassLoader();
			MarkerOptions options = new MarkerOptions().position((LatLng) in.readParcelable(loader))
					.title(in.readString()).snippet(in.readString()).icon((BitmapDescriptor) in.readParcelable(loader));
			return options.infoWindowAnchor(in.readFloat(), in.readFloat());
		}

		@Override
		public MarkerOptions[] newArray(int size) {
			return new MarkerOptions[size];
		}
	};

	private LatLng position;
	private String title;
	private String snippet;
	private BitmapDescriptor icon;
	private float anchorU = 0.5f;
	private float anchorV = 0f;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions infoWindowAnchor(float u, float v) {
		anchorU = u;
		anchorV = v;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public float getInfoWindowAnchorU() {
		return anchorU;
	}

	public float getInfoWindowAnchorV() {
		return anchorV;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(position, flags);
		dest.writeString(title);
		dest.writeString(snippet);
		dest.writeParcelable(icon, flags);
		dest.writeFloat(anchorU);
		dest.writeFloat(anchorV);
	}
}
