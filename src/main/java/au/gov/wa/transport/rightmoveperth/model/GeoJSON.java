package au.gov.wa.transport.rightmoveperth.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.util.GsonCreator;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.simple.JSONAware;

/**
 * GeoJSON geometry, turned into JSON and parcels through Gson. Exactly one of coordinates or
 * geometries is set; the other is null.
 */
public final class GeoJSON implements Parcelable, JSONAware {
    @SuppressWarnings("UnusedDeclaration")
    public static final Parcelable.Creator<GeoJSON> CREATOR = new GsonCreator<>(GeoJSON.class);

    /**
     * Held as a string so Gson emits the type name, such as "Point", directly.
     */
    private final String type;

    /*nullable*/
    protected final Object[] coordinates;

    /*nullable*/
    protected final GeoJSON[] geometries;

    protected GeoJSON(GeometryType type, Object[] coordinates) {
        this.type = type.toString();
        this.coordinates = coordinates;
        geometries = null;
    }

    protected GeoJSON(GeoJSON[] geometries) {
        this.type = GeometryType.GeometryCollection.toString();
        coordinates = null;
        this.geometries = geometries;
    }

    public GeometryType getType() {
        // Throws IllegalArgumentException if type is not one of the GeometryType names.
        return GeometryType.valueOf(type);
    }

    @Override
    public String toJSONString() {
        return MoveCellar.GSON.toJson(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        GsonCreator.writeToParcel(this, dest, flags);
    }

    /*nullable*/
    public List<LatLng> toPath() {
        List<LatLng> path;
        // Only a LineString yields a path; every other type gives null. Positions may be Lists
        // (after Gson parsing) or Double[] (built here). Other entries are skipped.
        if (getType() == GeometryType.LineString) {
            path = new ArrayList<>(coordinates.length);
            for (Object coord : coordinates)
                if (coord instanceof List) {
                    //noinspection unchecked
                    List<Double> c = (List) coord;
                    // Positions are [longitude, latitude], so index 1 is the latitude.
                    path.add(new LatLng(c.get(1), c.get(0)));
                } else if (coord instanceof Double[]) {
                    Double[] c = (Double[]) coord;
                    path.add(new LatLng(c[1], c[0]));
                }
        } else
            path = null;
        return path;
    }

    /**
     * GeoJSON puts longitude first: toArray(10, 20) gives {20, 10}.
     */
    protected static Double[] toArray(double latitude, double longitude) {
        return new Double[]{longitude, latitude};
    }

    protected static Double[][] toArray(LatLng[] locations) {
        Double[][] points = new Double[locations.length][];
        for (int i = 0; i < locations.length; i++)
            points[i] = toArray(locations[i].latitude, locations[i].longitude);
        return points;
    }

    /**
     * Collects each part's coordinates. A non-null type requires every part to match it, otherwise
     * IllegalArgumentException; a null type skips the check.
     */
    protected static Object[] toArray(/*nullable*/ GeometryType type, GeoJSON[] geometries) {
        Object[] merged = new Object[geometries.length];
        String typeString = type == null ? null : type.toString();
        for (int i = 0; i < geometries.length; i++) {
            if (typeString != null && !typeString.equals(geometries[i].type))
                throw new IllegalArgumentException("Geometries must be of type: " + typeString);
            merged[i] = geometries[i].coordinates;
        }
        return merged;
    }

    /**
     * Convert the given location into a GeoJSON point representation.
     *
     * @param loc to format.
     * @return new GeoJSON point object.
     */
    public static GeoJSON point(Location loc) {
        return point(loc.getLatitude(), loc.getLongitude());
    }

    /**
     * Convert the given location into a GeoJSON point representation.
     *
     * @param loc to format.
     * @return new GeoJSON point object.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static GeoJSON point(LatLng loc) {
        return point(loc.latitude, loc.longitude);
    }

    /**
     * Convert the given latitude/longitude into a GeoJSON point representation.
     *
     * @param latitude  to format.
     * @param longitude to format.
     * @return new GeoJSON point object.
     */
    public static GeoJSON point(double latitude, double longitude) {
        return new GeoJSON(GeometryType.Point, toArray(latitude, longitude));
    }

    /**
     * Convert the given list of locations into a GeoJSON line string representation.
     *
     * @param locations to format.
     * @return new GeoJSON line string object.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static GeoJSON lineString(Collection<LatLng> locations) {
        return lineString(locations.toArray(new LatLng[locations.size()]));
    }

    /**
     * Convert the given list of locations into a GeoJSON line string representation.
     *
     * @param locations to format.
     * @return new GeoJSON line string object.
     */
    public static GeoJSON lineString(LatLng... locations) {
        return new GeoJSON(GeometryType.LineString, toArray(locations));
    }

    /**
     * Convert the given list of locations into a GeoJSON polygon representation.
     *
     * @param points to format.
     * @return new GeoJSON polygon object.
     */
    @SuppressWarnings("UnusedDeclaration")
    public static GeoJSON polygon(LatLng... points) {
        // A polygon with an exterior ring and no holes.
        return polygon(points, new LatLng[0][]);
    }

    /**
     * Convert the given list of locations into a GeoJSON polygon representation.
     *
     * @param exterior points to format.
     * @return new GeoJSON polygon object.
     */
    public static GeoJSON polygon(LatLng[] exterior, LatLng[]... holes) {
        // coordinates[0] is the exterior ring and the rest are holes, so two holes give length 3.
        // Rings are used as given; nothing here repeats the first point to close them.
        Object[] coordinates = new Object[holes.length + 1];
        coordinates[0] = toArray(exterior);
        for (int i = 0; i < holes.length; i++)
            coordinates[i + 1] = toArray(holes[i]);
        return new GeoJSON(GeometryType.Polygon, coordinates);
    }

    /**
     * Convert the given points into a multi-point object.
     *
     * @param points to format.
     * @return new GeoJSON object.
     */
    public static GeoJSON multiPoint(GeoJSON... points) {
        return new GeoJSON(GeometryType.MultiPoint, toArray(GeometryType.Point, points));
    }

    /**
     * Convert the given strings into a multi-line string object.
     *
     * @param lineStrings to format.
     * @return new GeoJSON object.
     */
    public static GeoJSON multiLineString(GeoJSON... lineStrings) {
        return new GeoJSON(GeometryType.MultiLineString, toArray(GeometryType.LineString, lineStrings));
    }

    /**
     * Convert the given polygons into a multi-polygon object.
     *
     * @param polygons to format.
     * @return new GeoJSON object.
     */
    public static GeoJSON multiPolygon(GeoJSON... polygons) {
        return new GeoJSON(GeometryType.MultiPolygon, toArray(GeometryType.Polygon, polygons));
    }

    /**
     * Convert the given geometries into a geometry collection object.
     *
     * @param geometries to format.
     * @return new GeoJSON object.
     */
    public static GeoJSON collection(GeoJSON... geometries) {
        // Keeps the parts as whole geometries instead of merging their coordinates.
        return new GeoJSON(geometries);
    }

    /**
     * Possible geometry types.
     */
    protected enum GeometryType {
        /**
         * The names double as the GeoJSON "type" strings, so renaming a constant changes the
         * output.
         */
        Point, LineString, Polygon, MultiPoint, MultiLineString, MultiPolygon, GeometryCollection
    }
}
