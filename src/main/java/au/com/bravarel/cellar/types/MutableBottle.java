/*
 * An editable document that copies its content into its own HashMap and fills in a type and a
 * locally generated id. It stamps localmtime in seconds on put, putAll and delete. The type cannot
 * be changed through put or putAll, and each mutator ends by calling the clearCache hook.
 */
package au.com.bravarel.cellar.types;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.Cellar;
import au.com.bravarel.cellar.util.SimpleCreator;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class MutableBottle extends Bottle {
	private static final String LOCAL_PREFIX = ".local.";
	
	public static final Parcelable.Creator<MutableBottle> CREATOR = new SimpleCreator<MutableBottle>(MutableBottle.class);
	
	private static final String DEFAULT_TYPE = "Document";
	private static final String DOCUMENT_ID_FORMAT = "%s|" + LOCAL_PREFIX + "%s";

	/**
	 * Copies the given map shallowly, so edits don't reach the source map. A missing type defaults
	 * to "Document", and a missing id is generated.
	 */
	public MutableBottle(Map<Object,Object> content) {
		super(new HashMap<Object, Object>(content));
                if (getType() == null) this.content.put(FIELD_TYPE, DEFAULT_TYPE);
                if (getId() == null) generateId();
	}
	
	public MutableBottle(String type) {
		super(new HashMap<Object, Object>());
		
		if (type == null) type = DEFAULT_TYPE;
		this.content.put(FIELD_TYPE, type);

		generateId();
                updateModified();
	}

	public MutableBottle(Class<?> type) {
		this(type.getSimpleName());
	}

	/**
	 * Uses the freshly parsed map directly and does not fill in a type or id.
	 */
	public MutableBottle(Parcel in) {
		super(in);
	}

	private void updateModified() {
		this.content.put(FIELD_LOCAL_MODIFIED, System.currentTimeMillis() / 1000);
	}

	/**
	 * Builds "type|.local." followed by 32 lowercase hex characters from a random UUID with its
	 * dashes removed; isNew looks for that marker.
	 */
	private void generateId() {
		String id = UUID.randomUUID().toString().replace("-", "").toLowerCase();
		this.content.put(FIELD_DOCUMENT_ID, String.format(Locale.ENGLISH, DOCUMENT_ID_FORMAT, getType(), id));
	}

	/**
	 * Checks for the ".local." marker after the first '|'. An id must be present.
	 */
	public boolean isNew() {
		String docid = getId();
		int divider = docid.indexOf('|');
		return docid.substring(divider + 1).startsWith(LOCAL_PREFIX);
	}
	
	@Override
	public Object put(Object key, Object value) {
		if (FIELD_TYPE.equals(key)) throw new IllegalArgumentException("Cannot change type of document");
		updateModified();
		Object old = this.content.put(key, value);
		clearCache();
		return old;
	}

	@Override
	public void putAll(Map<? extends Object, ? extends Object> map) {
		Object type = map.get(FIELD_TYPE);
		if (type != null && !type.equals(getType())) throw new IllegalArgumentException("Cannot change type of document");
		
		updateModified();
		this.content.putAll(map);
		clearCache();
	}

	@Override
	public Object remove(Object key) {
		Object old = this.content.remove(key);
		clearCache();
		return old;
	}

	@Override
	public void clear() {
		String type = getType();
		this.content.clear();
		this.content.put(FIELD_TYPE, type);
		clearCache();
	}

	/**
	 * Unless the compatibility flag keeps the content, strips the document down to its type and id
	 * before setting the deleted flag, which shouldDelete then reports.
	 */
	public void delete() {
		if (!Cellar.COMPAT_KEEP_ON_DELETE) {
			String id = getId();
			String type = getType();
			this.content.clear();
			this.content.put(Bottle.FIELD_TYPE, type);
			this.content.put(Bottle.FIELD_DOCUMENT_ID, id);
		}
		this.content.put(Bottle.FIELD_SHOULD_DELETE, true);
		updateModified();
		clearCache();
	}

	/**
	 * Writes directly, bypassing put, so localmtime is not updated.
	 */
	public void setName(String name) {
		content.put(FIELD_NAME, name);
		clearCache();
	}

	/**
	 * Hook called after the document's content has been modified.
	 */
	public void clearCache() {
	}

	/**
	 * A null date stores a null value, which getDate reads back as null.
	 */
	public void setDate(String key, Date value) {
		// Stored as double seconds, to match getDate, so present-day dates keep their milliseconds.
		put(key, value == null ? null : new Double(value.getTime() / 1000.0));
	}

	public void putBoolean(String key, boolean value) {
		put(key, new Boolean(value));
	}

	public void putFloat(String key, float value) {
		put(key, new Float(value));
	}
	
	public void putInt(String key, int value) {
		put(key, new Integer(value));
	}
}
