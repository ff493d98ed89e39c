/*
 * A read-only document contract: a map that serialises to JSON, can be parcelled, offers a mutable
 * copy and exposes common document fields.
 */
package au.com.bravarel.cellar.types;

import android.os.Parcelable;

import java.util.Date;
import java.util.Map;

import org.json.simple.JSONAware;

public interface ReadableBottle extends Map<Object, Object>, JSONAware, Parcelable {
	MutableBottle mutableCopy();

	boolean isValid();
	boolean shouldDelete();
	String getName();
	String getId();
	String getLocalId();
	String getType();
	Date getExpiry();
}
