/*
 * Reads car park attributes from the key/value content that Incident holds, filled from a map or a
 * parcel, and turns them into a coloured parking marker. Free and total spaces give a percentage:
 * green at 25% or more, orange above 0% and below 25%, red at exactly 0%, and grey when the
 * figures are unknown or more than 30 minutes old. Public transport incident types get no marker.
 * addToMap keeps the added marker and its id in fields inherited from Incident.
 */
package au.gov.wa.transport.rightmoveperth.model.cellar;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.model.GeoJSON;
import au.gov.wa.transport.rightmoveperth.model.map.Displayable;
import au.gov.wa.transport.rightmoveperth.util.Config;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Date;
import java.util.Map;

/**
 * Represents a car park.
 */

public class CarPark extends Incident {

    /**
     * Keys into the content map that the getters below read.
     */
    public final static String NAME = "name";
    public final static String LOCATION = "location_string";
    public final static String GEOMETRY = "geometry";
    public static final String CENTRE_X = "centre_x";
    public static final String CENTRE_Y = "centre_y";
    public static final String TOTAL_SPACES = "total_spaces";
    public static final String CURRENT_FREE_SPACES = "current_free_spaces";
    public static final Parcelable.Creator<CarPark> CREATOR = new SimpleCreator<>(CarPark.class);

    public CarPark(Map<Object, Object> content) {
        super(content);
    }

    public CarPark(Parcel in) {
        super(in);
    }

    @Override
    public String getName() {
        return getString(NAME);
    }

    @Override
    public boolean hasCentre() {
        return get(CENTRE_X) != null && get(CENTRE_Y) != null;
    }

    @Override
    public LatLng getCentre() {
        // LatLng takes latitude first, so centre_y is used as latitude and centre_x as longitude.
        return hasCentre() ? new LatLng(getDouble(CENTRE_Y), getDouble(CENTRE_X)) : null;
    }

    @Override
    public String getLocation() {
        return getString(LOCATION);
    }

    @Override
    public GeoJSON getGeometry() {
        final String json = getString(GEOMETRY);
        // The geometry is stored as a JSON string and parsed with the shared Gson instance on
        // every call.
        return json == null ? null : MoveCellar.GSON.fromJson(json, GeoJSON.class);
    }

    public int getTotalSpaces() {
        return getInt(TOTAL_SPACES);
    }

    public int getCurrentFreeSpaces() {
        return getInt(CURRENT_FREE_SPACES);
    }

    @Override
    public String getTypeLabel() {
        return CarPark.class.getSimpleName();
    }

    @Override
    public void addToMap(Context context, GoogleMap googleMap) {

        MarkerOptions markerOptions = getMarkerOptions(context);
        if (markerOptions != null) {
            // The traffic layer is set from the configuration flag each time a marker is added.
            googleMap.setTrafficEnabled(Config.ALLOW_TRAFFIC);
            marker = googleMap.addMarker(markerOptions);
            markerId = marker.getId();
        }
    }

    String getDetailsString() {
        int free = getCurrentFreeSpaces();
        int total = getTotalSpaces();
        // Negative counts mean unknown; 12 free of 40 gives "12 free / 40 total bays".
        return free >= 0 && total >= 0 ? String.format("%d free / %d total bays", free, total) : String.format("Availability unknown");
    }

    double getAvailability() {
        double free = getCurrentFreeSpaces();
        double total = getTotalSpaces();

        // total must be above 0 so the division is defined; 10 free of 40 gives 25.0, and -1 marks
        // unknown.
        return free >= 0 && total > 0 ? free / total * 100 : -1;
    }

    public boolean availabilityOutOfDate() {

        boolean result = false;

        Date lastModification = getLastModification();
        // 1000 * 60 * 30 is 1,800,000 ms, which is 30 minutes; with no modification date the data
        // counts as current.
        if (lastModification != null && lastModification.getTime() + 1000 * 60 * 30 < System.currentTimeMillis()) {
            result = true;
        }

        return result;
    }

    @Override
    public MarkerOptions getMarkerOptions(Context context) {

        MarkerOptions markerOptions = null;

        // Public transport incidents get no car park marker
        if (!getIncidentType().isPublicTransport()) {

            LatLng centre = getCentre();
            if (centre != null) {

                double availability = getAvailability();
                // For example, 10 of 40 gives 25 and green, 5 of 40 gives 12.5 and orange, 0 free
                // gives red, and the -1 for unknown gives grey.
                int res = availability >= 25 ? R.drawable.pin_parking_green :
                        availability < 25 && availability > 0 ? R.drawable.pin_parking_orange :
                                availability == 0 ? R.drawable.pin_parking_red : R.drawable.pin_parking_grey;

                // Stale data overrides the colour chosen from availability.
                res = availabilityOutOfDate() ? R.drawable.pin_parking_grey : res;

                markerOptions = new MarkerOptions()
                        .position(centre)
                        .icon(BitmapDescriptorFactory.fromResource(res))
                        .infoWindowAnchor(0.5f, 0.2f)
                        .title(getName())
                        .snippet(getDetailsString());
            }
        }

        return markerOptions;
    }

    @Override
    public LatLngBounds getBounds() {
        return Displayable.Util.bufferBounds(getCentre());
    }
}
