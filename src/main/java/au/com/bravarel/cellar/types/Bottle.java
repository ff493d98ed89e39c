/*
 * Wraps a JSON-derived map as a read-only document, with typed getters that read a single key or
 * descend nested maps and lists through followPath. Content comes from a map, from JSON text or a
 * Reader, or from a Parcel carrying the JSON string that writeToParcel writes, so parcelling
 * round-trips through toJSONString. JSON that fails to parse, or that is not an object, leaves the
 * shared INVALID_MAP in place, and isValid detects it by identity. Every Map mutator throws here;
 * MutableBottle copies the content into its own HashMap so it can be edited.
 */
package au.com.bravarel.cellar.types;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.Cellar;
import au.com.bravarel.cellar.util.SimpleCreator;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONValue;

public class Bottle implements ReadableBottle {
	/**
	 * Keys used in document maps. FIELD_DOCUMENT_ID holds ids of the form "type|rest", which
	 * getType(String) splits.
	 */
	public static final String FIELD_SHOULD_DELETE = "deleted";
	public static final String FIELD_MODIFIED = "mtime";
	public static final String FIELD_LOCAL_MODIFIED = "localmtime";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_PARENT = "parent";
	public static final String FIELD_EXPIRY = "expiry";
	public static final String FIELD_CHILDREN = "children";
	public static final String FIELD_DOCUMENT_ID = "docid";
	public static final String FIELD_LOCAL_ID = "_local_id";
	public static final String FIELD_DOCUMENTLINK = "DocumentLink";
	
	public static final Parcelable.Creator<Bottle> CREATOR = new SimpleCreator<Bottle>(Bottle.class);
	
	/**
	 * Sentinel content for input that could not be parsed. isValid compares by reference, so an
	 * equal map built elsewhere still counts as valid.
	 */
	private static final Map<Object,Object> INVALID_MAP = new HashMap<Object, Object>();
	
	protected static final String INVALID = "INVALID";
	
	static {
		INVALID_MAP.put(FIELD_DOCUMENT_ID, Bottle.INVALID);
		INVALID_MAP.put(FIELD_TYPE, Bottle.INVALID);
		INVALID_MAP.put(FIELD_NAME, Bottle.INVALID);
	}
	
	protected static final String DEFAULT_NAME = " - NO LABEL - ";
	
	protected final Map<Object, Object> content;

	/**
	 * Passing another Bottle unwraps it, so both share one underlying map instead of nesting
	 * wrappers; no copy is made.
	 */
	public Bottle(Map<Object, Object> contents) {
		this.content = (contents instanceof Bottle) ? ((Bottle) contents).content : contents;
	}

	/**
	 * Reads the single string written by writeToParcel and parses it as JSON.
	 */
	public Bottle(Parcel in) {
		this(in.readString());
	}
	
	@SuppressWarnings("unchecked")
	public Bottle(String contentJson) {
		this(new StringReader(contentJson));
	}
	
	@SuppressWarnings("unchecked")
	public Bottle(Reader contentJson) {
		Object parsed = null;
                try {
                    parsed = Cellar.parse(contentJson);
                } catch (Exception e) {
                    // Tolerate exceptions by returning INVALID_MAP
                }
                this.content = (parsed instanceof Map) ?  (Map<Object, Object>) parsed : INVALID_MAP;
	}

	@Override
	public MutableBottle mutableCopy() {
		return new MutableBottle(this.content);
	}
	
	@Override
		public Object get(Object key) {
		return this.content.get(key);
	}
	
	@SuppressWarnings("unchecked")
	protected Object get(Object... path) {
		return followPath(this.content, path);
	}

	/**
	 * Path through a map and one or more sub-maps or lists to find a key
	 * @param root The set of nested maps
	 * @param path The sequence of keys to descend
	 * @return Contained value, or null if it can't resolve the key at any step
	 */
	@SuppressWarnings("unchecked")
	public static Object followPath(Object root, Object... path) {
		// Map nodes are indexed by key and List nodes by an Integer key. A missing key leaves
		// null, which stays null for the remaining keys. A non-Integer list key ends in null
		// through the caught ClassCastException. For example, for {"a":[{"b":7}]} the path ("a",
		// 0, "b") yields 7.
		Object node = root;
		
		try {
			for (Object key : path) {
				if (node instanceof Map) {
					node = ((Map<Object, Object>) node).get(key);
				}
				else if (node instanceof List) {
					node = ((List<Object>) node).get((Integer) key);
				}
			}
		} catch (NullPointerException e) {
			node = null;
		} catch (ClassCastException e) {
			node = null;
		}
		
		return node;
	}

