/*
 * A File document that reports the pixel density of its source. If src_density is missing or not
 * positive, getSourceDensity falls back to 326, because getInt returns -1 when the value is
 * missing.
 */
package au.com.bravarel.cellar.types;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;

import java.util.Map;

public class Image extends File {
	public static final Parcelable.Creator<Image> CREATOR = new SimpleCreator<Image>(Image.class);

	private static final String SRC_DENSITY = "src_density";

	private static final int DPI_IPHONE_RETINA = 326;

	public Image(Map<Object, Object> content) {
		super(content);
	}
	
	public Image(Parcel in) {
		super(in);
	}
	
	public int getSourceDensity() {
		int density = getInt(SRC_DENSITY);
		return density > 0 ? density : DPI_IPHONE_RETINA;
	}
}
