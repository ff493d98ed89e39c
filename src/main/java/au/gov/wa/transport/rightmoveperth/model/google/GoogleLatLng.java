/*
 * Gson holder for a lat and lng pair, converted to a Maps LatLng on demand.
 */
package au.gov.wa.transport.rightmoveperth.model.google;

import com.google.android.gms.maps.model.LatLng;

public final class GoogleLatLng {
    double lat;
    double lng;
    
    public LatLng toLatLng() {
        return new LatLng(lat, lng);
    }
}
