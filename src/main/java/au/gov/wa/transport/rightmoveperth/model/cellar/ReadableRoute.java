/*
 * Read-only view of a stored route whose fields live in a key-value bottle under the keys below.
 * Implementations read each field by key. The nested Util holds shared logic: it rebuilds the
 * source GoogleRoute from whatever RAW_ROUTE holds, and it turns an address plus a path endpoint
 * into a short display name. GoogleRoute calls displayName too, so both kinds of route name places
 * the same way.
 */
package au.gov.wa.transport.rightmoveperth.model.cellar;

import android.content.Context;

import au.com.bravarel.cellar.types.ReadableBottle;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.data.LocationManager;
import au.gov.wa.transport.rightmoveperth.model.TransportMode;
import au.gov.wa.transport.rightmoveperth.model.google.GoogleRoute;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface ReadableRoute extends ReadableBottle {

    /**
     * The path is stored as an encoded polyline string under ENCODED_PATH, while RAW_ROUTE may
     * hold either JSON text or a GoogleRoute object.
     */
    static final String ENCODED_PATH = "encoded_path";
    static final String RAW_ROUTE = "raw_route";
    static final String MODE = "mode";   
   
    static final String START_ADDRESS = "start_address";
    static final String END_ADDRESS = "end_address";
    static final String TRANSIT_ROUTES = "public_transport_routes";
    static final String SUMMARY = "summary";   

    MutableRoute mutableCopy();
    
    List<LatLng> getPath();

    GoogleRoute getSrcRoute();

    TransportMode getMode();

    String getStartAddress();

    String getEndAddress();

    List<String> getTransitRoutes();

    String getOrigin(Context context);

    String getDestination(Context context);

    String getSummary();
    
    final class Util {
        
        private Util() {}
        
        /**
         * JSON text is parsed with MoveCellar.GSON and a GoogleRoute is returned as is; an empty
         * string, a missing value or any other type gives null.
         */
        public static GoogleRoute buildSrcRoute(ReadableRoute route) {
            final GoogleRoute srcRoute;

            Object data = route.get(RAW_ROUTE);
            if (data instanceof String) {
                String json = (String)data;
                if (json.length() > 0) {
                    srcRoute = MoveCellar.GSON.fromJson(json, GoogleRoute.class);
                } else {
                    srcRoute = null;
                }
            } else if (data instanceof GoogleRoute) {
                srcRoute = (GoogleRoute)data;
            } else {
                srcRoute = null;
            }

            return srcRoute;
        }
    
        public static String origin(Context context, ReadableRoute route) {
            final List<LatLng> path = route.getPath();
            // An empty path passes a null position, leaving only the address or the generic
            // fallback to name the place.
            final LatLng start = path.size() > 0 ? path.get(0) : null;
            return displayName(context, route.getStartAddress(), start);
        }
        
        public static String destination(Context context, ReadableRoute route) {
            final List<LatLng> path = route.getPath();
            final int size = path.size();
            final LatLng end = size > 0 ? path.get(size-1) : null;
            return displayName(context, route.getEndAddress(), end);
        }
        
        /**
         * A name that LocationManager knows for the position wins; otherwise a non-empty address
         * is shortened, else formatted coordinates are used, else a fixed fallback string.
         */
        public static String displayName(Context context, String address, LatLng pos) {
            String name = null;
    
            if (pos != null) {
                name = MoveCellar.getInstance(context, LocationManager.class).getName(pos);
            }
    
            if (name == null) {
                if (address != null && address.length() > 0) {
                    name = address;
                    final char[] chars = address.toCharArray();
                    // The loop stops after the first cut, because name is then a shorter string
                    // and no longer the same object as address. For example, 12 Smith St, Perth WA
                    // 6000 becomes 12 Smith St, and Perth WA 6000 becomes Perth.
                    for (int i=0; i<chars.length && name==address; ++i) {
                        switch (chars[i]) {
                            case ',':
                            {
                                name = name.substring(0, i);
                                break;
                            }
                            case 'W':
                            {
                                // Only a W with a space before it and an A after it counts, and
                                // the text from that space onward is dropped.
                                if (i > 1 && chars[i-1] == ' ' && i < chars.length-1 && chars[i+1] == 'A') {
                                    name = name.substring(0, i-1);
                                }
                                break;
                            }
                        }
                    }
                } else if (pos != null) {
                    name = context.getString(R.string.display_latlng, pos.latitude, pos.longitude);
                } else {
                    name = context.getString(R.string.fallback_location_name);
                }
            }
    
            return name;
        }
    }
}
