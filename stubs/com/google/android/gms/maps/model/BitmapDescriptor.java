// Stand-in for the Google Maps Android API's BitmapDescriptor: a parcelable marker image, kept as
// the resource id, bitmap or default-marker hue it was made from.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

public final class BitmapDescriptor implements Parcelable {

	public static final Parcelable.Creator<BitmapDescriptor> CREATOR = new Parcelable.Creator<BitmapDescriptor>() {
		@Override
		public BitmapDescriptor createFromParcel(Parcel in) {
			return new BitmapDescriptor(in.readInt(), (Bitmap) in.readParcelable(Bitmap.class.getClassLoader()), in.readFloat());
		}

		@Override
		public BitmapDescriptor[] newArray(int size) {
			return new BitmapDescriptor[size];
		}
	};

	/** 0 unless made from a resource. */
	public final int resourceId;
	public final Bitmap bitmap;
	/** NaN unless a default marker. */
	public final float hue;

	BitmapDescriptor(int resourceId, Bitmap bitmap, float hue) {
		this.resourceId = resourceId;
		this.bitmap = bitmap;
		this.hue = hue;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(resourceId);
		dest.writeParcelable(bitmap, flags);
		dest.writeFloat(hue);
	}
}
