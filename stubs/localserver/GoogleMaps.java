// Plain stand-in for Google's Directions, Geocoding, Place Autocomplete and Place Details JSON
// services, served by LocalServer under /maps/api/. Answers are computed from the request over a
// small gazetteer of made-up Perth places (gazetteer.json); routes are two-leg grid paths whose
// times follow from each travel mode's speed.
package localserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

final class GoogleMaps {
	private static final Pattern LAT_LNG = Pattern.compile("\\s*(-?\\d+(?:\\.\\d+)?)\\s*,\\s*(-?\\d+(?:\\.\\d+)?)\\s*");
	private static final List<String> MODES = Arrays.asList("driving", "walking", "bicycling", "transit");
	/** km/h per mode, in the order of MODES. */
	private static final double[] SPEEDS = {50, 5, 16, 30};

	private static final class Place {
		final String name, address, reference;
		final double lat, lng;
		final Object types;

		Place(String name, String address, double lat, double lng, Object types) {
			this.name = name;
			this.address = address;
			this.lat = lat;
			this.lng = lng;
			this.types = types;
			this.reference = "ref" + LocalServer.md5((name + address).getBytes(java.nio.charset.StandardCharsets.UTF_8)).substring(0, 24);
		}

		String description() {
			return name + ", " + address;
		}
	}

	private final List<Place> places = new ArrayList<>();

	GoogleMaps(List<?> gazetteer) {
		for (Object o : gazetteer) {
			Map<?, ?> m = (Map<?, ?>) o;
			places.add(new Place((String) m.get("name"), (String) m.get("address"), ((Number) m.get("lat")).doubleValue(),
					((Number) m.get("lng")).doubleValue(), m.get("types")));
		}
	}

	/** The JSON answer of a service, e.g. "directions/json", to the query parameters q. */
	String answer(String service, Map<String, String> q) {
		JSONObject out = new JSONObject();
		if (service.equals("directions/json"))
			directions(q, out);
		else if (service.equals("geocode/json")) {
			Place place = locate(q.get("address"));
			JSONArray results = new JSONArray();
			if (place != null)
				results.add(result(place));
			out.put("results", results);
			status(out, q.get("address") == null ? "INVALID_REQUEST" : place == null ? "ZERO_RESULTS" : "OK");
		} else if (service.equals("place/autocomplete/json")) {
			String input = q.get("input");
			JSONArray predictions = new JSONArray();
			for (Place place : places)
				if (input != null && input.trim().length() > 0 && (" " + place.name.toLowerCase(Locale.ENGLISH)).contains(" " + input.trim().toLowerCase(Locale.ENGLISH))) {
					// Predictions hold only description, id, reference and types; Google's also
					// give matched_substrings, terms and place_id.
					JSONObject p = new JSONObject();
					p.put("description", place.description());
					p.put("id", place.reference.substring(3, 19));
					p.put("reference", place.reference);
					p.put("types", place.types);
					predictions.add(p);
				}
			out.put("predictions", predictions);
			status(out, input == null ? "INVALID_REQUEST" : predictions.isEmpty() ? "ZERO_RESULTS" : "OK");
		} else if (service.equals("place/details/json")) {
			for (Place place : places)
				if (place.reference.equals(q.get("reference")))
					out.put("result", result(place));
			status(out, q.get("reference") == null ? "INVALID_REQUEST" : out.isEmpty() ? "NOT_FOUND" : "OK");
		} else
			status(out, "INVALID_REQUEST");
		return out.toJSONString();
	}

	private static void status(JSONObject out, String status) {
		out.put("status", status);
		if (!status.equals("OK") && !status.equals("ZERO_RESULTS"))
			out.put("error_message", "Request could not be answered: " + status);
	}

