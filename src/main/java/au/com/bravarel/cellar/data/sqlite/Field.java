package au.com.bravarel.cellar.data.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

import au.com.bravarel.cellar.Cellar;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONValue;

/**
 * Defines a document field
 *
 */
public class Field {

	public static enum Type {
		UNDEFINED,
		INTEGER,
		STRING,
		FLOAT,
		BOOL,
		JSON,
		DATETIME,
		// Database implementation must store lists elsewhere. These values
		// define fields that produce lists on output
		LIST,
		DICT;

		/**
		 * Maps a Python type name to a Type. Any name not listed falls back to JSON, and so does
		 * an empty name, because charAt(0) throws and the exception is caught.
		 */
		public static Type fromPythonName(String name) {
			Type out = JSON;
			try {
				switch(name.charAt(0)) {
				case 'i':
					if(name.equals("int")) out = INTEGER;
					break;
				case 'u':
					if(name.equals("unicode")) out = STRING;
				case 'f':
					if(name.equals("float")) out = FLOAT;
					break;
				case 'l':
					if(name.equals("list")) out = LIST;
					break;
				case 'd':
					if(name.equals("dict")) out = DICT;
					else if(name.equals("datetime")) out = DATETIME;
					break;
				case 'b':
					if(name.equals("bool")) out = BOOL;
					break;
				case 's':
					if(name.equals("str")) out = STRING;
					break;
				}
			} catch(IndexOutOfBoundsException e) {
				// defaults are applied
			}
			return out;
		}
	}

	/** Field name as exposed via Cellar, minus any quotes required by the
	 * database used */
	public final String name;
	/** Field name, with any quoting required for the database used */
	private final String qname;
	/** Field type, used to convert data to and from output format */
	public final Type type;
	/** Whether the field appears in the short profile of documents */
	public final boolean shortProfile;
	/** Whether the column is a primary key */
	public final boolean isKey;

	public Field(String name, Type type, boolean shortProfile) {
		this(name, type, shortProfile, false);
	}

	public Field(String name, Type type, boolean shortProfile, boolean isKey) {
		this.name = name;
		// Quoted form used as the ContentValues key so each name is taken as a column identifier.
		this.qname = '"' + name + '"';
		this.type = type;
		this.shortProfile = shortProfile;
		this.isKey = isKey;
	}

	@Override
	public String toString() {
		return String.format("%s (%s)", this.name, this.type.toString());
	}

	/**
	 * isKey is left out, so two fields differing only in isKey are equal. hashCode uses the same
	 * three members, which keeps it consistent with equals.
	 */
	@Override
	public boolean equals(Object other) {
		boolean equal = false;
		if(other instanceof Field) {
			final Field otherField = (Field)other;
			equal = this.name.equals(otherField.name);
			equal = equal && this.type == otherField.type;
			equal = equal && this.shortProfile == otherField.shortProfile;
		}
		return equal;
	}

	@Override
	public int hashCode() {
		// Name hash times 100, plus type hash times 2, plus 1 when in the short profile.
		int out = this.name.hashCode() * 100;
		out += (this.type.hashCode() * 2);
		out += (this.shortProfile ? 1 : 0);
		return out;
	}

	/**
	 * Reads column index into the map under the unquoted name. SQL NULL leaves the key absent,
	 * while unparseable JSON stores the key with a null value.
	 */
	public void addToMap(Cursor src, int index, Map<? super String, Object> target) {
		if(!src.isNull(index)) {
			switch(this.type) {
			case INTEGER:
				target.put(this.name, Integer.valueOf(src.getInt(index)));
				break;
			case BOOL:
				target.put(this.name, src.getInt(index) != 0);
				break;
			case FLOAT:
				target.put(this.name, Float.valueOf(src.getFloat(index)));
				break;
			case DATETIME:
				target.put(this.name, Double.valueOf(src.getDouble(index)));
				break;
			case JSON:
			case LIST:
			case DICT:
				try {
					target.put(this.name, Cellar.parse(src.getString(index)));
				} catch(Exception e) {
					target.put(this.name, null);
				}
				break;
			case STRING:
			default:
				target.put(this.name, src.getString(index));
			}
		}
	}

	/**
	 * SQLite column type for CREATE and ALTER statements; a STRING key field gives "TEXT PRIMARY
	 * KEY".
	 */
	public String getAffinity() {
		String out;
		switch(this.type) {
		case BOOL:
		case DATETIME:
		case FLOAT:
			out = "NUMERIC";
			break;
		case JSON:
		case DICT:
		case LIST:
		case STRING:
			out = "TEXT";
			break;
		case INTEGER:
			out = "INTEGER";
			break;
		case UNDEFINED:
		default:
			out = "NONE";
			break;
		}
		if(this.isKey) {
			out = out + " PRIMARY KEY";
		}

		return out;
	}

	/**
	 * A missing key writes nothing and a null value writes SQL NULL. Number conversions truncate,
	 * so 2.7 for an INTEGER field is stored as 2.
	 */
	public void addToContentValues(Map<?, Object> src, ContentValues target) {
		if(src.containsKey(this.name)) {
			try {
				final Object value = src.get(this.name);
				if(value == null) {
					target.putNull(this.qname);
				} else {
					switch(this.type) {
					case INTEGER:
						target.put(this.qname, Integer.valueOf(((Number)value).intValue()));
						break;
					case FLOAT:
						target.put(this.qname, Float.valueOf(((Number)value).floatValue()));
						break;
					case DATETIME:
						target.put(this.qname, Double.valueOf(((Number)value).doubleValue()));
						break;
					case BOOL:
						target.put(this.qname, (Boolean)value);
						break;
					default:
						// Lists and maps as JSON, which addToMap parses back (a plain list's
						// toString() is not JSON).
						target.put(this.qname, value instanceof List || value instanceof Map ? JSONValue.toJSONString(value) : value.toString());
						break;
					}
				}
			} catch(ClassCastException e) {
				// Value has the wrong type for this field; it is skipped
			}
		}

	}
}
