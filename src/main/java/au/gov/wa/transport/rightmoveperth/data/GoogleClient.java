/*
 * Talks to Google's Directions, Geocoding and Places web services, keeping the answers inside
 * Perth and Australia. Each public method follows the same path: url() starts the query with the
 * endpoint and key, the method adds its own parameters, get() runs it on one shared
 * AndroidHttpClient, read() decodes the body as UTF-8 for Gson, and release() frees the connection
 * in a finally block. getLocation and getDirections turn network and JSON failures into an
 * ApiException with the "UNREACHABLE" code. getPredictions gives an empty list instead.
 */
package au.gov.wa.transport.rightmoveperth.data;

import android.content.Context;
import android.net.Uri;
import android.net.http.AndroidHttpClient;

import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.model.RouteLocation;
import au.gov.wa.transport.rightmoveperth.model.TransportMode;
import au.gov.wa.transport.rightmoveperth.model.google.ApiException;
import au.gov.wa.transport.rightmoveperth.model.google.DirectionsResponse;
import au.gov.wa.transport.rightmoveperth.model.google.GeocodeResponse;
import au.gov.wa.transport.rightmoveperth.model.google.LocationPrediction;
import au.gov.wa.transport.rightmoveperth.util.Config;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Google's Directions, Geocoding and Places web services under {@link Config#GOOGLE_ENDPOINT},
 * biased to Perth.
 */
public class GoogleClient {
    private static final String DIRECTIONS = "maps/api/directions/json";
    private static final String GEOCODE = "maps/api/geocode/json";
    private static final String AUTOCOMPLETE = "maps/api/place/autocomplete/json";
    private static final String DETAILS = "maps/api/place/details/json";
    /**
     * Radius for the autocomplete bias around the centre of Perth, in metres, as the Places API
     * takes it.
     */
    private static final String AUTOCOMPLETE_RADIUS = "50000";

    private final Context context;
    /**
     * One client per GoogleClient, reused by every request that this instance makes.
     */
    private final AndroidHttpClient client = AndroidHttpClient.newInstance("RightMove");

    public GoogleClient(Context context) {
        this.context = context;
    }

    /**
     * Geocodes an address, or looks up a place reference when fromPlaces is true. Null when
     * nothing is found.
     */
    public LatLng getLocation(String addressOrReference, boolean fromPlaces) throws ApiException {
        Uri.Builder url;
        if (fromPlaces) {
            // A place reference goes to the details service, and its answer is still parsed as a
            // GeocodeResponse below.
            url = url(DETAILS).appendQueryParameter("reference", addressOrReference);
        } else {
            LatLngBounds perth = Config.PERTH;
            // Locale.ENGLISH keeps '.' as the decimal point on devices that use a comma, and %f
            // writes six decimals, so 1.5 becomes "1.500000".
            url = url(GEOCODE).appendQueryParameter("address", addressOrReference)
                    .appendQueryParameter("bounds", String.format(Locale.ENGLISH, "%f,%f|%f,%f",
                            perth.southwest.latitude, perth.southwest.longitude,
                            perth.northeast.latitude, perth.northeast.longitude))
                    .appendQueryParameter("components", "country:AU");
        }
        GeocodeResponse response;
        try {
            HttpResponse http = get(url);
            try {
                response = MoveCellar.GSON.fromJson(read(http), GeocodeResponse.class);
            } finally {
                // Runs even when Gson throws, so a half-read body still gives its connection back.
                release(http);
            }
        } catch (IOException | JsonParseException e) {
            throw new ApiException("UNREACHABLE", e.toString());
        }
        // An empty answer returns null before checkStatus runs, so "nothing found" never reaches
        // the caller as an exception.
        if (response == null || response.hasNoResults()) {
            return null;
        }
        response.checkStatus();
        return response.getLocation();
    }

    /**
     * Directions for one mode, leaving at departure or arriving at arrival (either may be null).
     */
    public DirectionsResponse getDirections(RouteLocation origin, RouteLocation destination, TransportMode mode,
                                            boolean alternatives, Date departure, Date arrival) throws ApiException {
        Uri.Builder url = url(DIRECTIONS)
                .appendQueryParameter("origin", origin.getApiValue(context))
                .appendQueryParameter("destination", destination.getApiValue(context))
                .appendQueryParameter("mode", mode.toString())
                .appendQueryParameter("alternatives", Boolean.toString(alternatives))
                .appendQueryParameter("region", "au");
        if (departure != null) {
            // Date.getTime is in milliseconds and the API takes whole seconds, so 90,500 ms is
            // sent as 90 after integer division.
            url.appendQueryParameter("departure_time", Long.toString(departure.getTime() / 1000));
        }
        if (arrival != null) {
            url.appendQueryParameter("arrival_time", Long.toString(arrival.getTime() / 1000));
        }
        DirectionsResponse response;
        try {
            HttpResponse http = get(url);
            try {
                // Runs inside the inner try so that release still runs if the response cannot be
                // parsed.
                response = new DirectionsResponse(MoveCellar.GSON, read(http));
            } finally {
                release(http);
            }
        } catch (IOException | JsonParseException e) {
            throw new ApiException("UNREACHABLE", e.toString());
        }
        // Runs only after the body is parsed and released; a bad status leaves this method as an
        // exception, not as a returned response.
        response.checkStatus();
        // Transit routes start with a walk, so the mode asked for names them
        response.setMode(mode);
        return response;
    }

    /**
     * Place autocomplete around Perth; empty on any failure.
     */
    public List<LocationPrediction> getPredictions(String input) {
        LatLng centre = Config.PERTH.getCenter();
        Uri.Builder url = url(AUTOCOMPLETE).appendQueryParameter("input", input)
                .appendQueryParameter("location", String.format(Locale.ENGLISH, "%f,%f", centre.latitude, centre.longitude))
                .appendQueryParameter("radius", AUTOCOMPLETE_RADIUS)
                .appendQueryParameter("components", "country:au");
        try {
            HttpResponse http = get(url);
            try {
                return LocationPrediction.parse(http, MoveCellar.GSON);
            } finally {
                release(http);
            }
        } catch (IOException | JsonParseException e) {
            // Autocomplete runs as the user types, so a failed lookup gives no suggestions instead
            // of an error.
            return Collections.emptyList();
        }
    }

    private static Uri.Builder url(String path) {
        // appendEncodedPath keeps the slashes in the service path as they are, and every request
        // carries the API key.
        return Uri.parse(Config.GOOGLE_ENDPOINT).buildUpon().appendEncodedPath(path)
                .appendQueryParameter("key", Config.GOOGLE_API_KEY);
    }

    private HttpResponse get(Uri.Builder url) throws IOException {
        return client.execute(new HttpGet(url.build().toString()));
    }

    private static Reader read(HttpResponse response) throws IOException {
        return new InputStreamReader(response.getEntity().getContent(), "UTF-8");
    }

    /**
     * Gives the connection back to the pool, however much of the answer was read.
     */
    @SuppressWarnings("deprecation")
    private static void release(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            // Reads the rest of the stream so that AndroidHttpClient can reuse the connection.
            entity.consumeContent();
        }
    }
}