	public String getString(Object key) {
		Object value = get(key);
		return (value == null) ? null : value.toString();
	}
	
	public String getString(Object... path) {
		Object value = get(path);
		return (value == null) ? null : value.toString();
	}
	
	/**
	 * The stored value must be a Number or null; any other value raises ClassCastException from
	 * the cast.
	 */
	public Number getNumber(Object key) {
		return (Number) get(key);
	}
	
	public Number getNumber(Object... path) {
		return (Number) get(path);
	}
	
	/**
	 * A missing value reads as -1, so a stored -1 cannot be told apart from an absent key. The
	 * long variants follow the same rule.
	 */
	public int getInt(Object key) {
		Number number = getNumber(key);
		return (number == null) ? -1 : number.intValue();
	}
	
	public int getInt(Object... path) {
		Number number = getNumber(path);
		return (number == null) ? -1 : number.intValue();
	}
	
	public long getLong(Object key) {
		Number number = getNumber(key);
		return (number == null) ? -1 : number.longValue();
	}
	
	public long getLong(Object... path) {
		Number number = getNumber(path);
		return (number == null) ? -1 : number.longValue();
	}
	
	public float getFloat(Object key) {
		Number number = getNumber(key);
		// NaN marks a missing value.
		return (number == null) ? Float.NaN : number.floatValue();
	}
	
	public float getFloat(Object... path) {
		Number number = getNumber(path);
		return (number == null) ? Float.NaN : number.floatValue();
	}
	
	/**
	 * NaN stands for a missing value, and getDate relies on it to return null.
	 */
	public double getDouble(Object key) {
		Number number = getNumber(key);
		return (number == null) ? Double.NaN : number.doubleValue();
	}
	
	public double getDouble(Object... path) {
		Number number = getNumber(path);
		return (number == null) ? Double.NaN : number.doubleValue();
	}
	
	/**
	 * Boolean values are used as they are, and anything else is parsed from its text. So "TRUE"
	 * reads true, "yes" or 1 read false, and a missing value reads false.
	 */
	public boolean getBoolean(Object key) {
		Object value = get(key);
		return (value == null) ? false : ((value instanceof Boolean) ? ((Boolean) value).booleanValue() : Boolean.parseBoolean(value.toString()));
	}
	
	public boolean getBoolean(Object... path) {
		Object value = get(path);
		return (value == null) ? false : ((value instanceof Boolean) ? ((Boolean) value).booleanValue() : Boolean.parseBoolean(value.toString()));
	}
	
	/**
	 * Converts each element with toString into a new list. A missing key gives null, not an empty
	 * list.
	 */
	public List<String> getStringList(Object key) {
		List<?> tmpList = (List<?>) get(key);
		List<String> outList;
		
		if (tmpList == null) {
			outList = null;
		} else {
			outList = new ArrayList<String>(tmpList.size());
			for (Object item : tmpList) {
				outList.add(item.toString());
			}
		}
		
		return outList;
	}
	
	public List<String> getStringList(Object... path) {
		List<?> tmpList = (List<?>) get(path);
		List<String> outList;
		
		if (tmpList == null) {
			outList = null;
		} else {
			outList = new ArrayList<String>(tmpList.size());
			for (Object item : tmpList) {
				outList.add(item.toString());
			}
		}
		
		return outList;
	}
	
	@SuppressWarnings("unchecked")
	public List<?> getList(Object key) {
		return (List<?>) get(key);
	}
	
	@SuppressWarnings("unchecked")
	public List<?> getList(Object... path) {
		return (List<?>) get(path);
	}
	
	@SuppressWarnings("unchecked")
	public <T> List<T> getList(Class<T> type, Object... path) {
		List<T> result = null;
		Object list = (path.length == 1) ? get(path[0]) : get(path);
		
		if (list instanceof List) {
			result = (List<T>) list;
			// Check the first item in the list matches the requested type. Bail with a null response if not.
			if (result.size() > 0 && !type.isAssignableFrom(result.get(0).getClass())) {
				result = null;
			}
		}
		
		return result;
	}
	
	public Date getDate(Object key) {
		double time = getDouble(key);
		// Values are seconds since the epoch, possibly fractional, so 1.5 becomes 1500 ms. Read as
		// a double, which keeps present-day timestamps to the millisecond.
		return (Double.isNaN(time)) ? null : new Date((long) (1000.0 * time));
	}
	
