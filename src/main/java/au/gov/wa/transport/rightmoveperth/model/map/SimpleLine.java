/*
 * Describes a polyline that can be drawn on a Google map, optionally moving the camera to fit it,
 * and carried through a Parcel. getBounds computes the bounds lazily and caches them in a field.
 * addToMap fills in the default colour the first time it runs. Once set, both values travel with
 * the object when it is parcelled.
 */
package au.gov.wa.transport.rightmoveperth.model.map;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SimpleLine implements Displayable {

	public static final Parcelable.Creator<SimpleLine> CREATOR = new SimpleCreator<SimpleLine>(
			SimpleLine.class);

	/**
	 * Marks an unset colour; -1 is also the int form of opaque white (0xFFFFFFFF), so that colour
	 * passed explicitly is treated as unset.
	 */
	private static final int NO_COLOUR = -1;

	private final List<LatLng> path;
	private final boolean includeBounds;
	private LatLngBounds bounds;
	private int colour = NO_COLOUR;

	public SimpleLine(boolean includeBounds, List<LatLng> path) {
		this.path = path;
		this.includeBounds = includeBounds;
	}

	/**
	 * Arrays.asList gives a fixed-size list backed by the array, so this path cannot grow later.
	 */
	public SimpleLine(boolean includeBounds, LatLng... path) {
		this(includeBounds, Arrays.asList(path));
	}

	public SimpleLine(boolean includeBounds, List<LatLng> path, int colour) {
		this(includeBounds, path);
		this.colour = colour;
	}

	/**
	 * Reads fields in the exact order writeToParcel writes them: point count, each point,
	 * includeBounds as 0 or 1, cached bounds, colour.
	 */
	@SuppressWarnings("unchecked")
	public SimpleLine(Parcel in) {
		int pathSize = in.readInt();
		path = new ArrayList<LatLng>(pathSize);
		ClassLoader loader = SimpleLine.class.getClassLoader();
		for (int i = 0; i < pathSize; i++) {
			path.add((LatLng) in.readParcelable(loader));
		}
		includeBounds = in.readInt() != 0;
		bounds = in.readParcelable(loader);
		colour = in.readInt();
	}

	@Override
	public void addToMap(Context context, GoogleMap googleMap) {
		// Fewer than two points draws nothing and leaves the camera alone.
		if (path.size() >= 2) {
			if (colour == NO_COLOUR) {
				colour = context.getResources().getColor(R.color.blue);
			}
			googleMap.setTrafficEnabled(false);
			googleMap.addPolyline(new PolylineOptions().color(colour)
					.addAll(path)
					.width(context.getResources().getDimension(R.dimen.map_line_width)));
			// Null unless includeBounds is set and the path has at least one point.
			LatLngBounds bounds = getBounds();
			if (bounds != null) {
				googleMap
						.animateCamera(CameraUpdateFactory.newLatLngBounds(
								Util.adjustForMenu(context, getBounds()),
								(int) context.getResources().getDimension(R.dimen.map_padding)));
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(path.size());
		for (LatLng loc : path) {
			dest.writeParcelable(loc, flags);
		}
		dest.writeInt(includeBounds ? 1 : 0);
		dest.writeParcelable(bounds, flags);
		dest.writeInt(colour);
	}

	@Override
	public LatLngBounds getBounds() {
		if (includeBounds && bounds == null) {
			// Zero points leaves bounds null, so this switch runs again on the next call.
			switch (path.size()) {
			case 0:
				break;
			case 1:
				bounds = Util.bufferBounds(path.get(0));
				break;
			default:
				LatLngBounds.Builder builder = new LatLngBounds.Builder();
				for (LatLng loc : path) {
					builder.include(loc);
				}
				bounds = builder.build();
				break;
			}
		}
		return bounds;
	}

	@Override
	public void setVisible(boolean visible) {
	}
}
