/*
 * GoogleRoute extended with a line colour and a list of incidents so that it can be drawn on a
 * map. addToMap draws the overview polyline, moves the camera to the route bounds, adds each
 * incident and switches the traffic layer off. Incident positions along the path are computed
 * lazily by DisplayRoute and cached. The cache travels in the parcel together with the colour and
 * the incidents.
 */
package au.gov.wa.transport.rightmoveperth.model.google;

import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.model.cellar.DisplayRoute;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;
import au.gov.wa.transport.rightmoveperth.model.map.Displayable;
import au.gov.wa.transport.rightmoveperth.util.GsonCreator;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DisplayGoogleRoute extends GoogleRoute implements Displayable {

    public static final Parcelable.Creator<DisplayGoogleRoute> CREATOR = new SimpleCreator<>(DisplayGoogleRoute.class);
    
    public final List<Incident> incidents;
    public final int colour;
    private float[] incidentPositions;
    
    public DisplayGoogleRoute(GoogleRoute base, int colour, List<Incident> incidents) {
        super(base);
        this.colour = colour;
        this.incidents = incidents;
    }

    /**
     * Defaults to black with no incidents.
     */
    public DisplayGoogleRoute(GoogleRoute base) { this(base, Color.BLACK, Collections.<Incident>emptyList()); }

    /**
     * Reads in the same order writeToParcel writes: the base route as a JSON string, then the
     * incident count and each incident, then the colour, then the cached positions. The JSON read
     * must match what the superclass writes, and changing either side alone breaks restoring.
     */
    public DisplayGoogleRoute(Parcel src) {
        super(GsonCreator.GSON.fromJson(src.readString(), GoogleRoute.class));

        int count = src.readInt();
        if (count > 0) {
            this.incidents = new ArrayList<>(count);
            // readParcelable uses this class loader to load the concrete incident classes.
            ClassLoader loader = Incident.SUBCLASSES.classLoader;
            for (int i=0; i<count; ++i) {
                incidents.add((Incident)src.readParcelable(loader));
            }
        } else {
            // null list - not an empty one
            this.incidents = null;
        }
        
        this.colour = src.readInt();
        this.incidentPositions = src.createFloatArray();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        if (incidents != null) {
            dest.writeInt(incidents.size());
            for (Incident incident : incidents) {
                dest.writeParcelable(incident, flags);
            }
        } else {
            // An empty list and a null list both write 0, and both are read back as null.
            dest.writeInt(0);
        }
        dest.writeInt(colour);

        // Positions may still be null here, and writeFloatArray with createFloatArray carries a
        // null array through as null.
        dest.writeFloatArray(incidentPositions);
    }

    public static DisplayGoogleRoute wrap(GoogleRoute base) {
        return base == null ? null : new DisplayGoogleRoute(base);
    }

    @Override
    public void setVisible(boolean visible) {
    }

    @Override
    public void addToMap(Context context, GoogleMap map) {
        // Add the path and set the map bounds
        List<LatLng> path = getOverviewPath();
        if (path != null) {
            PolylineOptions drawRoute = new PolylineOptions()
                    .width(context.getResources().getDimension(R.dimen.map_line_width))
                    .color(colour)
                    .addAll(path);
            map.addPolyline(drawRoute);
        
            // The bounds come from the route's bounds field, are passed through
            // Displayable.Util.adjustForMenu, and are padded by map_padding pixels.
            CameraUpdate camera = CameraUpdateFactory.newLatLngBounds(
                    Displayable.Util.adjustForMenu(context, getBounds()),
                    (int)context.getResources().getDimension(R.dimen.map_padding));
            map.animateCamera(camera);
        }

        if (incidents != null) {
            for (Incident incident : incidents) {
                incident.addToMap(context, map);
            }
        }
        
        // Whatever the settings were - set off for this route
        map.setTrafficEnabled(false);
    }

    public float[] getIncidentPositions() {
        if (incidentPositions == null) {
            // Computed once from the incidents and the decoded overview path; later calls and
            // restored parcels reuse the same array.
            incidentPositions = DisplayRoute.getIncidentPositions(incidents, getOverviewPath());
        }
        return incidentPositions;
    }

    public int getIncidentCount() {
        return incidents == null ? 0 : incidents.size();
    }
}
