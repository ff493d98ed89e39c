/*
 * Shows one point as a map marker, with a chosen drawable or the default pin, and can ask a
 * containing collection to frame it. In a Parcel it is the location, the bounds flag and the icon
 * id, read back in that order.
 */
package au.gov.wa.transport.rightmoveperth.model.map;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

public class SimpleLatLng implements Displayable {

    public static final Parcelable.Creator<SimpleLatLng> CREATOR = new SimpleCreator<>(SimpleLatLng.class);

    private final LatLng loc;
    /**
     * When false, getBounds returns null, so a containing collection does not frame this point.
     */
    private final boolean includeBounds;
    /**
     * A drawable resource id; 0 means none was chosen and the default marker is used.
     */
    private int iconImage = 0;

    public SimpleLatLng(Parcel parcel) {
        // Reads loc, the flag and then the icon, matching writeToParcel.
        loc = parcel.readParcelable(SimpleLatLng.class.getClassLoader());
        includeBounds = parcel.readInt() != 0;
        iconImage = parcel.readInt();
    }

    public SimpleLatLng(LatLng loc, boolean includeBounds) {
        this.loc = loc;
        this.includeBounds = includeBounds;
    }

    public SimpleLatLng(LatLng loc) {
        this(loc, false);
    }


    /**
     * Returns this so the call can be chained after the constructor.
     */
    public SimpleLatLng setCustomImage(int resource){
        iconImage = resource;
        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(loc, flags);
        parcel.writeInt(includeBounds ? 1 : 0);
        parcel.writeInt(iconImage);
    }

    @Override
    public void addToMap(Context context, GoogleMap map) {

        // use the custom icon if one was set, otherwise the default marker
        MarkerOptions markerOptions = new MarkerOptions().position(loc);
        if (iconImage != 0){
            markerOptions.icon(BitmapDescriptorFactory.fromResource(iconImage));
        } else {
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker());
        }

        map.addMarker(markerOptions);
    }

    @Override
    public LatLngBounds getBounds() {
        // When includeBounds is set, returns the small fixed box from Util.bufferBounds around
        // loc.
        return includeBounds ? Util.bufferBounds(loc) : null;
    }

    /**
     * The marker made in addToMap is not kept, and this call changes nothing.
     */
    @Override
    public void setVisible(boolean visible) {
        // do nothing
    }
}
