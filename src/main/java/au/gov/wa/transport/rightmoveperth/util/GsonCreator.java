package au.gov.wa.transport.rightmoveperth.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.lang.reflect.Array;

/**
 * A {@link Parcelable.Creator} for classes that are written to a parcel as one JSON string by
 * {@link #writeToParcel(Object, Parcel, int)}.
 */
public class GsonCreator<T> implements Parcelable.Creator<T> {
	public static final Gson GSON = new Gson();

	private final Class<T> cls;

	public GsonCreator(Class<T> cls) {
		this.cls = cls;
	}

	public static void writeToParcel(Object object, Parcel dest, int flags) {
		dest.writeString(GSON.toJson(object));
	}

	@Override
	public T createFromParcel(Parcel source) {
		return GSON.fromJson(source.readString(), cls);
	}

	@SuppressWarnings("unchecked")
	@Override
	public T[] newArray(int size) {
		return (T[]) Array.newInstance(cls, size);
	}
}
