/*
 * Wraps a route with a line colour and a list of incidents so it can be drawn on a Google map, and
 * forwards the route and map accessors to the wrapped route. Drawing adds the path as a polyline,
 * frames the camera with getBounds, and then asks each incident to draw itself. Incident positions
 * along the path are worked out once as fractions from 0 to 1 and cached, and that cache goes
 * through the parcel with the other fields. The parcel constructor must read fields in exactly the
 * order writeToParcel writes them.
 */
package au.gov.wa.transport.rightmoveperth.model.cellar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.model.GeoJSON;
import au.gov.wa.transport.rightmoveperth.model.TransportMode;
import au.gov.wa.transport.rightmoveperth.model.google.GoogleRoute;
import au.gov.wa.transport.rightmoveperth.model.map.Displayable;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DisplayRoute implements ReadableRoute, Displayable {

    public static final Parcelable.Creator<DisplayRoute> CREATOR = new SimpleCreator<>(DisplayRoute.class);

    /**
     * True only when built around a single incident, or restored as true from a parcel; getBounds
     * then frames that incident instead of the whole path.
     */
    private boolean focusOnIncident = false;
    public final ReadableRoute route;
    /**
     * Lazy cache filled on the first getIncidentPositions call and not refreshed afterwards, so it
     * reflects the incidents and path as they were at that first call.
     */
    private float[] incidentPositions;
    public final int colour;
    /**
     * May be null only when passed in as null or read from a parcel with a count of -1; every
     * method here that reads it checks for null first.
     */
    public final List<Incident> incidents;

    public DisplayRoute(Parcel in) {

        ClassLoader classLoader = DisplayRoute.class.getClassLoader();

        // Read order matches writeToParcel: flag, route, colour, incident count, each incident,
        // cached positions; a change on one side must be mirrored on the other.
        this.focusOnIncident = in.readInt() > 0;
        this.route = in.readParcelable(classLoader);
        this.colour = in.readInt();
        int incidentsSize = in.readInt();
        // A count of -1 marks a null list, so null and empty stay different after a round trip.
        if (incidentsSize >= 0) {
            this.incidents = new ArrayList<>(incidentsSize);
            for (int i = 0; i < incidentsSize; i++) {
                this.incidents.add((Incident) in.readParcelable(classLoader));
            }
        } else {
            this.incidents = null;
        }
        // A null cache comes back as null here and is then recomputed on demand.
        this.incidentPositions = in.createFloatArray();
    }

    /**
     * Leaves focusOnIncident false and the position cache null until first asked for.
     */
    public DisplayRoute(ReadableRoute route, int colour, List<Incident> incidents) {
        this.colour = colour;
        this.incidents = incidents;
        this.route = route;
    }

    public DisplayRoute(ReadableRoute route) {
        this(route, Color.BLACK, Collections.<Incident>emptyList());
    }

    /**
     * The single incident sits in an immutable one-element list, and the focus flag makes
     * getBounds frame it.
     */
    public DisplayRoute(ReadableRoute route, int colour, Incident incident) {
        this(route, colour, Collections.singletonList(incident));
        focusOnIncident = true;
    }

    /**
     * Colours are cycled from the route_colors resource: with 3 colours and 5 routes the indexes
     * used are 0, 1, 2, 0, 1.
     */
    public List<DisplayRoute> wrapAll(Context context, Collection<ReadableRoute> routes) {
        List<DisplayRoute> displayRoutes = new ArrayList<>(routes.size());
        TypedArray colours = context.getResources().obtainTypedArray(R.array.route_colors);
        int colourCount = colours.length();

        int colourLoop = 0;
        for (ReadableRoute route : routes) {
            displayRoutes.add(new DisplayRoute(route, colours.getColor(colourLoop, Color.BLACK), Collections.<Incident>emptyList()));
            colourLoop++;
            if (colourLoop >= colourCount) {
                colourLoop = 0;
            }
        }

        // The typed array is recycled only after every colour has been read; it must not be used
        // after this.
        colours.recycle();
        return displayRoutes;
    }

    @Override
    public void addToMap(Context context, GoogleMap googleMap) {
        List<LatLng> path = route.getPath();
        // The line and camera move need 2 points, as getBounds does.
        // Incidents are drawn whatever the path size.
        if (path != null && path.size() > 1) {
            googleMap.addPolyline(new PolylineOptions()
                    .width(context.getResources().getDimension(R.dimen.map_line_width))
                    .color(colour)
                    .addAll(path)
            );

            // The camera uses getBounds, so a focused single-incident route draws its full line
            // while the camera frames the incident.
            googleMap.animateCamera(
                    CameraUpdateFactory.newLatLngBounds(
                            Displayable.Util.adjustForMenu(context, getBounds()),
                            (int) context.getResources().getDimension(R.dimen.map_padding)
                    )
            );
        }
        if (incidents != null) {
            for (Incident incidentToDisplay : incidents) {
                incidentToDisplay.addToMap(context, googleMap);
            }
        }
        // Runs after drawing on every call, whether or not anything was drawn.
        googleMap.setTrafficEnabled(false);
    }

    @Override
    public LatLngBounds getBounds() {
        LatLngBounds bounds = null;
        // A focused route whose list does not hold exactly one incident falls back to the path
        // bounds.
        if (focusOnIncident && incidents != null && incidents.size() == 1) {
            bounds = incidents.get(0).getBounds();
        } else {
            List<LatLng> path = route.getPath();
            if (path != null && path.size() > 1) {
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (LatLng loc : path) {
                    builder.include(loc);
                }
                // Stays null when the path has fewer than 2 points.
                bounds = builder.build();
            }
        }
        return bounds;
    }

    @Override
    public void setVisible(boolean visible) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Stored as 1 or 0 and read back as true for any value above 0.
        dest.writeInt(this.focusOnIncident ? 1 : 0);
        dest.writeParcelable(this.route, flags);
        dest.writeInt(this.colour);
        if (incidents == null) {
            // Matches the -1 check in the parcel constructor.
            dest.writeInt(-1);
        } else {
            dest.writeInt(this.incidents.size());
            for (Incident incident : this.incidents) {
                dest.writeParcelable(incident, flags);
            }
        }
        // Always written, as the parcel constructor always reads it
        dest.writeFloatArray(this.incidentPositions);

    }

    public int getIncidentCount() {
        return incidents == null ? 0 : incidents.size();
    }

    public String getDisplayName(Context context) {

        List<LatLng> path = route.getPath();
        LatLng startPosition = null;
        LatLng endPosition = null;
        // Endpoints are taken only with 2 or more points; otherwise null positions go to
        // displayName with the addresses.
        if(path.size() > 1) {
            startPosition = path.get(0);
            endPosition = path.get(path.size() - 1);
        }

        return context.getString(R.string.route_name,
                ReadableRoute.Util.displayName(context, route.getStartAddress(), startPosition),
                ReadableRoute.Util.displayName(context, route.getEndAddress(), endPosition));
    }

    public float[] getIncidentPositions() {
        if ( this.incidentPositions == null ) {
            // Uses the wrapped route's current path through getPath.
            this.incidentPositions = getIncidentPositions(incidents, getPath());
        }
        return this.incidentPositions;
    }

    /**
     * Returns one value per incident: the index of the nearest path point divided by the last
     * index. NaN when the incident has no centre or no point matched, and an empty array when
     * incidents or path are null or the path has fewer than 2 points.
     */
    public static float[] getIncidentPositions(List<Incident> incidents, List<LatLng> path) {
        float[] positions;
        if (incidents == null || path == null || path.size() <= 1) {
            positions = new float[0];
        } else {
            positions = new float[incidents.size()];
            int incidentPositionsLoop = 0;
            // Reused for every distance call; Location.distanceBetween writes the distance in
            // metres into its first element.
            float[] result = new float[1];
            for (Incident incident : incidents) {
                LatLng centre = incident.getCentre();
                // When the incident has geometry points, distance is measured from the nearest of
                // those points rather than from the centre. A centre is still required before
                // either is tried; an incident without geometry is measured from its centre.
                GeoJSON geometry = incident.getGeometry();
                List<LatLng> incidentPositions = geometry == null ? null : geometry.toPath();

                if (centre != null) {
                    int nearestPosition = -1;
                    float shortestDistance = Float.MAX_VALUE;

                    int pathLoop = 0;
                    // pathLoop tracks the path index. With geometry, every geometry point is
                    // compared with every path point, so the work grows with the product of both
                    // sizes.
                    for (LatLng point : path) {
                        if (incidentPositions == null) {
                            Location.distanceBetween(centre.latitude, centre.longitude, point.latitude, point.longitude, result);
                            // Strict less-than keeps the earliest path index when two points are
                            // equally near.
                            if (result[0] < shortestDistance) {
                                shortestDistance = result[0];
                                nearestPosition = pathLoop;
                            }
                        } else {
                            for (LatLng incidentPosition : incidentPositions) {
                                Location.distanceBetween(incidentPosition.latitude, incidentPosition.longitude, point.latitude, point.longitude, result);
                                if (result[0] < shortestDistance) {
                                    shortestDistance = result[0];
                                    nearestPosition = pathLoop;
                                }
                            }
                        }

                        pathLoop++;
                    }

                    if (nearestPosition >= 0) {
                        // With a 5-point path and the nearest point at index 2 this gives 2 / 4 =
                        // 0.5; the first point gives 0 and the last gives 1. The path has more
                        // than one point here, so the divisor is never zero.
                        positions[incidentPositionsLoop] = nearestPosition / ((float) path.size() - 1);
                    } else {
                        // Reached when no comparison was made, for example when the geometry gives
                        // an empty point list.
                        positions[incidentPositionsLoop] = Float.NaN;
                    }
                } else {
                    positions[incidentPositionsLoop] = Float.NaN;
                }

                incidentPositionsLoop++;
            }
        }

        return positions;
    }

    public String getSummary(Context context) {
        String summary = getSummary();
        if (summary == null) {
            // Falls back to the custom-route label when neither the route nor its source route has
            // a summary.
            summary = context.getString(R.string.menu_route_custom_route);
        }
        return summary;
    }

    // Delegated methods to inner route

    @Override
    public MutableRoute mutableCopy() {
        // Copies only the inner route; colour, incidents and the focus flag are not carried into
        // the copy.
        return route.mutableCopy();
    }

    @Override
    public String getSummary() {
        // Tries the route's own summary first, then its source GoogleRoute's, and returns null if
        // both are missing.
        String summary = route.getSummary();
        if (summary == null) {
            GoogleRoute googleRoute = route.getSrcRoute();
            if (googleRoute != null) {
                summary = googleRoute.getSummary();
            }
        }

        return summary;
    }

    @Override
    public String getName() {
        return route.getName();
    }

    @Override
    public String getId() {
        return route.getId();
    }

    @Override
    public String getLocalId() {
        return route.getLocalId();
    }

    @Override
    public String getType() {
        return route.getType();
    }

    @Override
    public Date getExpiry() {
        return route.getExpiry();
    }

    @Override
    public boolean shouldDelete() {
        return route.shouldDelete();
    }

    @Override
    public boolean isValid() {
        return route.isValid();
    }

    @Override
    public List<LatLng> getPath() {
        return route.getPath();
    }

    @Override
    public GoogleRoute getSrcRoute() {
        return route.getSrcRoute();
    }

    @Override
    public TransportMode getMode() {
        return route.getMode();
    }

    @Override
    public String getStartAddress() {
        return route.getStartAddress();
    }

    @Override
    public String getEndAddress() {
        return route.getEndAddress();
    }

    @Override
    public String getOrigin(Context context) {
        return route.getOrigin(context);
    }

    @Override
    public String getDestination(Context context) {
        return route.getDestination(context);
    }

    @Override
    public List<String> getTransitRoutes() {
        return route.getTransitRoutes();
    }

    @Override
    public String toJSONString() {
        return route.toJSONString();
    }

    @Override
    public void clear() {
        // This and the other map methods act on the wrapped route, so writes through this wrapper
        // change the route itself.
        route.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        return route.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return route.containsValue(value);
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        return route.entrySet();
    }

    @Override
    public Object get(Object key) {
        return route.get(key);
    }

    @Override
    public boolean isEmpty() {
        return route.isEmpty();
    }

    @Override
    public Set<Object> keySet() {
        return route.keySet();
    }

    @Override
    public Object put(Object key, Object value) {
        return route.put(key, value);
    }

    @Override
    public void putAll(Map<?, ?> map) {
        route.putAll(map);
    }

    @Override
    public Object remove(Object key) {
        return route.remove(key);
    }

    @Override
    public int size() {
        return route.size();
    }

    @Override
    public Collection<Object> values() {
        return route.values();
    }
}
