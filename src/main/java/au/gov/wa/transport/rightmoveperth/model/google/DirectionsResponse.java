/*
 * Parses a directions API reply with Gson into a private holder, copies its status, error message
 * and routes, and exposes the routes as a list. Callers check isOk or checkStatus, may stamp every
 * route with a mode through setMode, and then iterate. A missing routes array reads as an empty
 * list.
 */
package au.gov.wa.transport.rightmoveperth.model.google;

import au.com.bravarel.cellar.util.ListWrapper;
import au.gov.wa.transport.rightmoveperth.model.TransportMode;

import com.google.gson.Gson;

import java.io.Reader;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class DirectionsResponse extends ListWrapper<GoogleRoute> {

    private String status;
    private String error_message;
    private List<GoogleRoute> routes;
    
    public DirectionsResponse(Gson gson, Reader reader) {
        this(gson.fromJson(reader, InternalDirectionsResponse.class));
    }
    
    public DirectionsResponse(Gson gson, String json) {
        this(gson.fromJson(json, InternalDirectionsResponse.class));
    }

    /**
     * A null parse leaves every field null, so isOk is false and the list is empty.
     */
    private DirectionsResponse(InternalDirectionsResponse parsed) {
        if (parsed != null) {
            status = parsed.status;
            error_message = parsed.error_message;
            routes = parsed.routes;
        }
    }
    
    /**
     * Setting mode on each route makes GoogleRoute.getMode return it instead of deriving a mode
     * from the steps.
     */
    public void setMode(TransportMode mode) {
        if (routes != null) {
            for (GoogleRoute route : routes) {
                route.mode = mode;
            }
        }
    }

    public boolean isOk() {
        // The comparison ignores case, so ok also passes, while a null status fails.
        return status != null && status.compareToIgnoreCase("OK") == 0;
    }
    
    public void checkStatus() throws ApiException {
        if (!isOk()) {
            throw new ApiException(status, error_message);
        }
    }

    @Override
    protected List<GoogleRoute> getWrapped() {
        return routes == null ? Collections.<GoogleRoute>emptyList() : routes;
    }

    @Override
    public int size() {
        return routes == null ? 0 : routes.size();
    }

    @Override
    public Iterator<GoogleRoute> iterator() {
        return routes == null ? Collections.<GoogleRoute>emptyList().iterator() : routes.iterator();
    }

    private static final class InternalDirectionsResponse {
        String status;
        String error_message;
        List<GoogleRoute> routes;
    }
}
