/*
 * Represents one stored incident record and turns its raw fields into display text, spoken
 * messages, map markers and time-window checks. Field getters read the record by the key
 * constants. getIncidentType maps the stored type id through IncidentType.fromId, and that
 * constant chooses the labels and icons. It also decides whether the incident counts as public
 * transport, in which case it gets no marker and no bounds. marker and markerId are set only by
 * addToMap, so setVisible and getMarkerId have nothing to act on before it runs. Predicates builds
 * store queries over the same fields that mirror isCurrent and isCurrentOrUpcoming, comparing
 * timestamps as seconds since the epoch.
 */
package au.gov.wa.transport.rightmoveperth.model.cellar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.query.And;
import au.com.bravarel.cellar.query.Comparison;
import au.com.bravarel.cellar.query.IPredicate;
import au.com.bravarel.cellar.query.Or;
import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.model.GeoJSON;
import au.gov.wa.transport.rightmoveperth.model.map.Displayable;
import au.gov.wa.transport.rightmoveperth.util.ClassLoaderHack;
import au.gov.wa.transport.rightmoveperth.util.Config;
import au.gov.wa.transport.rightmoveperth.util.DateTimeFormat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.MutablePeriod;

public class Incident extends Bottle implements Displayable {

	public static final ClassLoaderHack<Incident> SUBCLASSES = new ClassLoaderHack<>(Incident.class, Project.class,
			CarPark.class);
	public static final Parcelable.Creator<Incident> CREATOR = new SimpleCreator<Incident>(Incident.class);
	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	public static final String INCIDENT_TYPE = "incident_type";
	public static final String TYPE_LABEL = "type_string";
	public static final String CENTRE_X = "centre_x";
	public static final String CENTRE_Y = "centre_y";
	public static final String LOCATION = "location_string";
	public static final String START_TIME = "start_timestamp";
	public static final String END_TIME = "end_timestamp";
	public static final String GEOMETRY = "geometry";

	/**
	 * Set together with marker in addToMap and null until then; transient, so Java serialization
	 * does not keep it.
	 */
	protected transient String markerId;
	protected Marker marker = null;

	public Incident(Parcel in) {
		super(in);
	}

	public Incident(Map<Object, Object> data) {
		super(data);
	}

	@Override
	public String getName() {
		return getTitle();
	}

	public String getTitle() {
		return getString(TITLE);
	}

	public String getDescription() {
		// An empty description is turned into null, so callers only need a null check.
		String desc = getString(DESCRIPTION);

		if (desc != null && desc.length() > 0) {
			return desc;
		}

		return null;
	}

	public String getIncidentTypeId() {
		return getString(INCIDENT_TYPE);
	}

	public IncidentType getIncidentType() {
		return IncidentType.fromId(getIncidentTypeId());
	}

	// Human-readable type label, falling back to the type's name
	public String getTypeLabel() {
		String type = getString(TYPE_LABEL);

		if (type == null) {
			// fromId never returns null because unknown ids become Misc, so this falls back to the
			// constant's name, such as "Misc".
			type = getIncidentType().toString();
		}

		return type;
	}

	public boolean hasCentre() {
		return get(CENTRE_X) != null && get(CENTRE_Y) != null;
	}

	public LatLng getCentre() {
		// LatLng takes latitude first, so CENTRE_Y holds latitude and CENTRE_X longitude.
		return hasCentre() ? new LatLng(getDouble(CENTRE_Y), getDouble(CENTRE_X)) : null;
	}

	public String getLocation() {
		return getString(LOCATION);
	}

	// Location or title as a last resort
	public String getShortDetails() {
		// An empty location counts as missing, as in getDescription.
		String details = getLocation();

		if (details != null && details.length() > 0) {
			return details;
		}

		return getTitle();
	}

	/**
	 * Cuts the text at the first " WA " or, failing that, at ", WA": "Perth WA 6000" becomes
	 * "Perth" and "Perth, WA" becomes "Perth". A match at index 0 is ignored, and null gives "" so
	 * callers can call length() without a null check.
	 */
	private static String removeWA(String input) {
		String output = "";

		if (input != null) {
			output = input;

			int pos = input.indexOf(" WA ");

			if (pos < 0) {
				pos = input.indexOf(", WA");
			}

			if (pos > 0) {
				output = output.substring(0, pos);
			}
		}

		return output;
	}

	// Omit unnecessary qualifiers
	public String getHumanLocation() {
		return removeWA(getLocation());
	}

