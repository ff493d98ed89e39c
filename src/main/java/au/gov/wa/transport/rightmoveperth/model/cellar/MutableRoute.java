/*
 * Editable route record whose path is stored as an encoded polyline under ENCODED_PATH, with the
 * decoded points and the parsed GoogleRoute kept as per-instance caches. Getters fill the caches
 * lazily from stored fields, and setters write the field and the cache together. clearCache drops
 * both caches, so the next read rebuilds them. Methods that touch the caches are synchronized on
 * the instance.
 */
package au.gov.wa.transport.rightmoveperth.model.cellar;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.types.MutableBottle;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.model.TransportMode;
import au.gov.wa.transport.rightmoveperth.model.google.GoogleRoute;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.Collections;
import java.util.List;

/**
 * Mutable version of {@link Route} objects.
 *
 * Keeps the path (possibly unencoded) and encoded path in sync.
 */
public class MutableRoute extends MutableBottle implements ReadableRoute {

	public static final Parcelable.Creator<MutableRoute> CREATOR = new SimpleCreator<MutableRoute>(MutableRoute.class);

	private List<LatLng> path;
	private GoogleRoute srcRoute = null;

	public MutableRoute() {
		super(Route.class);
	}

	public MutableRoute(ReadableRoute bottle) {
		super(bottle);
	}

	public MutableRoute(Parcel in) {
		super(in);
	}

	/**
	 * Cached.
	 */
	@Override
	public synchronized List<LatLng> getPath() {
		if (path == null) {
			String encoded = getString(ENCODED_PATH);
			// A missing or empty encoding caches an empty list, so it is not decoded again.
			path = (encoded != null && encoded.length() > 0) ? PolyUtil.decode(encoded) : Collections.<LatLng> emptyList();
		}

		return path;
	}

	/**
	 * Cached.
	 */
	@Override
	public synchronized GoogleRoute getSrcRoute() {
		if (srcRoute == null) {
			// Built from this record's fields and cached; a null result is built again on the next
			// call.
			srcRoute = Util.buildSrcRoute(this);
		}

		return srcRoute;
	}

	/**
	 * @throws IllegalArgumentException
	 *             If path is invalid
	 */
	public synchronized void setEncodedPath(String path) {
		// Validates before storing, so a bad path leaves the field and the cache unchanged. The
		// too-few-points exception is also a RuntimeException, so it is caught here and rewrapped
		// as "Unable to decode path".
		try {
			List<LatLng> points = PolyUtil.decode(path);
			if (points.size() < 2) {
				throw new IllegalArgumentException("Encoded path has insufficient points");
			}
		} catch (RuntimeException e) {
			throw new IllegalArgumentException("Unable to decode path: " + path, e);
		}

		put(ENCODED_PATH, path);
		this.path = PolyUtil.decode(path);
	}

	public synchronized void setPath(List<LatLng> points) {
		// Fewer than two points clears the stored encoding, so getPath then yields an empty list.
		if (points == null || points.size() < 2) {
			remove(ENCODED_PATH);
			this.path = null;
		} else {
			put(ENCODED_PATH, PolyUtil.encode(points));
			this.path = points;
		}
	}

	public synchronized void setSrcRoute(GoogleRoute route) {
		srcRoute = route;
		// route must not be null; it is kept both as the cached object and as its JSON text.
		put(RAW_ROUTE, route.toJSONString());
	}

	@Override
	public void clearCache() {
		super.clearCache();
		path = null;
		srcRoute = null;
	}

	@Override
	public MutableRoute mutableCopy() {
		return new MutableRoute(this);
	}

	// PassThrough methods

	public void setMode(TransportMode mode) {
		// Stored as the ordinal, so reordering TransportMode's constants changes how stored routes
		// read back through getMode.
		put(MODE, mode.ordinal());
	}

	public void setStartAddress(String address) {
		put(START_ADDRESS, address);
	}

	public void setEndAddress(String address) {
		put(END_ADDRESS, address);
	}

	public void setTransitRoutes(List<String> codes) {
		put(TRANSIT_ROUTES, codes);
	}

	@Override
	public TransportMode getMode() {
		return TransportMode.valueOf(getInt(MODE));
	}

	@Override
	public String getStartAddress() {
		return getString(START_ADDRESS);
	}

	@Override
	public String getEndAddress() {
		return getString(END_ADDRESS);
	}

	@Override
	public List<String> getTransitRoutes() {
		return getList(String.class, TRANSIT_ROUTES);
	}

	@Override
	public String getOrigin(Context ctx) {
		return Util.origin(ctx, this);
	}

	@Override
	public String getDestination(Context ctx) {
		return Util.destination(ctx, this);
	}

	@Override
	public String getSummary() {
		return getString(SUMMARY);
	}

	public void setSummary(String summary) {
		put(SUMMARY, summary);
	}
}
