/*
 * Holds incidents for the map, draws them and frames the camera on them, optionally taking in the
 * user's location. calculateBounds caches the camera target in bounds or centre, and
 * onListModified clears it whenever the list changes, so the next addToMap or getBounds recomputes
 * it. applyFilter sets each incident's visibility from layer toggles according to its type.
 * lookupMarker finds the incident behind a marker id. The list, the cached target and the
 * includeUser flag all go into a Parcel in one fixed order.
 */
package au.gov.wa.transport.rightmoveperth.model.map;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;
import au.gov.wa.transport.rightmoveperth.util.ObservableArrayList;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Collection;

public final class IncidentCollection extends ObservableArrayList<Incident> implements Displayable {

    public static final Parcelable.Creator<IncidentCollection> CREATOR = new SimpleCreator<>(IncidentCollection.class);

    /**
     * Indexes into the array that applyFilter reads; that array needs an entry at each of these
     * three indexes when incidents of those kinds are present.
     */
    public static final int FILTER_ROADWORKS = 0;
    public static final int FILTER_INCIDENTS = 1;
    public static final int FILTER_CARPARKS = 2;

    /**
     * Cached camera target: bounds when two or more usable incidents exist, otherwise centre for a
     * single one. Both null means not yet computed or nothing to frame.
     */
    private LatLngBounds bounds;
    private LatLng centre;
    /**
     * When set, addToMap also frames the user's location from MoveCellar, if one is available.
     */
    private boolean includeUser;

    public IncidentCollection(int capacity) {
        super(capacity);
    }

    /**
     * Only Incident instances are kept and other bottles are dropped, so the list may hold fewer
     * items than the capacity reserved.
     */
    public IncidentCollection(Collection<? extends Bottle> bottles) {
        super(bottles.size());
        for (Bottle bottle : bottles) {
            if (bottle instanceof Incident) {
                add((Incident) bottle);
            }
        }
    }

    public IncidentCollection(Parcel parcel) {
        int count = parcel.readInt();
        ensureCapacity(count);
        // Items, then bounds, centre and the flag are read in the order writeToParcel wrote them;
        // the cached target is restored, not recomputed.
        ClassLoader loader = Incident.SUBCLASSES.classLoader;
        for (int i = 0; i < count; i ++) {
            // noinspection unchecked
            add((Incident) parcel.readParcelable(loader));
        }
        bounds = parcel.readParcelable(loader);
        centre = parcel.readParcelable(loader);
        includeUser = parcel.readInt() != 0;
    }

    @Override
    protected synchronized void onListModified() {
        super.onListModified();
        bounds = null;
        centre = null;
    }

