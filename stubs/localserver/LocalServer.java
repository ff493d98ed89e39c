// Stand-in for the app's outside servers, listening on 127.0.0.1 only. It is the backend
// replacement (RPC, /v2/sync, /v2/filedata, and the batch files FileRepository reads under
// /batch-files/) working on an in-memory store seeded from seed.json, plus a plain stand-in for
// Google's Directions, Geocoding and Places JSON services under /maps/api/ (GoogleMaps.java).
// Run: LocalServer.start(port) (0 = any free port), or main with a port (default 8765).
package localserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public final class LocalServer implements HttpHandler {

	/** A request as it arrived, kept for tests. */
	public static final class Received {
		public final String method, uri, body;
		public final Headers headers;

		Received(String method, String uri, Headers headers, String body) {
			this.method = method;
			this.uri = uri;
			this.headers = headers;
			this.body = body;
		}
	}

	/** Answered as {"error": code, "message": text} with an HTTP status. */
	static final class Failure extends Exception {
		final int code, status;

		Failure(int code, int status, String message) {
			super(message);
			this.code = code;
			this.status = status;
		}
	}

	/** One RPC method: params in, any JSON value out. */
	interface Method {
		Object call(Map<?, ?> params) throws Failure;
	}

	// codes of the client's CellarRPC
	static final int NOT_IMPLEMENTED = 1, VALUE = 2, DOCUMENT_NOT_FOUND = 200, DENIED = 93, BAD_REQUEST = 97;
	private static final long DAY = 86400;
	/** How close to a route an incident must be to lie along it. */
	private static final double PATH_METRES = 150;

	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final GoogleMaps google;
	private final Map<String, Method> methods = new HashMap<>();
	private final Map<String, JSONObject> docs = new LinkedHashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, List<?>> channels = new HashMap<>();
	private final List<Received> received = new ArrayList<>();
	private final Map<String, List<Object>> trips = new LinkedHashMap<>();
	private final List<String> endedTrips = new ArrayList<>();
	private String key, secret;
	private int dropAfter = -1;

	private LocalServer(int port) throws IOException, Failure {
		// RPC methods by name; each further method (the app's own) is one more handler here
		methods.put("get_document", p -> {
			JSONObject doc = live((String) p.get("docid"));
			if (doc == null)
				throw new Failure(DOCUMENT_NOT_FOUND, 404, "Document not found: " + p.get("docid"));
			return doc;
		});
		methods.put("list_documents_by_docids", p -> {
			List<Object> out = new ArrayList<>();
			for (Object id : list(p.get("docids"))) {
				JSONObject doc = live((String) id);
				out.add(doc != null ? doc : error(DOCUMENT_NOT_FOUND, "Document not found: " + id));
			}
			return out;
		});
		methods.put("find", this::find);
		methods.put("list_all_types", p -> {
			TreeSet<Object> types = new TreeSet<>();
			for (JSONObject doc : docs.values())
				if (!isDeleted(doc))
					types.add(doc.get("type"));
			return new ArrayList<>(types);
		});

		// the app's own methods
		methods.put("incidents_along_path", p -> {
			List<double[]> path = points(p.get("path"));
			List<Object> out = new ArrayList<>();
			for (JSONObject doc : incidents(false))
				if (distance(doc, path, true) <= PATH_METRES || onTransitRoute(doc, list(p.get("transit_routes"))))
					out.add(doc);
			return out;
		});
		methods.put("incidents_near", p -> {
			List<double[]> near = new ArrayList<>();
			for (Object geometry : list(p.get("geometries")))
				near.addAll(points(geometry));
			List<Object> out = new ArrayList<>();
			for (JSONObject doc : incidents(Boolean.TRUE.equals(p.get("current_or_upcoming"))))
				if (distance(doc, near, false) <= number(p.get("radius")))
					out.add(doc);
			return out;
		});
		methods.put("report_trip_start", p -> trip(p, true));
		methods.put("report_location", p -> {
			List<Object> points = trip(p, false);
			points.add(p.get("location"));
			return points.size();
		});
		methods.put("report_trip_end", p -> {
			trip(p, false);
			endedTrips.add((String) p.get("trip"));
			return true;
		});

		google = new GoogleMaps((List<?>) parse(new String(resource("gazetteer.json"), StandardCharsets.UTF_8)));
		Map<?, ?> seed = (Map<?, ?>) parse(new String(resource("seed.json"), StandardCharsets.UTF_8));
		for (Map.Entry<?, ?> e : ((Map<?, ?>) seed.get("channels")).entrySet())
			channels.put((String) e.getKey(), (List<?>) e.getValue());
		for (Object o : (List<?>) seed.get("documents")) {
			JSONObject doc = new JSONObject();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				doc.put(e.getKey(), resolve(e.getValue()));
			Object filename = doc.get("filename");
			if (filename == null)
				put(doc);
			else
				putFile(doc, resource((String) filename));
		}

		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this);
		http.setExecutor(executor);
		http.start();
	}

	public static LocalServer start(int port) throws IOException {
		try {
			return new LocalServer(port);
		} catch (Failure f) {
			throw new IOException("Bad data file", f);
		}
	}

	public static void main(String[] args) throws IOException {
		LocalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("LocalServer listening at " + server.getUrl());
	}

	public String getUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	// ---- for tests: the store and what arrived

	/** RPC and sync requests must then carry a matching Cellar-Verification. */
	public synchronized void setKey(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}

	/** The next file data answer breaks off after this many bytes. */
	public synchronized void dropNextFileAfter(int bytes) {
		dropAfter = bytes;
	}

	public synchronized List<Received> received() {
		return new ArrayList<>(received);
	}

	/** A document by id, deletion records included. */
	public synchronized JSONObject get(String id) {
		return docs.get(id);
	}

	/** Stores a copy of doc as changed now. */
	public synchronized JSONObject put(Map<?, ?> doc) {
		JSONObject copy = new JSONObject();
		copy.putAll(doc);
		copy.remove("localmtime");
		copy.remove("_local_id");
		copy.put("mtime", now());
		docs.put((String) copy.get("docid"), copy);
		return copy;
	}

	/** Stores a copy of doc as changed at mtime (seconds). */
	public synchronized JSONObject put(Map<?, ?> doc, long mtime) {
		JSONObject copy = put(doc);
		copy.put("mtime", mtime);
		return copy;
	}

	/** Stores a file document with its bytes, filling in length and md5. */
	public synchronized JSONObject putFile(Map<?, ?> doc, byte[] data) {
		JSONObject copy = new JSONObject();
		copy.putAll(doc);
		copy.put("length", data.length);
		copy.put("md5", md5(data));
		files.put((String) doc.get("docid"), data);
		return put(copy);
	}

	/** Replaces a document by a deletion record. */
	public synchronized void delete(String id) {
		JSONObject doc = docs.get(id);
		JSONObject gone = new JSONObject();
		gone.put("docid", id);
		gone.put("type", doc == null ? typeOf(id) : doc.get("type"));
		gone.put("deleted", true);
		put(gone);
		files.remove(id);
	}

	/** The anonymous trips reported, by trip id: the GeoJSON points of each, in order. */
	public synchronized Map<String, List<Object>> trips() {
		return new LinkedHashMap<>(trips);
	}

	/** The ids of the reported trips that have ended. */
	public synchronized List<String> endedTrips() {
		return new ArrayList<>(endedTrips);
	}

	// ---- the app's methods

	private List<Object> trip(Map<?, ?> p, boolean start) throws Failure {
		String id = (String) p.get("trip");
		if (id == null || (start ? trips.containsKey(id) : !trips.containsKey(id)))
			throw new Failure(VALUE, 400, (start ? "Trip already started: " : "No such trip: ") + id);
		if (start)
			trips.put(id, new ArrayList<>());
		return trips.get(id);
	}

	/** Incidents not ended; with soon, also starting within a week. */
	private List<JSONObject> incidents(boolean soon) {
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject doc : docs.values())
			if ("Incident".equals(doc.get("type")) && !isDeleted(doc)
					&& (doc.get("end_timestamp") == null || number(doc.get("end_timestamp")) > now())
					&& (!soon || number(doc.get("start_timestamp")) < now() + 7 * DAY))
				out.add(doc);
		return out;
	}

	/** A public-transport incident that names one of the routes' lines ("agency:vehicle:line"). */
	private static boolean onTransitRoute(Map<?, ?> doc, List<?> routes) {
		String type = String.valueOf(doc.get("incident_type"));
		if (!type.startsWith("pt"))
			return false;
		String text = doc.get("title") + " " + doc.get("description");
		for (Object route : routes) {
			String line = String.valueOf(route).substring(String.valueOf(route).lastIndexOf(':') + 1);
			if (!line.isEmpty() && text.contains(line))
				return true;
		}
		return false;
	}

	/** The [lng, lat] points of a GeoJSON geometry (a map, or its text). */
	private static List<double[]> points(Object geometry) throws Failure {
		if (geometry instanceof String)
			geometry = parse((String) geometry);
		List<double[]> out = new ArrayList<>();
		if (geometry instanceof Map) {
			Map<?, ?> g = (Map<?, ?>) geometry;
			for (Object part : list(g.get("geometries")))
				out.addAll(points(part));
			collect(g.get("coordinates"), out);
		}
		return out;
	}

	private static void collect(Object coordinates, List<double[]> out) {
		List<?> c = list(coordinates);
		if (c.size() >= 2 && c.get(0) instanceof Number)
			out.add(new double[]{((Number) c.get(0)).doubleValue(), ((Number) c.get(1)).doubleValue()});
		else
			for (Object o : c)
				collect(o, out);
	}

	/**
	 * Metres from an incident (its geometry, else its centre) to the nearest of the points, or to
	 * the line through them when asLine.
	 */
	private static double distance(Map<?, ?> doc, List<double[]> to, boolean asLine) throws Failure {
		List<double[]> from = points(doc.get("geometry"));
		if (from.isEmpty() && doc.get("centre_x") instanceof Number && doc.get("centre_y") instanceof Number)
			from.add(new double[]{((Number) doc.get("centre_x")).doubleValue(), ((Number) doc.get("centre_y")).doubleValue()});
		double best = Double.MAX_VALUE;
		for (double[] a : from)
			for (int i = 0; i < to.size(); i++)
				best = Math.min(best, asLine && i + 1 < to.size() ? toSegment(a, to.get(i), to.get(i + 1))
						: toSegment(a, to.get(i), to.get(i)));
		return best;
	}

	/** Metres from point p to the segment a-b, on a local flat projection. */
	private static double toSegment(double[] p, double[] a, double[] b) {
		double kx = 111320 * Math.cos(Math.toRadians(p[1])), ky = 110540;
		double ax = (a[0] - p[0]) * kx, ay = (a[1] - p[1]) * ky, bx = (b[0] - p[0]) * kx, by = (b[1] - p[1]) * ky;
		double dx = bx - ax, dy = by - ay, len = dx * dx + dy * dy;
		double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len));
		return Math.hypot(ax + t * dx, ay + t * dy);
	}

	// ---- HTTP

	@Override
	public void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		String body = new String(readAll(x.getRequestBody()), StandardCharsets.UTF_8);
		synchronized (this) {
			received.add(new Received(x.getRequestMethod(), x.getRequestURI().toString(), x.getRequestHeaders(), body));
		}
		try {
			if (path.startsWith("/maps/api/"))
				send(x, 200, "application/json", ascii(google.answer(path.substring(10), query(x))));
			else if (path.startsWith("/v2/filedata/") && "GET".equals(x.getRequestMethod()))
				sendFile(x, path.substring(13));
			else if (path.startsWith("/v2/sync/") && "POST".equals(x.getRequestMethod()))
				sync(x, path.substring(9), body);
			else if (path.startsWith("/batch-files/") && "GET".equals(x.getRequestMethod()))
				sendBatchFile(x, path.substring(13));
			else if (!path.startsWith("/v2/") && "POST".equals(x.getRequestMethod()))
				send(x, 200, "application/json", rpc(x, body));
			else
				throw new Failure(BAD_REQUEST, 404, "No such resource: " + path);
		} catch (Failure f) {
			send(x, f.status, "application/json", ascii(error(f.code, f.getMessage()).toJSONString()));
		}
	}

	private byte[] rpc(HttpExchange x, String body) throws Failure {
		verify(x, body);
		Object request = parse(body);
		if (!(request instanceof Map))
			throw new Failure(BAD_REQUEST, 400, "Request is not a JSON object");
		Object name = ((Map<?, ?>) request).get("method");
		Object params = ((Map<?, ?>) request).get("params");
		Method method = methods.get(name);
		if (method == null)
			throw new Failure(NOT_IMPLEMENTED, 400, "No such method: " + name);
		synchronized (this) {
			return ascii(JSONValue.toJSONString(method.call(params instanceof Map ? (Map<?, ?>) params : new JSONObject())));
		}
	}

	/** Cellar-Verification = md5(secret + body + Cellar-Timestamp), checked when a key is set. */
	private synchronized void verify(HttpExchange x, String body) throws Failure {
		Headers h = x.getRequestHeaders();
		if (key != null && !(key.equals(h.getFirst("Cellar-Access-Key"))
				&& md5((secret + body + h.getFirst("Cellar-Timestamp")).getBytes(StandardCharsets.UTF_8))
						.equals(h.getFirst("Cellar-Verification"))))
			throw new Failure(DENIED, 403, "Verification failed");
	}

	/** Stores the sent documents (device-made ones get a server id) and answers the channel's changes. */
	private void sync(HttpExchange x, String channel, String body) throws Failure, IOException {
		verify(x, body);
		Object sent = parse(body);
		if (!(sent instanceof List))
			throw new Failure(BAD_REQUEST, 400, "Sync body is not a JSON array");
		String from = query(x).get("from");
		Map<Object, JSONObject> answer = new LinkedHashMap<>();
		synchronized (this) {
			List<JSONObject> stored = new ArrayList<>();
			for (Object o : (List<?>) sent) {
				Map<?, ?> doc = (Map<?, ?>) o;
				String id = (String) doc.get("docid");
				if (id.contains("|.local.")) {
					if (Boolean.TRUE.equals(doc.get("deleted")))
						continue;
					JSONObject copy = new JSONObject();
					copy.putAll(doc);
					copy.put("docid", typeOf(id) + "|" + UUID.randomUUID().toString().replace("-", ""));
					copy = put(copy);
					JSONObject reply = new JSONObject();
					reply.putAll(copy);
					reply.put("_local_id", id);
					stored.add(reply);
				} else if (Boolean.TRUE.equals(doc.get("deleted")))
					delete(id);
				else
					put(doc);
			}
			for (JSONObject doc : docs.values())
				if (inChannel(doc, channel) && (from == null ? !isDeleted(doc) : number(doc.get("mtime")) >= Long.parseLong(from)))
					answer.put(doc.get("docid"), doc);
			for (JSONObject reply : stored)
				answer.put(reply.get("docid"), reply);
		}
		byte[] json = ascii(JSONValue.toJSONString(new ArrayList<>(answer.values())));
		String accept = x.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip")) {
			x.getResponseHeaders().set("Content-Encoding", "gzip");
			json = gzip(json);
		}
		send(x, 200, "application/json", json);
	}

	/** GET /v2/filedata/{docid}, with Range (and If-Range against the ETag) for resuming. */
	private void sendFile(HttpExchange x, String id) throws Failure, IOException {
		byte[] data;
		int drop;
		synchronized (this) {
			data = files.get(id);
			drop = dropAfter;
			dropAfter = -1;
		}
		if (data == null)
			throw new Failure(DOCUMENT_NOT_FOUND, 404, "No file data: " + id);
		String etag = "\"" + md5(data) + "\"";
		Headers h = x.getRequestHeaders();
		x.getResponseHeaders().set("ETag", etag);
		int offset = 0;
		// Only the open-ended form "bytes=N-" is honoured. Any other Range value, such as
		// "bytes=0-99", a suffix range or several ranges, fails this match and the whole file goes
		// out with 200, which HTTP allows a server to do.
		Matcher range = Pattern.compile("bytes=(\\d+)-").matcher(String.valueOf(h.getFirst("Range")));
		// If-Range is compared as exact text with the quoted md5 ETag, and no Last-Modified is
		// ever sent. An If-Range that holds a date therefore never matches, and the Range is
		// ignored in favour of the whole file.
		if (range.matches() && (h.getFirst("If-Range") == null || etag.equals(h.getFirst("If-Range")))) {
			offset = Integer.parseInt(range.group(1));
			if (offset >= data.length)
				throw new Failure(VALUE, 416, "Range starts past the end");
			x.getResponseHeaders().set("Content-Range", "bytes " + offset + "-" + (data.length - 1) + "/" + data.length);
		}
		x.getResponseHeaders().set("Content-Type", "application/octet-stream");
		x.sendResponseHeaders(offset > 0 ? 206 : 200, data.length - offset);
		OutputStream out = x.getResponseBody();
		if (drop >= 0) {
			// a broken connection: fewer bytes than announced, then the server closes it
			out.write(data, offset, Math.min(drop, data.length - offset));
			out.flush();
			throw new IOException("connection dropped on purpose");
		}
		out.write(data, offset, data.length - offset);
		out.close();
	}

	/**
	 * The files FileRepository reads, made from the store: [channel/]update/current.date (today,
	 * UTC), [channel/]batch/DATE.json.gz (all of the channel's documents) and
	 * [channel/]update/DATE[.5|.30].json.gz (changes, deletions included, from the start of the day
	 * 1, 5 or 30 days before DATE to its end), each .json.gz with a .metadata.json.
	 */
	private void sendBatchFile(HttpExchange x, String path) throws Failure, IOException {
		Matcher m = Pattern.compile("(?:([^/]+)/)?(batch|update)/(current\\.date|(\\d{4}-\\d\\d-\\d\\d)(\\.5|\\.30)?\\.(json\\.gz|metadata\\.json))").matcher(path);
		if (!m.matches())
			throw new Failure(BAD_REQUEST, 404, "No such file: " + path);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String today = format.format(new Date());
		if (m.group(4) == null) {
			if (!"update".equals(m.group(2)))
				throw new Failure(BAD_REQUEST, 404, "No such file: " + path);
			send(x, 200, "text/plain", today.getBytes(StandardCharsets.US_ASCII));
			return;
		}
		boolean batch = "batch".equals(m.group(2));
		if ((batch ? !today.equals(m.group(4)) || m.group(5) != null : today.compareTo(m.group(4)) < 0))
			throw new Failure(DOCUMENT_NOT_FOUND, 404, "No such file: " + path);
		long end, start;
		try {
			end = format.parse(m.group(4)).getTime() / 1000 + DAY;
		} catch (java.text.ParseException e) {
			throw new Failure(BAD_REQUEST, 404, "No such file: " + path);
		}
		start = end - DAY * (1 + (m.group(5) == null ? 1 : Integer.parseInt(m.group(5).substring(1))));
		List<JSONObject> out = new ArrayList<>();
		synchronized (this) {
			for (JSONObject doc : docs.values()) {
				long mtime = number(doc.get("mtime"));
				if ((m.group(1) == null || inChannel(doc, m.group(1)))
						&& (batch ? !isDeleted(doc) : mtime >= start && mtime < end))
					out.add(doc);
			}
		}
		byte[] json = ascii(JSONValue.toJSONString(out));
		if (m.group(6).equals("metadata.json"))
			send(x, 200, "application/json", ascii("{\"document_download_size\": " + json.length + "}"));
		else
			send(x, 200, "application/gzip", gzip(json));
	}

	// ---- store

	private JSONObject live(String id) {
		JSONObject doc = docs.get(id);
		return doc == null || isDeleted(doc) ? null : doc;
	}

	private Object find(Map<?, ?> p) throws Failure {
		List<?> types = list(p.get("types"));
		boolean brief = "short".equals(p.get("export_profile"));
		List<Object> out = new ArrayList<>();
		for (JSONObject doc : docs.values()) {
			if (isDeleted(doc) || (!types.isEmpty() && !types.contains(doc.get("type"))) || !matches(p.get("predicates"), doc))
				continue;
			if (brief) {
				JSONObject summary = new JSONObject();
				for (String field : Arrays.asList("docid", "name", "type"))
					if (doc.containsKey(field))
						summary.put(field, doc.get(field));
				out.add(summary);
			} else
				out.add(doc);
		}
		return out;
	}

	/** Channels named in seed.json hold their listed types; any other channel holds all. */
	private boolean inChannel(Map<?, ?> doc, String channel) {
		List<?> types = channels.get(channel);
		return types == null || types.contains(doc.get("type"));
	}

	/**
	 * The predicate JSON the client sends: a list is an AND; {"operator": "__and__"|"__or__",
	 * "value": [...]}; or {"column_name", "operator", "value"} with a comparison operator.
	 */
	static boolean matches(Object predicate, Map<?, ?> doc) throws Failure {
		if (predicate == null)
			return true;
		if (predicate instanceof List) {
			for (Object p : (List<?>) predicate)
				if (!matches(p, doc))
					return false;
			return true;
		}
		Map<?, ?> p = (Map<?, ?>) predicate;
		Object op = p.get("operator"), value = resolve(p.get("value")), field = doc.get(p.get("column_name"));
		if ("__and__".equals(op))
			return matches(value, doc);
		if ("__or__".equals(op)) {
			for (Object q : list(value))
				if (matches(q, doc))
					return true;
			return false;
		}
		if ("__eq__".equals(op))
			return value == null ? field == null : same(field, value);
		if ("__ne__".equals(op))
			return value == null ? field != null : field != null && !same(field, value);
		if ("__in__".equals(op) || "__intersects__".equals(op) || "__contains__".equals(op)) {
			List<?> fieldValues = "__in__".equals(op) ? Arrays.asList(field) : field instanceof List ? (List<?>) field : new ArrayList<>();
			List<?> wanted = "__contains__".equals(op) ? Arrays.asList(value) : list(value);
			for (Object f : fieldValues)
				for (Object w : wanted)
					if (same(f, w))
						return true;
			return false;
		}
		if ("__ilike__".equals(op)) {
			String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
			return field != null && Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(field.toString()).matches();
		}
		int order = field == null || value == null ? Integer.MIN_VALUE : compare(field, value);
		if (order == Integer.MIN_VALUE)
			return false;
		if ("__lt__".equals(op))
			return order < 0;
		if ("__le__".equals(op))
			return order <= 0;
		if ("__gt__".equals(op))
			return order > 0;
		if ("__ge__".equals(op))
			return order >= 0;
		throw new Failure(VALUE, 400, "Unknown operator: " + op);
	}

	private static boolean same(Object a, Object b) {
		return a != null && b != null && (a instanceof Number && b instanceof Number ? compare(a, b) == 0 : a.toString().equals(b.toString()));
	}

	/** Numerically when the value is a number (Integer.MIN_VALUE if the field is not one), else as text. */
	private static int compare(Object field, Object value) {
		if (!(value instanceof Number))
			return Integer.signum(field.toString().compareTo(value.toString()));
		try {
			return Double.compare(field instanceof Number ? ((Number) field).doubleValue() : Double.parseDouble(field.toString()),
					((Number) value).doubleValue());
		} catch (NumberFormatException e) {
			return Integer.MIN_VALUE;
		}
	}

	/** {"@var": "now", "+": n, "-": m} is the time now in seconds plus n minus m. */
	private static Object resolve(Object value) {
		if (value instanceof Map && "now".equals(((Map<?, ?>) value).get("@var"))) {
			Map<?, ?> var = (Map<?, ?>) value;
			return now() + number(var.get("+")) - number(var.get("-"));
		}
		return value;
	}

	// ---- helpers

	private static boolean isDeleted(Map<?, ?> doc) {
		return Boolean.TRUE.equals(doc.get("deleted"));
	}

	private static String typeOf(String id) {
		return id.substring(0, Math.max(id.indexOf('|'), 0));
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static long number(Object o) {
		return o instanceof Number ? ((Number) o).longValue() : 0;
	}

	private static List<?> list(Object o) {
		return o instanceof List ? (List<?>) o : new ArrayList<>();
	}

	private static JSONObject error(int code, String message) {
		JSONObject e = new JSONObject();
		e.put("error", code);
		e.put("message", message);
		return e;
	}

	private static Object parse(String json) throws Failure {
		try {
			return new org.json.simple.parser.JSONParser().parse(json);
		} catch (org.json.simple.parser.ParseException e) {
			throw new Failure(BAD_REQUEST, 400, "Not JSON: " + e);
		}
	}

	private static byte[] resource(String name) throws IOException {
		return readAll(LocalServer.class.getResourceAsStream(name));
	}

	static Map<String, String> query(HttpExchange x) {
		Map<String, String> out = new HashMap<>();
		String raw = x.getRequestURI().getRawQuery();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				try {
					out.put(java.net.URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
							eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				} catch (java.io.UnsupportedEncodingException e) {
					throw new IllegalStateException(e);
				}
			}
		return out;
	}

	/** JSON text as bytes, other than ASCII escaped. */
	static byte[] ascii(String json) {
		StringBuilder sb = new StringBuilder(json.length());
		for (char c : json.toCharArray())
			sb.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		return sb.toString().getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	private static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream zip = new GZIPOutputStream(out);
		zip.write(data);
		zip.close();
		return out.toByteArray();
	}

	static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length);
		x.getResponseBody().write(body);
		x.close();
	}
}
