/*
 * Gson model of one route from a directions reply: legs that hold steps, plus an encoded overview
 * polyline, bounds and a summary. Derived values are computed from the legs on request: total
 * duration and distance, the mode, transit labels, a transit summary and per-step instructions.
 * The object parcels itself as Gson JSON and can be turned into a MutableRoute for storage with
 * toCellar. Routes sort by total duration through compareTo.
 */
package au.gov.wa.transport.rightmoveperth.model.google;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;

import au.gov.wa.transport.rightmoveperth.model.TransportMode;
import au.gov.wa.transport.rightmoveperth.model.cellar.MutableRoute;
import au.gov.wa.transport.rightmoveperth.model.cellar.ReadableRoute;
import au.gov.wa.transport.rightmoveperth.util.DateTimeFormat;
import au.gov.wa.transport.rightmoveperth.util.GsonCreator;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.simple.JSONAware;

public class GoogleRoute implements Comparable<GoogleRoute>, Parcelable, JSONAware {

    /**
     * Parcels are restored through GsonCreator, matching writeToParcel's use of
     * GsonCreator.writeToParcel.
     */
    public static final Creator<GoogleRoute> CREATOR = new GsonCreator<>(GoogleRoute.class);
    
    private GooglePolyLine overview_polyline;
    private GoogleBounds bounds;
    private List<Leg> legs;
    private String summary;

    /**
     * Package-visible so that DirectionsResponse.setMode can assign it; null means getMode derives
     * the mode from the steps.
     */
    TransportMode mode;
    
    /**
     * Shallow copy: the legs list, polyline and bounds objects are shared with the source rather
     * than duplicated.
     */
    protected GoogleRoute(GoogleRoute source) {
        this.overview_polyline = source.overview_polyline;
        this.bounds = source.bounds;
        this.mode = source.mode;
        this.legs = source.legs;
        this.summary = source.summary;
    }
    
    public String getOverview() {
        return overview_polyline == null ? null : overview_polyline.points;
    }
    
    /**
     * Decodes the overview polyline. A missing polyline, or a string that PolyUtil rejects with
     * IllegalArgumentException, gives an empty list rather than null.
     */
    public List<LatLng> getOverviewPath() {
        List<LatLng> path;
        if (overview_polyline != null && overview_polyline.points != null) {
            try {
                path = PolyUtil.decode(overview_polyline.points);
            } catch (IllegalArgumentException e) {
                path = java.util.Collections.emptyList();
            }
        } else {
            path = java.util.Collections.emptyList();
        }
        return path;
    }

    public LatLngBounds getBounds() {
        return new LatLngBounds(bounds.southwest.toLatLng(), bounds.northeast.toLatLng());
    }
    
    public TransportMode getMode() {
        final TransportMode ret;
        // The first step, taken across the legs in order, whose mode is not Other decides the
        // mode. If every step is Other, or there are no steps, the result is Other.
        if (mode == null) {
            ret = legs.stream()
                    .flatMap(leg -> leg.steps.stream())
                    .map(Step::getMode)
                    .filter(mode -> mode != TransportMode.Other)
                    .findFirst()
                    .orElse(TransportMode.Other);
        } else {
            ret = mode;
        }
        return ret;
    }

    private int getDuration() {
        int duration = 0;
        if (legs != null) {
            for (Leg leg : legs) {
                // Sums the value part of each leg's duration; toString scales the total by 1000
                // for printPeriod.
                duration += leg.duration.value;
            }
        }
        return duration;
    }
    
    private int getDistance() {
        int distance = 0;
        if (legs != null) {
            for (Leg leg : legs) {
                distance += leg.distance.value;
            }
        }
        return distance;
    }

    /**
     * Start address and location come from the first leg and end ones from the last leg; with no
     * legs, each gives null.
     */
    private String getStartAddress() {
        return legs != null && legs.size() > 0 ? legs.get(0).start_address : null;
    }

    private String getEndAddress() {
        if (legs != null) {
            int size = legs.size();
            if (size > 0) {
                return legs.get(size-1).end_address;
            }
        }
        return null;
    }

    private LatLng getStartLocation() {
        return legs != null && legs.size() > 0 ? legs.get(0).start_location.toLatLng() : null;
    }

    private LatLng getEndLocation() {
        if (legs != null) {
            int size = legs.size();
            if (size > 0) {
                return legs.get(size-1).end_location.toLatLng();
            }
        }
        return null;
    }

    public List<String> getTransitRoutes() {
        // Each transit step contributes one label of the form agency:vehicle:name from
        // TransitDetailsLine.toString, and steps of other modes add nothing.
        List<String> ret = new ArrayList<>();
        
        for (Leg leg : legs) {
            for (Step step : leg.steps) {
                String label = step.getTransportLabel();
                if (label != null) {
                    ret.add(label);
                }
            }
        }
        
        // An empty result becomes null rather than an empty list.
        if (ret.size() <= 0) {
            ret = null;
        }
        
        return ret;
    }

    @Override
    public int compareTo(GoogleRoute another) {
        int lhs = getDuration();
        int rhs = another.getDuration();
        // Orders routes ascending by total duration, so sorting puts the shortest route first;
        // equal durations compare as 0.
        return lhs < rhs ? -1 : lhs == rhs ? 0 : 1;
    }

