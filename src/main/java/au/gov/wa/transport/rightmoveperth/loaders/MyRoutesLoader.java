/*
 * Builds the list for the saved-routes screen. It reads the saved Route records from local storage
 * only, then asks the backend for the incidents along each route's path and transit lines. Each
 * route gets a colour from a resource array. One failed request leaves that route with no
 * incidents, and the others still load.
 */
package au.gov.wa.transport.rightmoveperth.loaders;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

import au.com.bravarel.cellar.data.CachingDataSource;
import au.com.bravarel.cellar.data.net.NetworkHelper;
import au.com.bravarel.cellar.util.BasicLoader;
import au.com.bravarel.cellar.util.CL;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.data.RPCClient;
import au.gov.wa.transport.rightmoveperth.model.cellar.DisplayRoute;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;
import au.gov.wa.transport.rightmoveperth.model.cellar.Route;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The user's saved routes, each with a colour and the incidents along it.
 */
public class MyRoutesLoader extends BasicLoader<List<DisplayRoute>> {
    public static final int ID = R.id.loader_my_routes;

    public MyRoutesLoader(Context context) {
        super(context, 120);
    }

    @Override
    protected List<DisplayRoute> safeLoadInBackground() {
        MoveCellar cellar = MoveCellar.getInstance(getContext());
        // LocalOnly reads only the saved routes held on the device, without asking the backend.
        List<Route> saved = cellar.findAll(Route.class, CachingDataSource.SearchMode.LocalOnly);
        RPCClient rpcClient = cellar.getInstance(RPCClient.class);
        TypedArray colors = getContext().getResources().obtainTypedArray(R.array.route_colors);

        List<DisplayRoute> routes = new ArrayList<>(saved.size());
        List<Incident> incidents;
        for (Route route : saved) {
            try {
                incidents = rpcClient.getPathIncidents(route.getPath(), route.getTransitRoutes());
            } catch (NetworkHelper.RemoteCellarException e) {
                CL.e("Error fetching incidents on route", e);
                // The error is logged and this route is shown with no incidents, so one failed
                // call does not fail the whole load.
                incidents = Collections.emptyList();
            }
            // Colours cycle through the array in order: with 5 colours, the sixth route takes
            // index 0 again. BLACK is used when an entry is not a colour.
            routes.add(new DisplayRoute(route, colors.getColor(routes.size() % colors.length(), Color.BLACK), incidents));
        }
        // Called only after the loop has taken all its colours, because a recycled TypedArray must
        // not be read.
        colors.recycle();
        return routes;
    }
}