	/** "lat,lng", or a gazetteer name, address or "name, address" (exactly, else as a part). */
	private Place locate(String text) {
		if (text == null)
			return null;
		Matcher m = LAT_LNG.matcher(text);
		if (m.matches())
			return new Place(text.trim(), text.trim(), Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)), Arrays.asList("street_address"));
		String t = text.trim().toLowerCase(Locale.ENGLISH);
		for (Place place : places)
			if (place.name.toLowerCase(Locale.ENGLISH).equals(t) || place.address.toLowerCase(Locale.ENGLISH).equals(t))
				return place;
		for (Place place : places)
			if (place.description().toLowerCase(Locale.ENGLISH).contains(t))
				return place;
		return null;
	}

	/**
	 * Used for geocoding hits and place details alike; Google's results also carry
	 * address_components, place_id and geometry.viewport, and their location_type depends on the
	 * match rather than always being APPROXIMATE.
	 */
	private static JSONObject result(Place place) {
		JSONObject geometry = new JSONObject();
		geometry.put("location", latLng(place.lat, place.lng));
		geometry.put("location_type", "APPROXIMATE");
		JSONObject r = new JSONObject();
		r.put("name", place.name);
		r.put("formatted_address", place.address);
		r.put("geometry", geometry);
		r.put("types", place.types);
		return r;
	}

	/** One route north/south first then east/west, and with alternatives=true also the other way round. */
	private void directions(Map<String, String> q, JSONObject out) {
		Place from = locate(q.get("origin")), to = locate(q.get("destination"));
		int mode = MODES.indexOf(q.get("mode") == null ? "driving" : q.get("mode").toLowerCase(Locale.ENGLISH));
		JSONArray routes = new JSONArray();
		// Google's Directions answers also hold geocoded_waypoints beside routes; only routes and
		// status are given here.
		out.put("routes", routes);
		if (q.get("origin") == null || q.get("destination") == null || mode < 0)
			status(out, "INVALID_REQUEST");
		else if (from == null || to == null)
			status(out, "NOT_FOUND");
		else if (distance(from.lat, from.lng, to.lat, to.lng) < 1)
			status(out, "ZERO_RESULTS");
		else {
			routes.add(route(from, to, new double[] {to.lat, from.lng}, mode));
			if ("true".equals(q.get("alternatives")))
				routes.add(route(from, to, new double[] {from.lat, to.lng}, mode));
			status(out, "OK");
		}
	}

	private static JSONObject route(Place from, Place to, double[] corner, int mode) {
		List<double[]> points = new ArrayList<>();
		points.add(new double[] {from.lat, from.lng});
		if (distance(from.lat, from.lng, corner[0], corner[1]) >= 1 && distance(corner[0], corner[1], to.lat, to.lng) >= 1)
			points.add(corner);
		points.add(new double[] {to.lat, to.lng});

		int transitStep = -1;
		if (MODES.get(mode).equals("transit"))
			transitStep = distance(points.get(0), points.get(1)) >= distance(points.get(points.size() - 2), points.get(points.size() - 1))
					? 0 : points.size() - 2;
		JSONArray steps = new JSONArray();
		long metres = 0, seconds = 0;
		List<String> directions = new ArrayList<>();
		for (int i = 0; i + 1 < points.size(); i++) {
			double[] a = points.get(i), b = points.get(i + 1);
			long d = Math.round(distance(a, b));
			boolean walk = transitStep >= 0 && i != transitStep;
			long s = Math.round(d / ((walk ? SPEEDS[1] : SPEEDS[mode]) / 3.6));
			String heading = Math.abs(b[0] - a[0]) >= Math.abs(b[1] - a[1]) ? (b[0] > a[0] ? "north" : "south") : (b[1] > a[1] ? "east" : "west");
			directions.add(heading);
			JSONObject step = new JSONObject();
			step.put("distance", described(d, distanceText(d)));
			step.put("duration", described(s, durationText(s)));
			step.put("start_location", latLng(a[0], a[1]));
			step.put("end_location", latLng(b[0], b[1]));
			step.put("polyline", polyline(Arrays.asList(a, b)));
			step.put("travel_mode", (walk ? "walking" : MODES.get(mode)).toUpperCase(Locale.ENGLISH));
			if (i == transitStep) {
				// Only the line is given; Google's transit_details also name the departure and
				// arrival stops and times, the headsign and num_stops.
				JSONObject line = new JSONObject();
				String number = String.valueOf(100 + Math.abs(Math.round((from.lat + to.lng) * 1000)) % 900);
				line.put("short_name", number);
				line.put("name", "Route " + number);
				line.put("vehicle", named("Bus"));
				JSONArray agencies = new JSONArray();
				agencies.add(named("Perth Metro Buses"));
				line.put("agencies", agencies);
				JSONObject details = new JSONObject();
				details.put("line", line);
				step.put("transit_details", details);
				step.put("html_instructions", "Bus <b>" + number + "</b> towards <b>" + to.name + "</b>");
			} else
				step.put("html_instructions", (i == 0 ? "Head <b>" : "Continue <b>") + heading + "</b>"
						+ (i + 2 == points.size() ? " to <b>" + to.name + "</b>" : ""));
			steps.add(step);
			metres += d;
			seconds += s;
		}

		JSONObject leg = new JSONObject();
		leg.put("steps", steps);
		leg.put("distance", described(metres, distanceText(metres)));
		leg.put("duration", described(seconds, durationText(seconds)));
		leg.put("start_address", from.address);
		leg.put("end_address", to.address);
		leg.put("start_location", latLng(from.lat, from.lng));
		leg.put("end_location", latLng(to.lat, to.lng));
		JSONArray legs = new JSONArray();
		legs.add(leg);

		JSONObject bounds = new JSONObject();
		bounds.put("northeast", latLng(Math.max(from.lat, to.lat), Math.max(from.lng, to.lng)));
		bounds.put("southwest", latLng(Math.min(from.lat, to.lat), Math.min(from.lng, to.lng)));
		JSONObject route = new JSONObject();
		StringBuilder summary = new StringBuilder();
		for (String heading : directions)
			summary.append(summary.length() == 0 ? Character.toUpperCase(heading.charAt(0)) + heading.substring(1) : " then " + heading).append("bound");
		route.put("summary", transitStep >= 0 ? "" : summary.toString());
		route.put("legs", legs);
		route.put("bounds", bounds);
		route.put("overview_polyline", polyline(points));
		route.put("warnings", new JSONArray());
		return route;
	}

	/** Google's encoded polyline: lat/lng in 1e-5 degrees, deltas, zig-zag, 5-bit groups + 63. */
	static String encode(List<double[]> points) {
		StringBuilder sb = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
			for (long v : new long[] {lat - lastLat, lng - lastLng}) {
				v = v < 0 ? ~(v << 1) : v << 1;
				for (; v >= 0x20; v >>= 5)
					sb.append((char) ((0x20 | (v & 0x1f)) + 63));
				sb.append((char) (v + 63));
			}
			lastLat = lat;
			lastLng = lng;
		}
		return sb.toString();
	}

	private static JSONObject polyline(List<double[]> points) {
		JSONObject p = new JSONObject();
		p.put("points", encode(points));
		return p;
	}

	private static JSONObject latLng(double lat, double lng) {
		JSONObject o = new JSONObject();
		o.put("lat", lat);
		o.put("lng", lng);
		return o;
	}

	private static JSONObject named(String name) {
		JSONObject o = new JSONObject();
		o.put("name", name);
		return o;
	}

	private static JSONObject described(long value, String text) {
		JSONObject o = new JSONObject();
		o.put("value", value);
		o.put("text", text);
		return o;
	}

	private static String distanceText(long metres) {
		return metres < 1000 ? metres + " m" : String.format(Locale.ENGLISH, "%.1f km", metres / 1000.0);
	}

	private static String durationText(long seconds) {
		long minutes = Math.max(1, Math.round(seconds / 60.0));
		String mins = (minutes % 60) + ((minutes % 60) == 1 ? " min" : " mins");
		return minutes < 60 ? mins : (minutes / 60) + ((minutes / 60) == 1 ? " hour " : " hours ") + mins;
	}

	private static double distance(double[] a, double[] b) {
		return distance(a[0], a[1], b[0], b[1]);
	}

	/** Great-circle distance in metres. */
	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double h = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}
}
