package au.com.bravarel.cellar.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

/**
 * A simple creator which provides a {@link Parcelable.Creator} object for another class
 * which contains a public constructor taking a {@link Parcel} alone.
 *
 * Classes should declare their static members as:
 * public static final SimpleCreator<Type> CREATOR = new SimpleCreator<Type>(Type.class)
 */
public class SimpleCreator<T> implements Parcelable.Creator<T> {

	private final Constructor<T> constructor;
	private final Class<T> cls;

	/**
	 * Finds the (Parcel) constructor once. Without one, building CREATOR throws, which happens
	 * while the owning class initialises.
	 */
	public SimpleCreator(final Class<T> cls) {
		this.cls = cls;
		try {
			constructor = cls.getConstructor(new Class<?>[] { Parcel.class });
		} catch (NoSuchMethodException e) {
			throw new IllegalArgumentException(cls.getSimpleName()
					+ " does not have a public constructor taking a Parcel as its only argument");
		}
	}

	@Override
	public T createFromParcel(final Parcel parcel) {
		T out = null;
		try {
			// Any failure, including one thrown by the Parcel constructor, is thrown on rather
			// than returning null.
			out = constructor.newInstance(parcel);
		} catch (Exception e) {
			throw new RuntimeException("Could not reconstruct a " + cls.getSimpleName(), e);
		}
		return out;
	}

	@Override
	public T[] newArray(final int size) {
        // Array.newInstance creates an array of the real runtime class, so the cast holds.
        return (T[]) Array.newInstance(cls, size);
	}
}