	public String getHumanTitle() {
		return removeWA(getTitle());
	}

	/**
	 * Picks one of three spoken templates, each given time as its first argument. The location is
	 * used if present; otherwise the title, unless the type is public transport; otherwise only
	 * the type label.
	 */
	public String getTTSMessage(Context ctx, int time) {
		String msg = "";

		String location = getHumanLocation();

		if (location.length() > 0) {
			msg = ctx.getString(R.string.tts_incident_location, time, getTypeLabel(), location);
		} else {
			String title = getHumanTitle();

			if (title.length() > 0 && !getIncidentType().isPublicTransport()) {
				msg = ctx.getString(R.string.tts_incident_title, time, title);
			} else {
				msg = ctx.getString(R.string.tts_incident, time, getTypeLabel());
			}
		}

		return msg;
	}

	public String getAddedString(Context ctx) {
		// Returns null when there is no start time or the start is not yet past; otherwise the
		// period from start to now is formatted into the display_added string.
		String result = null;
		Date start = getStartTime();

		if (start != null) {
			long now = System.currentTimeMillis();
			long startMillis = start.getTime();

			if (now > startMillis) {
				MutablePeriod period = new MutablePeriod(startMillis, now);
				result = ctx.getString(R.string.display_added, DateTimeFormat.printPeriod(period, true));
			}
		}

		return result;
	}

	public String getUpdatedString(Context ctx) {
		// Works like getAddedString, but measures from the record's last modification time.
		String result = null;
		Date updated = getLastModification();

		if (updated != null) {
			long now = System.currentTimeMillis();
			long updatedMillis = updated.getTime();

			if (now > updatedMillis) {
				MutablePeriod period = new MutablePeriod(updatedMillis, now);
				result = ctx.getString(R.string.display_updated, DateTimeFormat.printPeriod(period, true));
			}
		}

		return result;
	}

	public Date getStartTime() {
		return getDate(START_TIME);
	}

	public Date getEndTime() {
		return getDate(END_TIME);
	}

	public boolean isCurrent() {
		return isCurrent(new Date());
	}

	/**
	 * Current means strictly after the start and, when an end exists, strictly before it; with no
	 * end the incident is open-ended. A start time must be stored, since it is passed to
	 * Date.after.
	 */
	public boolean isCurrent(Date date) {
		boolean current = false;

		if (date.after(getStartTime())) {
			current = true;

			Date end = getEndTime();
			if (end != null) {
				current = date.before(end);
			}
		}

		return current;
	}

	public boolean isCurrentOrUpcoming() {
		return isCurrentOrUpcoming(new Date());
	}

	/**
	 * Shifts only the start check one week ahead. With date on a Monday and a start the following
	 * Friday, date plus one week is past the start, so the result is true unless a stored end is
	 * not after date. The end is still compared with date itself.
	 */
	public boolean isCurrentOrUpcoming(Date date) {
		boolean current = true;

		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTime(date);
		calendar.add(GregorianCalendar.WEEK_OF_YEAR, 1);

		if (calendar.getTime().after(getStartTime())) {
			Date end = getEndTime();

			if (end != null) {
				current = date.before(end);
			}
		} else {
			current = false;
		}

		return current;
	}

	public String getMarkerId() {
		return markerId;
	}

	/**
	 * Returns null for public transport types or when no centre is stored, which addToMap treats
	 * as nothing to draw.
	 */
	public MarkerOptions getMarkerOptions(Context ctx) {
		MarkerOptions options = null;

		// Don't use Markers for PT Incidents
		if (!getIncidentType().isPublicTransport()) {
			LatLng centre = getCentre();

			// We have to have a centre, though it's unlikely that we don't
			if (centre != null) {
				options = new MarkerOptions().position(centre);
				// Anchors the info window horizontally centred and a fifth of the way down the pin
				// image.
				options.icon(BitmapDescriptorFactory.fromResource(getIncidentType().getMapPin())).infoWindowAnchor(
						0.5f, 0.2f);
				options.title(getTypeLabel()).snippet(getName());
			}
		}

		return options;
	}

	@Override
	public void addToMap(Context ctx, GoogleMap map) {
		MarkerOptions options = getMarkerOptions(ctx);
		if (options != null) {
			// Applies the traffic layer setting to the whole map each time a marker is added.
			map.setTrafficEnabled(Config.ALLOW_TRAFFIC);

			marker = map.addMarker(options);
			markerId = marker.getId();
		}
	}