	public Date getDate(Object... path) {
		double time = getDouble(path);
		return (Double.isNaN(time)) ? null : new Date((long) (1000.0 * time));
	}
	
	@Override
	public String toJSONString() {
		return JSONValue.toJSONString(this.content);
	}

	/**
	 * Falls back to the id when there is no name; both may be null.
	 */
	@Override
	public String toString() {
		String name = getName();
		return (name == null) ? getId() : name;
	}

	@Override
	public String getName() {
		return getString(FIELD_NAME);
	}

	@Override
	public String getId() {
		return getString(FIELD_DOCUMENT_ID);
	}

	@Override
	public String getLocalId() {
		return getString(FIELD_LOCAL_ID);
	}
	
	@Override
	public String getType() {
		return getString(FIELD_TYPE);
	}

	/**
	 * Reads the type from a raw map without wrapping it in a Bottle.
	 */
	public static String getType(Map<?, ?> bottle) {
		Object value = bottle.get(FIELD_TYPE);
		return (value == null) ? null : value.toString();
	}
	
	/**
	 * Takes the text before the first '|' in a document id, so "Image|abc" gives "Image"; the id
	 * must contain '|'.
	 */
	public static String getType(String id) {
		return id.substring(0, id.indexOf('|'));
	}
	
	/**
	 * 366 days in milliseconds, 31,622,400,000, which getExpiry uses as a default lifetime.
	 */
	private static final long MILLIS_IN_YEAR = 1000L * 60L * 60L * 24L * 366L;

	@Override
	public Date getExpiry() {
		Date expiryDate = getDate(FIELD_EXPIRY);
		return (expiryDate == null) ? new Date(System.currentTimeMillis() + MILLIS_IN_YEAR) : expiryDate;
	}

	public Date getLastLocalModification() {
		return getDate(FIELD_LOCAL_MODIFIED);
	}
	
	public Date getLastModification() {
		return getDate(FIELD_MODIFIED);
	}
	
	/**
	 * Always empty in this class.
	 */
	public Collection<String> getChildren() {
		return Collections.emptyList();
	}
	
	@Override
	public boolean shouldDelete() {
		return getBoolean(FIELD_SHOULD_DELETE);
	}

	@Override
	public boolean isValid() {
		return this.content != INVALID_MAP;
	}

	@Override
	public boolean containsKey(Object key) {
		return this.content.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return this.content.containsValue(value);
	}

	@Override
	public Set<Entry<Object, Object>> entrySet() {
		return this.content.entrySet();
	}

	@Override
	public boolean isEmpty() {
		return this.content.isEmpty();
	}

	@Override
	public Set<Object> keySet() {
		return this.content.keySet();
	}

	@Override
	public int size() {
		return this.content.size();
	}

	@Override
	public Collection<Object> values() {
		return this.content.values();
	}

	@Override
	public Object put(Object key, Object value) {
		throw new UnsupportedOperationException("Bottle is immutable");
	}

	@Override
	public void putAll(Map<? extends Object, ? extends Object> map) {
		throw new UnsupportedOperationException("Bottle is immutable");
	}

	@Override
	public Object remove(Object key) {
		throw new UnsupportedOperationException("Bottle is immutable");
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException("Bottle is immutable");
	}

	@Override
	public boolean equals(Object o) {
		boolean eq;
		
		// If this is a doc with an id and the other one is a Bottle, then check the id matches.
		if (o instanceof Bottle && getId() != null) {
			eq = getId().equals(((Bottle)o).getId());
		} else {
			eq = this.content.equals(o);
		}
		
		return eq;
	}

	@Override
	public int hashCode() {
		// Follows equals: a document with an id hashes by its id alone.
		return (getId() != null) ? getId().hashCode() : this.content.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(toJSONString());
	}

	/**
	 * Converts to whole seconds since the epoch, dropping milliseconds by integer division, so
	 * 1,500 ms becomes 1.
	 */
	public static Number toTime(Date date) {
		return date.getTime() / 1000L;
	}
	
	/**
	 * A lightweight snapshot of a document's id, name and type, displayed by its name.
	 */
	public static class Summary {
		public final String id;
		public final String name;
		public final String type;
		
		public Summary(String id, String name, String type) {
			this.id = id;
			this.name = name;
			this.type = type;
		}
		
		public Summary(Bottle b) {
			this(b.getId(), b.getName(), b.getType());
		}
		
		public String toString() {
			return this.name;
		}
	}
}
