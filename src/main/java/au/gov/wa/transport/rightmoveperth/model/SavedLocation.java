/*
 * A place the user has saved, with an identifier, an address, an optional centre and a radius,
 * wrapping a RouteLocation that routing uses. The two-argument constructor leaves the centre null
 * and the radius 0, so nothing is drawn on the map and getBounds returns null. The three-argument
 * constructor sets the radius to 1000 and copies the centre into the route location, so
 * getApiValue sends coordinates instead of the address. Parcel reads and writes use the same field
 * order.
 */
package au.gov.wa.transport.rightmoveperth.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.model.map.Displayable;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Represents a saved location.
 */

public class SavedLocation implements Parcelable, Routable, Displayable {

    public static final Creator<SavedLocation> CREATOR = new SimpleCreator<>(SavedLocation.class);

    public final String address;
    public final String identifier;
    public final float radius;
    public final RouteLocation routeLocation;
    public final LatLng center;

    /**
     * Field order must match writeToParcel: address, identifier, radius, route location, centre.
     */
    public SavedLocation(Parcel in) {
        address = in.readString();
        identifier = in.readString();
        radius = in.readFloat();
        // readParcelable needs a class loader that can find RouteLocation and LatLng.
        ClassLoader classLoader = SavedLocation.class.getClassLoader();
        routeLocation = in.readParcelable(classLoader);
        center = in.readParcelable(classLoader);
    }

    public SavedLocation(String address, String identifier) {
        // The route location carries only the address, so requests built from it send the address
        // text.
        this(address, identifier, new RouteLocation(address), null, 0);
    }

    public SavedLocation(String address, String identifier, LatLng center) {
        this(address, identifier, new RouteLocation(address), center, 1000);
        // Runs after the delegated constructor has created the route location, giving it the
        // centre as coordinates.
        routeLocation.setLocation(center);
    }

    public SavedLocation(String address, String identifier, RouteLocation routeLocation, LatLng center, float radius) {
        this.address = address;
        this.identifier = identifier;
        this.routeLocation = routeLocation;
        this.center = center;
        this.radius = radius;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(identifier);
        dest.writeFloat(radius);
        dest.writeParcelable(routeLocation, flags);
        dest.writeParcelable(center, flags);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = this == o;
        if (!result && o != null && getClass() == o.getClass()) {

            SavedLocation that = (SavedLocation) o;

            // Float.compare treats NaN as equal to NaN and tells -0.0 apart from +0.0, unlike ==.
            if (Float.compare(that.radius, radius) != 0) {
                result = false;
            }
            else if (!address.equals(that.address)) {
                result = false;
            }
            else if (center != null ? !center.equals(that.center) : that.center != null) {
                result = false;
            }
            else if (!identifier.equals(that.identifier)) {
                result = false;
            }
            else {
                result = routeLocation.equals(that.routeLocation);
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals; radius +0.0 and -0.0 both add 0, and any other
        // radius adds its bit pattern.
        int result = address.hashCode();
        result = 31 * result + identifier.hashCode();
        result = 31 * result + routeLocation.hashCode();
        result = 31 * result + (center != null ? center.hashCode() : 0);
        result = 31 * result + (radius != +0.0f ? Float.floatToIntBits(radius) : 0);
        return result;
    }

    @Override
    public String toString() {
        return identifier;
    }

    @Override
    public String getDisplayName(Context context) {
        // The identifier, upper-cased, is both the map marker title and the display name.
        return toString().toUpperCase();
    }

    @Override
    public RouteLocation getRouteLocation() {
        return routeLocation;
    }

    @Override
    public void addToMap(Context context, GoogleMap googleMap) {
        if (center != null) {

            // Places a favourite pin at the centre with the identifier as title and the address as
            // snippet, then animates the camera to buffered bounds around it, shifted for the menu
            // and padded by the map_padding dimension.
            googleMap.addMarker(new MarkerOptions()
                    .position(center)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_favourite))
                    .infoWindowAnchor(0.5f, 0.2f)
                    .title(identifier)
                    .snippet(address));

            // Zoom the map
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(Util.adjustForMenu(context, getBounds()), (int) context.getResources().getDimension(R.dimen.map_padding)));
        }
    }

    @Override
    public LatLngBounds getBounds() {
        // A null result means there is no centre and nothing was drawn.
        return center == null ? null : Util.bufferBounds(center);
    }

    @Override
    public void setVisible(boolean visible) {
        // Do nothing
    }
}