	@Override
	public LatLngBounds getBounds() {
		// Null in the same cases where getMarkerOptions draws no marker.
		LatLngBounds bounds = null;

		// No bounds for PT Incidents, as they get no Markers
		if (!getIncidentType().isPublicTransport()) {
			LatLng centre = getCentre();

			// We have to have a centre, though it's unlikely that we don't
			if (centre != null) {
				bounds = Util.bufferBounds(centre);
			}
		}

		return bounds;
	}

	public GeoJSON getGeometry() {
		// Parsed with Gson on every call; nothing is cached.
		String json = getString(GEOMETRY);
		return json == null ? null : MoveCellar.GSON.fromJson(json, GeoJSON.class);
	}

	public void showPopup(Context ctx, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(ctx).setTitle(getTypeLabel()).setMessage(getDescription())
				.setPositiveButton(android.R.string.ok, listener).show();
	}

	@Override
	public void setVisible(boolean visible) {
		// Does nothing until addToMap has created a marker.
		if (marker != null) {
			marker.setVisible(visible);
		}
	}

	public static enum IncidentType {
		Roadworks, Crash, Disaster, Misc, Weather, WeatherForecast, HazardousMaterial, Train, Debris, Event, GlobalEvent, Flooding, PublicTransport, Bus, Rail, SignalsFault, Breakdown, Bushfire, BuildingFire;

		static volatile Map<String, IncidentType> idLookup = null;

		/**
		 * Builds the id-to-constant map once, on the first call, using double-checked locking over
		 * the volatile field. Any id with no match, including null, yields Misc.
		 */
		public static IncidentType fromId(String id) {
			if (idLookup == null) {
				synchronized (IncidentType.class) {
					if (idLookup == null) {
						Map<String, IncidentType> lookup = new HashMap<String, IncidentType>();

						for (IncidentType type : values()) {
							lookup.put(type.getId(), type);
						}
						// Published only once filled, so another thread never reads it half built.
						idLookup = lookup;
					}
				}
			}

			IncidentType type = idLookup.get(id);

			if (type == null) {
				type = Misc;
			}

			return type;
		}

		public static Collection<String> getTransitRelated() {
			// The ids of exactly the three constants that isPublicTransport accepts; Train is not
			// among them.
			return Arrays.asList(PublicTransport.getId(), Bus.getId(), Rail.getId());
		}

		public boolean isPublicTransport() {
			boolean result = false;

			switch (this) {
			case PublicTransport:
			case Bus:
			case Rail:
				result = true;
				break;
			default:
				result = false;
			}

			return result;
		}

		public String getId() {
			// Every constant has a case, so "" comes back only for a constant added without one.
			// Ids must stay distinct, because fromId keys its map by them and a duplicate would
			// let the later constant win.
			String id = "";

			switch (this) {
			case Roadworks:
				id = "r";
				break;
			case Crash:
				id = "c";
				break;
			case Disaster:
				id = "d";
				break;
			case Bushfire:
				id = "bf";
				break;
			case BuildingFire:
				id = "blf";
				break;
			case Misc:
				id = "m";
				break;
			case Weather:
				id = "w";
				break;
			case WeatherForecast:
				id = "wfc";
				break;
			case HazardousMaterial:
				id = "hm";
				break;
			case Train:
				id = "t";
				break;
			case Debris:
				id = "de";
				break;
			case GlobalEvent:
				id = "ge";
				break;
			case Flooding:
				id = "f";
				break;
			case SignalsFault:
				id = "sf";
				break;
			case Breakdown:
				id = "bd";
				break;
			case Event:
				id = "e";
				break;
			case PublicTransport:
				id = "pt";
				break;
			case Bus:
				id = "ptb";
				break;
			case Rail:
				id = "ptr";
				break;
			}

			return id;
		}

		public int getNotificationIcon() {
			// Types without a case, such as Crash, Misc or Debris, keep the generic incident icon.
			int icon = R.drawable.notif_incident;

			switch (this) {
			case Bus:
				icon = R.drawable.notif_bus;
				break;
			case Train:
			case Rail:
			case PublicTransport:
				icon = R.drawable.notif_train;
				break;
			case Disaster:
			case Bushfire:
			case BuildingFire:
				icon = R.drawable.notif_disaster;
				break;
			case Roadworks:
				icon = R.drawable.notif_roadworks;
				break;
			case Weather:
			case WeatherForecast:
				icon = R.drawable.notif_weather;
				break;
			case Event:
			case GlobalEvent:
				icon = R.drawable.notif_event;
				break;
			case Flooding:
				icon = R.drawable.notif_flood;
				break;
			}

			return icon;
		}

