/*
 * Map item that adds nothing to the map and reports bounds around the user's last location held by
 * MoveCellar. The MoveCellar link is weak and is never parcelled, so a restored copy has no link
 * until addToMap fetches the instance again from its context.
 */
package au.gov.wa.transport.rightmoveperth.model.map;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.MoveCellar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.ref.WeakReference;

public class UserLocation implements Displayable {

	public static final Parcelable.Creator<UserLocation> CREATOR = new SimpleCreator<UserLocation>(
			UserLocation.class);

	private WeakReference<MoveCellar> cellar;

	public UserLocation(Context context) {
		this.cellar = new WeakReference<MoveCellar>(MoveCellar.getInstance(context));
	}

	public UserLocation(Parcel in) {
		this.cellar = new WeakReference<MoveCellar>(null);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Nothing is written, matching the Parcel constructor that reads nothing.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	}

	@Override
	public void addToMap(Context context, GoogleMap googleMap) {
		// If weak ref has been cleared.
		if (cellar.get() == null) {
			cellar = new WeakReference<MoveCellar>(MoveCellar.getInstance(context));
		}
		googleMap.setTrafficEnabled(false);
	}

	@Override
	public LatLngBounds getBounds() {
		Location location = null;
		// Returns null when the link is gone or no location is known, which callers get until
		// addToMap has run after restoring.
		MoveCellar cellar = this.cellar.get();
		if (cellar != null) {
			location = cellar.getUserLocation();
		}
		return location == null ? null : Util.bufferBounds(new LatLng(location.getLatitude(),
				location.getLongitude()));
	}

	@Override
	public void setVisible(boolean visible) {
	}
}
