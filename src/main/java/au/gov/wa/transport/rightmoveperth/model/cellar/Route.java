/*
 * Bottle-backed route that reads each ReadableRoute field by key. It decodes the path and builds
 * the source GoogleRoute only on first request, then caches both. The two lazy getters are
 * synchronized so that concurrent callers share one decoded result, and origin and destination
 * naming is delegated to ReadableRoute.Util.
 */
package au.gov.wa.transport.rightmoveperth.model.cellar;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.model.TransportMode;
import au.gov.wa.transport.rightmoveperth.model.google.GoogleRoute;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

// IMPLEMENTATION NOTES: We fetch the path and raw_route lazily
public class Route extends Bottle implements ReadableRoute {

    public static final Parcelable.Creator<Route> CREATOR = new SimpleCreator<>(Route.class);
    
    /**
     * Caches filled by getPath and getSrcRoute; null means the value has not been computed yet.
     */
    private List<LatLng> path = null;
    private GoogleRoute srcRoute = null;

    public Route(Parcel src) { super(src); }
    public Route(Map<Object,Object> src) { super(src); }

    @Override
    public MutableRoute mutableCopy() {
        return new MutableRoute(this);
    }
    
    @Override
    public synchronized List<LatLng> getPath() {
        if (path == null) {
            String encoded = getString(ReadableRoute.ENCODED_PATH);
            if (encoded != null && encoded.length() > 0) {
                // PolyUtil decodes the encoded polyline format into points, and an absent or empty
                // string yields an immutable empty list instead.
                path = PolyUtil.decode(encoded);
            } else {
                path = Collections.emptyList();
            }
        }
        return path;
    }
    
    @Override
    public synchronized GoogleRoute getSrcRoute() {
        if (srcRoute == null) {
            // A null result is not cached, so a route without a usable RAW_ROUTE repeats the
            // lookup on every call.
            srcRoute = ReadableRoute.Util.buildSrcRoute(this);
        }
        return srcRoute;
    }

    @Override
    public TransportMode getMode() {
       // MODE is stored as an int and mapped back to a mode through TransportMode.valueOf.
       return TransportMode.valueOf(getInt(ReadableRoute.MODE));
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
        return getList(String.class, ReadableRoute.TRANSIT_ROUTES);
    }

    @Override
    public String getOrigin(Context context) {
        return ReadableRoute.Util.origin(context, this);
    }

    @Override
    public String getDestination(Context context) {
        return ReadableRoute.Util.destination(context, this);
    }

	@Override
	public String getSummary() {
		return getString(SUMMARY);
	
	}

}
