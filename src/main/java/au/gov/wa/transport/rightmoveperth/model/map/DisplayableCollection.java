/*
 * Groups Displayables into a list that is itself a Displayable. Drawing it draws each non-null
 * member, then moves the camera to fit all their bounds, shifted for the menu through Util. In a
 * Parcel it is a count followed by each member, read back with the shared class loader from
 * DISPLAYABLE_CLASSES.
 */
package au.gov.wa.transport.rightmoveperth.model.map;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class DisplayableCollection<T extends Displayable> extends ArrayList<T> implements Displayable {

    public static final Parcelable.Creator<DisplayableCollection> CREATOR = new SimpleCreator<>(DisplayableCollection.class);

    public DisplayableCollection(int capacity) {
        super(capacity);
    }

    public DisplayableCollection(){
    }

    public DisplayableCollection(T... displayables) {
        // The varargs go through Arrays.asList into the collection constructor, which copies them
        // into this list.
        this(Arrays.asList(displayables));
    }

    public DisplayableCollection(Collection<? extends T> displayables) {
        super(displayables);
    }

    /**
     * Reads the count written by writeToParcel and reserves that capacity before reading that many
     * members.
     */
    public DisplayableCollection(Parcel parcel) {
        int count = parcel.readInt();
        ensureCapacity(count);
        ClassLoader loader = DISPLAYABLE_CLASSES.classLoader;
        for (int i = 0; i < count; i ++) {
            // noinspection unchecked
            add((T) parcel.readParcelable(loader));
        }
    }

    @Override
    public void addToMap(Context context, GoogleMap map) {
        for (T displayable : this) {
            if (displayable != null) {
                displayable.addToMap(context, map);
            }
        }

        // Bounds are computed after drawing; when no member has bounds, the camera stays where it
        // is. The padding dimension is in pixels and is cut to an int.
        LatLngBounds bounds = getBounds();
        if (bounds != null) {
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(Util.adjustForMenu(context, bounds),
                    (int) context.getResources().getDimension(R.dimen.map_padding)));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // A count, then each member. Null members are written too and come back as null, which
        // addToMap and getBounds skip.
        parcel.writeInt(size());
        for (T displayable : this) {
            parcel.writeParcelable(displayable, flags);
        }
    }

    /**
     * Gives the union of the corners of the elements' bounds; null entries are skipped, as when
     * drawing. It is null for an empty list, or when no element has bounds.
     */
    @Override
    public LatLngBounds getBounds() {
        LatLngBounds bounds = null;
        if (size() > 0) {
            boolean foundOne = false;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (T displayable : this) {
                bounds = displayable != null ? displayable.getBounds() : null;
                if (bounds != null) {
                    foundOne = true;
                    builder.include(bounds.northeast);
                    builder.include(bounds.southwest);
                }
            }
            if (foundOne) {
                bounds = builder.build();
            }
        }
        return bounds;
    }

    /**
     * Visibility is left to each member; the collection passes nothing on.
     */
    @Override
    public void setVisible(boolean visible) {
        // NO_OP
    }
}
