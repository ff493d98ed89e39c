package au.gov.wa.transport.rightmoveperth.data;

import au.com.bravarel.cellar.data.net.NetworkHelper;
import au.gov.wa.transport.rightmoveperth.model.GeoJSON;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;
import au.gov.wa.transport.rightmoveperth.util.Config;

import com.google.android.gms.maps.model.LatLng;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * The app's own calls to the backend's RPC endpoint. Incidents come back as whole documents.
 */
public class RPCClient {
    private static final String INCIDENTS_ALONG_PATH = "incidents_along_path";

    private final NetworkHelper helper = new NetworkHelper(URI.create(Config.CELLAR_ENDPOINT + "rpc"),
            Config.CELLAR_ENVIRONMENT, Config.CELLAR_KEY, Config.CELLAR_SECRET);

    public NetworkHelper getHelper() {
        return helper;
    }

    /**
     * Current incidents along the path, and the public transport incidents of the transit lines
     * ("agency:vehicle:line" labels, or null).
     *
     * @throws NetworkHelper.RemoteCellarException when the call fails
     */
    @SuppressWarnings("unchecked")
    public List<Incident> getPathIncidents(List<LatLng> path, List<String> transitRoutes) {
        JSONObject params = new JSONObject();
        params.put("path", GeoJSON.lineString(path));
        params.put("transit_routes", transitRoutes);
        return getIncidents(INCIDENTS_ALONG_PATH, params);
    }

    /**
     * Calls a method that answers a list of Incident documents.
     *
     * @throws NetworkHelper.RemoteCellarException when the call fails
     */
    @SuppressWarnings("unchecked")
    public List<Incident> getIncidents(String method, Map<Object, Object> params) {
        List<Map<Object, Object>> documents = (List<Map<Object, Object>>) helper.getJSON(method, params, null)
                .get(NetworkHelper.KEY_LIST);
        List<Incident> incidents = new ArrayList<>(documents == null ? 0 : documents.size());
        if (documents != null) {
            for (Map<Object, Object> document : documents) {
                incidents.add(new Incident(document));
            }
        }
        return incidents;
    }
}