		public int getMenuIcon() {
			// Uses the same grouping as getNotificationIcon, with menu drawables.
			int icon = R.drawable.ic_incident;

			switch (this) {
			case Bus:
				icon = R.drawable.ic_bus;
				break;
			case Train:
			case Rail:
			case PublicTransport:
				icon = R.drawable.ic_train;
				break;
			case Disaster:
			case Bushfire:
			case BuildingFire:
				icon = R.drawable.ic_disaster;
				break;
			case Roadworks:
				icon = R.drawable.ic_roadworks;
				break;
			case Weather:
			case WeatherForecast:
				icon = R.drawable.ic_weather;
				break;
			case Event:
			case GlobalEvent:
				icon = R.drawable.ic_event;
				break;
			case Flooding:
				icon = R.drawable.ic_flood;
				break;
			}

			return icon;
		}

		public int getMapPin() {
			// Unlisted types, including Flooding and the public transport ones, keep the generic
			// pin; public transport types get no marker anyway.
			int icon = R.drawable.pin_incident;

			switch (this) {
			case Disaster:
			case Bushfire:
			case BuildingFire:
				icon = R.drawable.pin_disaster;
				break;
			case Roadworks:
				icon = R.drawable.pin_roadworks;
				break;
			case Weather:
			case WeatherForecast:
				icon = R.drawable.pin_weather;
				break;
			case HazardousMaterial:
				icon = R.drawable.pin_hazmat;
				break;
			case Event:
			case GlobalEvent:
				icon = R.drawable.pin_event;
				break;
			}

			return icon;
		}

		public int getRouteIcon() {
			return this == Roadworks ? R.drawable.route_roadworks : R.drawable.route_incident;
		}
	}

	public static final class Predicates {
		private static final float NEAR_LATLNG = 0.01f; // = 1.1km

		private Predicates() {
		}

		public static IPredicate isCurrent() {
			return isCurrent(new Date());
		}

		public static IPredicate isCurrent(Date date) {
			// Query values are seconds since the epoch, so the milliseconds are divided by 1000.
			double now = date.getTime() / 1000.0;

			// Requires a start at or before now and either no end or an end after now; unlike the
			// instance method, a start exactly equal to now passes.
			return new And(new Comparison.LessThanOrEqualTo(START_TIME, now), new Or(
					new Comparison.EqualTo(END_TIME, null), new Comparison.GreaterThan(END_TIME, now)));
		}

		public static IPredicate isCurrentOrUpcoming() {
			return isCurrentOrUpcoming(new Date());
		}

		public static IPredicate isCurrentOrUpcoming(Date date) {
			double now = date.getTime() / 1000.0;

			Calendar calendar = GregorianCalendar.getInstance();
			calendar.setTime(date);
			calendar.add(GregorianCalendar.WEEK_OF_YEAR, 1);
			// Applies the same one-week shift as the instance isCurrentOrUpcoming, but only to the
			// start bound.
			double future = calendar.getTime().getTime() / 1000.0;

			return new And(new Comparison.LessThanOrEqualTo(START_TIME, future), new Or(new Comparison.EqualTo(
					END_TIME, null), new Comparison.GreaterThan(END_TIME, now)));
		}

		public static IPredicate hasIncidentType(IncidentType type) {
			return new Comparison.EqualTo(INCIDENT_TYPE, type.getId());
		}

		public static IPredicate hasCentre() {
			// Requires longitude above 1 and latitude below -1, so a record with zero coordinates
			// does not match.
			return new And(new Comparison.GreaterThan(CENTRE_X, 1), new Comparison.LessThan(CENTRE_Y, -1));
		}

		public static IPredicate isNear(LatLng ll) {
			// Matches a square extending 0.01 degrees either side of ll on both axes, with strict
			// bounds: for longitude 115.86 that means strictly between 115.85 and 115.87.
			return new And(new Comparison.GreaterThan(CENTRE_X, ll.longitude - NEAR_LATLNG), new Comparison.LessThan(
					CENTRE_X, ll.longitude + NEAR_LATLNG),
					new Comparison.GreaterThan(CENTRE_Y, ll.latitude - NEAR_LATLNG), new Comparison.LessThan(CENTRE_Y,
							ll.latitude + NEAR_LATLNG));
		}
	}
}
