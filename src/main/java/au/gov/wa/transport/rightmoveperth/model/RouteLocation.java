/*
 * Holds one route endpoint as an address, a coordinate pair, a "my location" flag, or a mix of
 * these, and turns it into text for display or for a routing request. parse accepts "lat,lng" text
 * as coordinates and treats any other text as an address. getApiValue prefers coordinates over the
 * address. getDisplayName tries "my location" first, then a name the LocationManager knows for the
 * coordinates, then the first segment of the address, then formatted coordinates. The coordinates
 * are the only mutable field, so a setter call after construction changes both equality and the
 * hash.
 */
package au.gov.wa.transport.rightmoveperth.model;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.data.LocationManager;

import com.google.android.gms.maps.model.LatLng;

/**
 * Represents a fixed route location to use as a start or end point on a route.
 */

public class RouteLocation implements Parcelable, Routable {

    public static final Creator<RouteLocation> CREATOR = new SimpleCreator<>(RouteLocation.class);

    public final String address;
    public final boolean myLocation;
    private LatLng location;

    /**
     * Reads fields in the order writeToParcel writes them: address, the flag stored as an int
     * where any non-zero value means true, then the LatLng.
     */
    public RouteLocation(Parcel in) {
        address = in.readString();
        myLocation = in.readInt() != 0;
        location = in.readParcelable(RouteLocation.class.getClassLoader());
    }

    public RouteLocation(String address) {
        this(address, null, false);
    }

    public RouteLocation(LatLng location) {
        this(location, false);
    }

    public RouteLocation(Location location, boolean myLocation) {
        // A null Location gives null coordinates instead of failing, so the result may hold only
        // the flag.
        this(location == null ? null : new LatLng(location.getLatitude(), location.getLongitude()), myLocation);
    }

    public RouteLocation(LatLng location, boolean myLocation) {
        this(null, location, myLocation);
    }

    public RouteLocation(String address, LatLng location, boolean myLocation) {
        this.address = address;
        this.location = location;
        this.myLocation = myLocation;
    }

    public static RouteLocation parse(String value) {

        // Only text with exactly one comma is tried as coordinates, e.g. "-31.95,115.86"; "1 Hay
        // St, Perth, WA" has three parts and goes straight to the address branch.
        String[] parts = value.split(",");
        if (parts.length == 2) {
            try {
                // Double.parseDouble ignores surrounding spaces, so "-31.95, 115.86" also parses,
                // while "Perth, WA" throws NumberFormatException and falls through to the address.
                return new RouteLocation(new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1])));
            }
            catch (RuntimeException e) {
                // Not a lat/lng pair, so treat the value as an address.
            }
        }

        return new RouteLocation(value);
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    /**
     * Copies only latitude and longitude from the platform Location; a null argument clears the
     * coordinates.
     */
    public void setLocation(Location location) {
        this.location = location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
    }

    public LatLng getLocation() {
        return location;
    }

    public boolean hasLocation() {
        return this.location != null;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(address);
        out.writeInt(myLocation ? 1 : 0);
        out.writeParcelable(location, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // "my location" wins over the address, and the address wins over the coordinates.
        return (myLocation ? "MY LOCATION" : address != null ? address : location.toString());
    }

    @Override
    public String getDisplayName(Context context) {

        final String result;
        if (myLocation) {
            result = context.getString(R.string.my_location);
        }
        else {
            String locationName = null;
            // The name lookup is keyed by coordinates, so it happens only when they are present.
            if (location != null) {
                locationName = MoveCellar.getInstance(context, LocationManager.class).getName(location);
            }

            if (locationName != null) {
                result = locationName;
            }
            else if (address != null) {
                // Keep only the part of the address before the first comma
                String name = address;
                int index = name.indexOf(',');
                // Requiring index > 0 keeps an address that starts with a comma whole; "1 Hay St,
                // Perth" becomes "1 Hay St".
                if (index > 0) {
                    name = name.substring(0, index);
                }
                result = name;
            }
            else if (location != null) {
                result = context.getString(R.string.display_latlng, location.latitude, location.longitude);
            }
            else {
                result = null;
            }
        }

        return result;
    }

    @Override
    public RouteLocation getRouteLocation() {
        return this;
    }

    public String getApiValue(Context context) {
        // Coordinates are sent whenever they are present, the address otherwise.
        return location != null ? context.getString(R.string.api_latlng, location.latitude, location.longitude) : address;
    }

    @Override
    public boolean equals(Object o) {

        // Two instances are equal when the flag, the address and the coordinates all match, with
        // null matching only null.
        boolean result = this == o;
        if (!result && o != null && getClass() == o.getClass()) {

            RouteLocation that = (RouteLocation) o;

            result = myLocation == that.myLocation;

            //noinspection SimplifiableIfStatement
            if (result) {
                if (address != null ? !address.equals(that.address) : that.address != null) {
                    result = false;
                }
                else {
                    result = !(location != null ? !location.equals(that.location) : that.location != null);
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode() {

        // Combines the same three fields that equals compares, so equal instances hash alike.
        int result = address != null ? address.hashCode() : 0;
        result = 31 * result + (myLocation ? 1 : 0);
        result = 31 * result + (location != null ? location.hashCode() : 0);
        return result;
    }
}
