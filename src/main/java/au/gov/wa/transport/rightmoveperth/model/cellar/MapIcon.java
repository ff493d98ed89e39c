/*
 * Image record type for map icons, supplying the Parcelable CREATOR and constructors for building
 * from a data map or a parcel.
 */
package au.gov.wa.transport.rightmoveperth.model.cellar;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.types.Image;
import au.com.bravarel.cellar.util.SimpleCreator;

import java.util.Map;

public class MapIcon extends Image {

	public static final Parcelable.Creator<MapIcon> CREATOR = new SimpleCreator<MapIcon>(MapIcon.class);

	public MapIcon(Map<Object, Object> data) {
		super(data);
	}

	public MapIcon(Parcel in) {
		super(in);
	}
}
