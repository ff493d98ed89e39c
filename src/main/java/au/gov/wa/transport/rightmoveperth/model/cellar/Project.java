/*
 * Incident subtype with its own label, map marker and bounds. Its marker uses a bitmap looked up
 * in MoveCellar by the map icon's docid. If that bitmap is missing, it falls back to a default pin
 * coloured by a stored or derived hue. Without a centre or a context it defers to Incident's
 * marker. Its bounds skip Incident's public transport check.
 */
package au.gov.wa.transport.rightmoveperth.model.cellar;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.model.map.Displayable;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Map;

/**
 * A big Incident.
 */
public class Project extends Incident {

	public static final Parcelable.Creator<Project> CREATOR = new SimpleCreator<Project>(Project.class);

	public static final String MAP_ICON = "map_icon";
	public static final String MENU_ICON = "listing_icon";
	public static final String URL = "url";
	public static final String TAGLINE = "tagline";
	
	private static final String FALLBACK_HUE = "hue";

	public Project(Map<Object, Object> data) {
		super(data);
	}

	public Project(Parcel in) {
		super(in);
	}

	public String getTagline() {
		return getString(TAGLINE);
	}

	public Uri getUri() {
		String url = getString(URL);
		return (url == null ? null : Uri.parse(url));
	}

	public String getMapIcon() {
		return getString(MAP_ICON, "docid");
	}

	public String getMenuIcon() {
		return getString(MENU_ICON, "docid");
	}

	@Override
	public String getTypeLabel() {
		// Returns the literal class name "Project", whatever type id is stored.
		return Project.class.getSimpleName();
	}

	@Override
	public MarkerOptions getMarkerOptions(Context ctx) {
		MarkerOptions options;
		final LatLng centre = getCentre();

		// Without a centre, Incident's version also returns null; with a centre but a null
		// context, MoveCellar cannot be reached, so the Incident pin is used.
		if (centre == null || ctx == null) {
			options = super.getMarkerOptions(ctx);
		} else {
			options = new MarkerOptions().position(centre).title(getTitle()).snippet(getDescription());

			final MoveCellar cellar = MoveCellar.getInstance(ctx);
			Bitmap bitmap = cellar.getImage(getMapIcon(), false);

			if (bitmap == null) {
				options.icon(BitmapDescriptorFactory.defaultMarker(getHue()));
			} else {
				options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
			}
		}

		return options;
	}

	public Bitmap getMenuIcon(Context ctx) {
		return MoveCellar.getInstance(ctx).getImage(getMenuIcon(), false);
	}

	private float getHue() {
		float hue = getFloat(FALLBACK_HUE);

		if (Float.isNaN(hue)) {
			// % keeps the sign, so a hash of -725 gives -5 and then 5, keeping hues within 0 to
			// 359. A NaN from getFloat is treated as no stored hue.
			hue = Math.abs(getId().hashCode() % 360); // hashCode may be negative
		}

		return hue;
	}

	@Override
	public LatLngBounds getBounds() {
		return Displayable.Util.bufferBounds(getCentre());
	}
}
