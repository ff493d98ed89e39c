/*
 * Fetches candidate routes between two locations for each requested transport mode, merges them
 * into one sorted list, and gives each route a colour and the incidents reported along it.
 * Directions are requested once per mode with a shared departure time, and modes that fail are
 * skipped. RPCClient supplies each merged route's incidents from its overview path and transit
 * routes. Colours come from the route_colors resource and cycle when there are more routes than
 * colours.
 */
package au.gov.wa.transport.rightmoveperth.loaders;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;

import au.com.bravarel.cellar.data.net.NetworkHelper;
import au.com.bravarel.cellar.util.BasicLoader;
import au.com.bravarel.cellar.util.CL;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.data.GoogleClient;
import au.gov.wa.transport.rightmoveperth.data.RPCClient;
import au.gov.wa.transport.rightmoveperth.model.Routable;
import au.gov.wa.transport.rightmoveperth.model.RouteLocation;
import au.gov.wa.transport.rightmoveperth.model.TransportMode;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;
import au.gov.wa.transport.rightmoveperth.model.google.ApiException;
import au.gov.wa.transport.rightmoveperth.model.google.DirectionsResponse;
import au.gov.wa.transport.rightmoveperth.model.google.DisplayGoogleRoute;
import au.gov.wa.transport.rightmoveperth.model.google.GoogleRoute;
import au.gov.wa.transport.rightmoveperth.util.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class GoogleRouteLoader extends BasicLoader<List<DisplayGoogleRoute>> {
    public static final int ID = R.id.loader_routes;
    private static final String DESTINATION = "destination";
    private static final String MODES = "modes";
    private static final String ORIGIN = "origin";
    private final RouteLocation origin;
    private final RouteLocation destination;
    private final Collection<TransportMode> modes;

    /**
     * Only the route locations and the mode ordinals are stored, and the bundle constructor
     * reverses both conversions.
     */
    public static Bundle getArgs(Routable origin, Routable destination, Collection<TransportMode> modes) {
        Bundle args = new Bundle();
        args.putParcelable(ORIGIN, origin.getRouteLocation());
        args.putParcelable(DESTINATION, destination.getRouteLocation());
        args.putIntArray(MODES, TransportMode.ordinals(modes));
        return args;
    }

    @SuppressWarnings("unused")
    public GoogleRouteLoader(Context context, Bundle args) {
        this(context,
                (Routable) Config.hack(GoogleRouteLoader.class, args).getParcelable(ORIGIN),
                (Routable) Config.hack(GoogleRouteLoader.class, args).getParcelable(DESTINATION),
                TransportMode.valuesOf(args.getIntArray(MODES)));
    }

    public GoogleRouteLoader(Context context, Routable origin, Routable destination, Collection<TransportMode> modes) {
        super(context, 300);
        this.origin = origin.getRouteLocation();
        this.destination = destination.getRouteLocation();
        this.modes = modes;
    }

    @Override
    public List<DisplayGoogleRoute> loadInBackground() {
        List<DisplayGoogleRoute> routes = Collections.emptyList();
        // No modes means no requests, and an empty list is returned rather than null.
        if (modes.size() == 0) {
            return routes;
        }

        Context context = getContext();
        MoveCellar moveCellar = MoveCellar.getInstance(context);
        GoogleClient googleClient = moveCellar.getInstance(GoogleClient.class);

        List<DirectionsResponse> directions = new ArrayList<>(modes.size());
        DirectionsResponse response;
        // One timestamp serves all modes, so every request asks for the same departure time.
        Date now = new Date();
        for (TransportMode mode : modes) {
            try {
                response = googleClient.getDirections(origin, destination, mode, true, now, null);
                if (response != null) {
                    directions.add(response);
                }
            } catch (ApiException e) {
                CL.e("API error", e);
            }
        }

        // Null is returned when every request failed or gave nothing. This lets callers tell a
        // failed load from the empty list of the no-modes case.
        if (directions.size() > 0) {
            // merge accepts the responses directly because each DirectionsResponse is itself a
            // list of GoogleRoute. With a single response, that same list is returned and sorted
            // in place.
            List<GoogleRoute> mergedRoutes = merge(directions);
            Collections.sort(mergedRoutes);

            List<Incident> incidents;
            RPCClient rpcClient = moveCellar.getInstance(RPCClient.class);
            TypedArray colors = context.getResources().obtainTypedArray(R.array.route_colors);
            int colorsLength = colors.length();
            int index = 0;
            int color;
            DisplayGoogleRoute googleRoute;

            routes = new ArrayList<>(mergedRoutes.size());
            for (GoogleRoute route : mergedRoutes) {
                try {
                    incidents = rpcClient.getPathIncidents(route.getOverviewPath(), route.getTransitRoutes());
                } catch (NetworkHelper.RemoteCellarException e) {
                    CL.e("Error fetching incidents on route", e);
                    // A failed incident lookup keeps the route, just with no incidents.
                    incidents = Collections.emptyList();
                }

                // cycle through the route colours
                color = colors.getColor(index, Color.BLACK);
                googleRoute = new DisplayGoogleRoute(route, color, incidents);
                googleRoute.getIncidentPositions();

                routes.add(googleRoute);

                index++;
                // Example: with three colours, five routes take indices 0, 1, 2, 0, 1.
                if (index >= colorsLength) {
                    index = 0;
                }
            }
            // The TypedArray is recycled once the loop ends, as the framework requires.
            colors.recycle();
        } else {
            routes = null;
        }

        return routes;
    }

    /**
     * Concatenates the groups in iteration order. Zero groups give an immutable empty list, and
     * one group returns that list itself, not a copy. Otherwise a new list is presized to the
     * total size and filled.
     */
    private static <T> List<T> merge(Collection<? extends List<T>> groups) {
        List<T> result;
        switch (groups.size()) {
            case 0:
                result = Collections.emptyList();
                break;
            case 1:
                result = groups.iterator().next();
                break;
            default:
                int size = 0;
                for (List<T> group : groups) {
                    size += group.size();
                }

                result = new ArrayList<>(size);
                for (List<T> group : groups) {
                    result.addAll(group);
                }
        }
        return result;
    }
}
