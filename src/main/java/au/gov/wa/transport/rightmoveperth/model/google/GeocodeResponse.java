/*
 * Gson model of a geocoding reply that reduces it to one location. A single result object is
 * preferred; otherwise the first entry of the results array is used. The status checks mirror
 * DirectionsResponse.
 */
package au.gov.wa.transport.rightmoveperth.model.google;

import com.google.android.gms.maps.model.LatLng;

public final class GeocodeResponse {
    private String status;
    private String error_message;
    private Result[] results;
    private Result result;
    
    public GeocodeResponse() {}
    
    public LatLng getLocation() {
        LatLng location = null;
        Result result = getResult();
        if (result != null && result.geometry != null) {
            if (result.geometry.location != null) {
                location = result.geometry.location.toLatLng();
            }
        }
        return location;
    }
    
    private Result getResult() {
        // Returns null when neither form is present or when the array is empty.
        return result != null ? result : results != null && results.length > 0 ? results[0] : null;
    }

    public boolean isOk() {
        return status != null && status.compareToIgnoreCase("OK") == 0;
    }
    
    public void checkStatus() throws ApiException {
        if (!isOk()) {
            throw new ApiException(status, error_message);
        }
    }
    
    public boolean hasNoResults() {
        // && binds tighter than ||, so this is true for a ZERO_RESULTS status, and also whenever
        // no result exists, whatever the status.
        return status != null && status.compareToIgnoreCase("ZERO_RESULTS") == 0 || getResult() == null;
    }

    private static final class Result {
        private Geometry geometry;
    }
    
    private static final class Geometry {
        GoogleLatLng location;
    }
}