    @Override
    public void addToMap(Context context, GoogleMap map) {
        // Traffic is switched off before the incidents are drawn.
        map.setTrafficEnabled(false);
        for (Incident incident : this) {
            incident.addToMap(context, map);
        }
        // Fills the cache if it is empty. The camera then fits the box, pans to the single point,
        // or pans to the user.
        calculateBounds();

        if (bounds != null) {
            LatLngBounds adjusted = bounds;
            // With a box, the user's point is added to it; if no location is known, the incidents
            // alone are fitted.
            if (includeUser) {
                Location userLocation = MoveCellar.getInstance(context).getUserLocation();
                if (userLocation != null) {
                    adjusted = LatLngBounds.builder()
                            .include(bounds.northeast).include(bounds.southwest)
                            .include(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()))
                            .build();
                }
            }
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(Util.adjustForMenu(context, adjusted),
                    (int) context.getResources().getDimension(R.dimen.map_padding)));
        } else if (centre != null) {
            // With one point and a known user location, both points are fitted as a box and the
            // method returns. Otherwise the camera just pans to the point, shifted for the menu.
            if (includeUser) {
                Location userLocation = MoveCellar.getInstance(context).getUserLocation();
                if (userLocation != null) {
                    LatLngBounds adjusted = LatLngBounds.builder()
                            .include(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()))
                            .include(centre)
                            .build();
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(Util.adjustForMenu(context, adjusted),
                            (int) context.getResources().getDimension(R.dimen.map_padding)));
                    return;
                }
            }
            map.animateCamera(CameraUpdateFactory.newLatLng(Util.adjustForMenu(context, map.getProjection().getVisibleRegion(), centre, false)));
        } else if (includeUser) {
            // With no usable incident, the camera pans to the user if a location is known, and
            // does not move otherwise.
            Location userLocation = MoveCellar.getInstance(context).getUserLocation();
            if (userLocation != null) {
                map.animateCamera(CameraUpdateFactory.newLatLng(Util.adjustForMenu(context, map.getProjection().getVisibleRegion(),
                        new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), false)));
            }
        }
    }

    /**
     * A linear scan that returns the first incident whose marker id matches; a null id or no match
     * gives null.
     */
    public Incident lookupMarker(String markerId) {
        Incident match = null;
        if (markerId != null) {
            for (Incident i : this) {
                if (markerId.equals(i.getMarkerId())) {
                    match = i;
                    break;
                }
            }
        }
        return match;
    }

    /**
     * Runs only when nothing is cached and the list is not empty. Public-transport incidents and
     * incidents without a centre are ignored. centre ends as the last centre found.
     */
    private void calculateBounds() {
        if ((bounds == null) && (centre == null) && (size() > 0)) {
            int count = 0;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Incident i : this) {
                if (!i.getIncidentType().isPublicTransport()) {
                    LatLng point = i.getCentre();
                    if (point != null) {
                        count++;
                        builder.include(point);
                        centre = point;
                    }
                }
            }

            // With three usable incidents, the built box is kept and centre is cleared. With
            // exactly one, bounds stay null and centre holds that point. With none, both stay
            // null, so the next call tries again.
            if (count < 2) {
                bounds = null;
            } else {
                bounds = builder.build();
                centre = null;
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Written in the order the Parcel constructor reads: count, incidents, bounds, centre,
        // then includeUser as 1 or 0.
        parcel.writeInt(size());
        for (Incident incident : this) {
            parcel.writeParcelable(incident, flags);
        }
        parcel.writeParcelable(bounds, flags);
        parcel.writeParcelable(centre, flags);
        parcel.writeInt(includeUser ? 1 : 0);
    }

    @Override
    public LatLngBounds getBounds() {
        calculateBounds();
        // A single cached point is turned into Util's small buffer box, so callers get a box in
        // both cached cases.
        return (bounds != null) ? bounds : ((centre != null) ? Util.bufferBounds(centre) : null);
    }

    @Override
    public void setVisible(boolean visible) {
        // do nothing
    }

    public boolean isIncludeUser() {
        return includeUser;
    }

    public void setIncludeUser(boolean includeUser) {
        this.includeUser = includeUser;
    }

    /**
     * Only items whose type is "Incident" or "CarPark" are changed; any other type keeps its
     * current visibility. Roadworks follow FILTER_ROADWORKS, and every other "Incident" item
     * follows FILTER_INCIDENTS.
     */
    public void applyFilter(boolean[] visibleLayers) {
        for (Incident incident : this) {
            int layer = -1;
            String type = incident.getType();
            if (type.equals("Incident")) {
                Incident.IncidentType incidentType = incident.getIncidentType();
                boolean isRoadworks;
                if (incidentType == Incident.IncidentType.Roadworks) {
                    isRoadworks = true;
                } else {
                    isRoadworks = false;
                }

                if (isRoadworks) {
                    layer = FILTER_ROADWORKS;
                } else {
                    layer = FILTER_INCIDENTS;
                }
            } else if (type.equals("CarPark")) {
                layer = FILTER_CARPARKS;
            }

            // layer stays -1 for unmatched types, which this check skips.
            if ((layer >= 0) && (layer < 3)) {
                incident.setVisible(visibleLayers[layer]);
            }
        }
    }
}