    @Override
    public String toString() {
        // 1000L makes the product a long, so a large duration from the int sum does not overflow
        // before formatting.
        return String.format(Locale.ENGLISH, "%s:  %s", getMode().toString(), DateTimeFormat.printPeriod(getDuration() * 1000L));
    }

    @Override
    public String toJSONString() {
        return GsonCreator.GSON.toJson(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        GsonCreator.writeToParcel(this, dest, flags);
    }


    /**
     * Returns null unless the decoded path has at least two points. The stored source route is a
     * plain GoogleRoute copy, so a DisplayGoogleRoute's colour and incidents are not carried into
     * it.
     */
    public MutableRoute toCellar() {
        MutableRoute route = null;

        List<LatLng> path = getOverviewPath();
        if (path.size() >= 2) {
            route = new MutableRoute();
            route.setPath(path);
            route.setStartAddress(getStartAddress());
            route.setEndAddress(getEndAddress());

            route.setTransitRoutes(getTransitRoutes());
            route.setSummary(getSummary());
            route.setSrcRoute(new GoogleRoute(this));
        }

        return route;
    }

    public String getSummary() {
        // An empty or missing summary is replaced by the transit description, and the result is
        // stored so later calls reuse it. A null or empty description is recomputed on each call.
        if (summary == null || summary.length() <= 0) {
            summary = getTransitDescription();
        }
        return summary;
    }

    public String getTransitDescription() {
        TransportMode mode = getMode();
        String description = null;

        // Any mode other than Transit returns null.
        if (mode == null || mode == TransportMode.Transit) {

            List<String> components = new ArrayList<>();

            for (Leg leg : legs) {
                for (Step step : leg.steps) {
                    if (step.getMode() == TransportMode.Transit) {
                        // Steps without transit details or a line are skipped, and so are lines
                        // with no name.
                        if (step.transit_details != null && step.transit_details.line != null) {
                            String name = step.transit_details.line.getName();
                            if (name != null) {
                                components.add(name);
                            }
                        }
                    }
                }
            }

            StringBuilder builder = new StringBuilder();
            // Names are joined with commas and a final and: three names X, Y and Z give X, Y and
            // Z; one name gives itself; no names give an empty string.
            for (int i=0, size = components.size(); i<size; ++i) {
                if (i > 0) {
                    if (i == size-1) {
                        builder.append(" and ");
                    } else {
                        builder.append(", ");
                    }
                }
                builder.append(components.get(i));
            }

            description = builder.toString();
        }

        return description;
    }

    public String getOrigin(Context context) {
        return ReadableRoute.Util.displayName(context, getStartAddress(), getStartLocation());
    }

    public String getDestination(Context context) {
        return ReadableRoute.Util.displayName(context, getEndAddress(), getEndLocation());
    }

    public List<Instruction> getInstructions() {
        List<Instruction> list = new ArrayList<>();
        for (Leg leg : legs) {
            for (Step step : leg.steps) {
                // Html.fromHtml turns the step's HTML instructions into styled text, and data
                // pairs the step's distance and duration text, such as 300 m (4 mins).
                list.add(new Instruction(
                        Html.fromHtml(step.html_instructions),
                        String.format(Locale.ENGLISH, "%s (%s)", step.distance.text, step.duration.text)
                ));
            }
        }
        return list;
    }

    /**
     * Pairs the rendered text of one step's instruction with its distance and duration line.
     */
    public static final class Instruction {
        public final CharSequence info;
        public final String data;
        public Instruction(CharSequence info, String data) {
            this.info = info;
            this.data = data;
        }
    }

    // Internal implementation classes ------------------

    private static final class Leg {
        List<Step> steps;
        DescribedValue distance;
        DescribedValue duration;
        String start_address;
        String end_address;
        GoogleLatLng start_location;
        GoogleLatLng end_location;
    }

    private static final class TransitDetails {
        private TransitDetailsLine line;
    }

    private static final class TransitDetailsLine extends Named {
        private Named vehicle;
        private Named[] agencies;
        // short_name is preferred over name when present
        private String short_name;

        String getAgency() {
            return agencies != null && agencies.length > 0 ? agencies[0].name : null;
        }

        String getVehicle() {
            return vehicle == null ? null : vehicle.name;
        }

        @Override
        public String toString() {
            return TextUtils.join(":", new String[] {getAgency(), getVehicle(), getName()});
        }
        
        public String getName() {
            return short_name != null ? short_name : name;
        }
    }

    private static final class Step {
        String html_instructions;
        DescribedValue distance;
        DescribedValue duration;
        GoogleLatLng start_location;
        GoogleLatLng end_location;
        String travel_mode;
        TransitDetails transit_details;

        public TransportMode getMode() {
            return TransportMode.fromString(travel_mode);
        }

        public String getTransportLabel() {
            String label = null;

            // Only transit steps with line details produce a label; every other step returns null,
            // which getTransitRoutes drops.
            if (getMode() == TransportMode.Transit && transit_details != null && transit_details.line != null) {
                label = transit_details.line.toString();
            }

            return label;
        }
    }

    private static class Named {
        String name;
    }

    private static final class GooglePolyLine {
        String points;
    }

    private static final class GoogleBounds {
        GoogleLatLng northeast;
        GoogleLatLng southwest;
    }
}
