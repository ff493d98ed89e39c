/*
 * Describes one document table as an ordered list of Field columns and turns that description into
 * SQLite tables, ContentValues for writing and maps for reading. Every namespace starts with docid
 * as a text primary key plus name, type and expiry, and further fields are appended after them.
 * Column order matters: createMap and createShortMap read cursor columns by position, so queries
 * must select getFieldNames or getShortFields in that order. Fields of LIST type get two side
 * tables, which ListTransaction keeps in step with documents inside one database transaction.
 */
package au.com.bravarel.cellar.data.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.CL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Namespace extends ArrayList<Field>
{
	public static final String DEFAULT = "document";
	private static final long serialVersionUID = 1L;

	/**
	 * Cached quoted name arrays and list field names, built together by buildLists; a null
	 * fieldNames marks all three as stale.
	 */
	private String[] fieldNames = null;
	private String[] shortFields = null;
	private String[] lists = null;
	/**
	 * Document type names registered with addType; they count towards equality and the hash.
	 */
	private Set<String> types;
	public final String name;

	public Namespace(String name) {
		super();
		this.types = new HashSet<String>();
		this.name = name;
		// Add default fields
		this.add(new Field("docid", Field.Type.STRING, true, true));
		this.add(new Field("name", Field.Type.STRING, true));
		this.add(new Field("type", Field.Type.STRING, true));
		this.add(new Field("expiry", Field.Type.DATETIME, false));
	}

	public void addType(String type) {
		this.types.add(type);
	}

	public Collection<String> getTypes() {
		return this.types;
	}

	@Override
	public void add(int location, Field object) {
		// Duplicates are judged by Field.equals, which compares name, type and short-profile flag;
		// clearing fieldNames makes the next getter rebuild the cached arrays.
		if(!this.contains(object)) {
			fieldNames = null;
			super.add(location, object);
		}
	}

	@Override
	public boolean add(Field object) {
		boolean changed = false;
		if(!this.contains(object)) {
			fieldNames = null;
			changed = super.add(object);
		}
		return changed;
	}

	public String[] getFieldNames() {
		this.buildLists();
		return this.fieldNames;
	}

	public String[] getShortFields() {
		this.buildLists();
		return this.shortFields;
	}

	/**
	 * Rebuilds the three arrays in one pass over the fields. Names are wrapped in double quotes
	 * for use as SQL column names, while list names stay bare because they prefix side-table
	 * names.
	 */
	private void buildLists() {
		if(this.fieldNames == null) {
			final int size = this.size();
			final List<String> names = new ArrayList<String>(size);
			final List<String> shortProfile = new ArrayList<String>(size);
			final List<String> list = new ArrayList<String>(size);
			String qname;
			for(final Field f : this) {
				qname = String.format("\"%s\"", f.name);
				names.add(qname);
				if(f.shortProfile) {
					shortProfile.add(qname);
				}
				if(f.type == Field.Type.LIST) {
					list.add(f.name);
				}
			}
			this.fieldNames = new String[size];
			this.shortFields = new String[shortProfile.size()];
			this.lists = new String[list.size()];
			names.toArray(this.fieldNames);
			shortProfile.toArray(this.shortFields);
			list.toArray(this.lists);
		}
	}

	public ContentValues createContentValues(Map<? super String, Object> src) {
		return this.createContentValues(src, new ContentValues());
	}

	/**
	 * Clears target first, so a reused ContentValues holds only this call's values; each field
	 * writes itself only if src has its name.
	 */
	public ContentValues createContentValues(Map<? super String, Object> src, ContentValues target) {
		target.clear();
		for(final Field f : this) {
			f.addToContentValues(src, target);
		}
		return target;
	}

	public Map<Object, Object> createMap(Cursor c) {
		return this.createMap(c, new HashMap<Object, Object>());
	}

	/**
	 * Cursor column i is decoded by field i, so the cursor must have been queried with
	 * getFieldNames; fields whose column is null are left out of the map.
	 */
	public Map<Object, Object> createMap(Cursor c, Map<Object, Object> target) {
		target.clear();

		this.buildLists();
		for(int i = 0; i < this.fieldNames.length; ++i) {
			this.get(i).addToMap(c, i, target);
		}
		return target;
	}

	public Map<? super String, Object> createShortMap(Cursor c) {
		return this.createShortMap(c, new HashMap<String, Object>());
	}

	/**
	 * count tracks the cursor position apart from the field index: with the default fields the
	 * short profile is docid, name and type at columns 0 to 2, and expiry is skipped.
	 */
	public Map<? super String, Object> createShortMap(Cursor c, Map<? super String, Object> target) {
		target.clear();

		this.buildLists();
		int count = 0;
		for(final Field f : this) {
			if(f.shortProfile) {
				f.addToMap(c, count, target);
				count++;
			}
		}
		return target;
	}

	public void createTables(SQLiteDatabase db) {
		this.buildLists();
		// With only the default fields this yields CREATE TABLE IF NOT EXISTS document("docid"
		// TEXT PRIMARY KEY,"name" TEXT,"type" TEXT,"expiry" NUMERIC) once the trailing comma is
		// removed.
		StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(this.name).append("(");
		for(final Field f : this) {
			sb.append('"').append(f.name).append("\" ").append(f.getAffinity()).append(',');
		}
		sb.deleteCharAt(sb.lastIndexOf(","));
		sb.append(")");
		db.execSQL(sb.toString());

		// A list field such as tags gets tags_list, holding each distinct value once, and
		// tags_link, pairing document ids with list_id values.
		for(final String list : this.lists) {
			sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(list).append("_list").append(
				"(list_id INTEGER PRIMARY KEY, item_value TEXT, UNIQUE(item_value))");
			db.execSQL(sb.toString());
			sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(list).append("_link").append(
				"(id TEXT, list_id INTEGER)");
			db.execSQL(sb.toString());
		}
	}

	public void addTables(SQLiteDatabase db) {
		this.createTables(db);
		Cursor c = null;
		try {
			db.beginTransaction();
			c = db.rawQuery(String.format("PRAGMA TABLE_INFO(%s)", this.name), null);
			final int nameIndex = c.getColumnIndex("name");
			final Set<String> existing = new HashSet<String>();
			while(c.moveToNext()) {
				existing.add(c.getString(nameIndex));
			}
			c.close();
			c = null;
			for(final Field f : this) {
				if(!existing.contains(f.name)) {
					db.execSQL(String.format("ALTER TABLE %s ADD COLUMN \"%s\" %s", this.name, f.name, f.getAffinity()));
				}
			}
			db.setTransactionSuccessful();
		} catch(Exception e) {
			// Something went wrong with the database; the columns added so far are rolled back
			CL.e("Error adding columns to " + this.name, e);
		} finally {
			try {
				if(c != null) {
					c.close();
				}
			} catch(Exception e) {
				// Ignore cursor closure failures
			} finally {
				// Runs even when closing the cursor fails, so the transaction begun above is
				// always ended.
				db.endTransaction();
			}
		}
	}

	public ListTransaction beginListTransaction(SQLiteDatabase db) {
		this.buildLists();
		return new ListTransaction(db);
	}

	/**
	 * Opens a database transaction on construction; commit must be called once to end it. Its
	 * methods are synchronized on the transaction and return it for chaining.
	 */
	public class ListTransaction {
		private final SQLiteDatabase db;
		private boolean success;
		private ContentValues cv;
		/**
		 * Caches list_id by list name plus value, so repeated values skip the lookup query within
		 * this transaction.
		 */
		private HashMap<String, Long> ids;
		private String[] docid;
		private Cursor c;
		private String[] columns = {
			"list_id"
		};

		public ListTransaction(SQLiteDatabase db) {
			this.success = true;
			this.cv = new ContentValues();
			this.ids = new HashMap<String, Long>();
			this.docid = new String[1];
			this.c = null;
			this.db = db;
			this.db.beginTransaction();
		}

		synchronized public ListTransaction add(Bottle b) {
			Long id;
			String cacheKey;
			try {
				this.docid[0] = b.getId();
				for(final String list : lists) {
					// Existing links for the document are removed first, so adding a bottle
					// replaces its list entries rather than appending to them.
					this.db.delete(list + "_link", "id = ?", this.docid);

					try {
						for(final String value : b.getStringList(list)) {
							cacheKey = list + value;
							id = this.ids.get(cacheKey);
							if(id == null) {
								// Check the list
								this.cv.clear();
								this.c = this.db.query(list + "_list", this.columns, "item_value = ?", new String[] {
									value
								}, null, null, null);
								if(this.c.moveToFirst()) {
									id = Long.valueOf(this.c.getLong(0));
								} else {
									this.cv.put("item_value", value);
									// replace returns the new row id, which becomes the list_id
									// stored in the link row.
									id = Long.valueOf(this.db.replace(list + "_list", null, this.cv));
								}
								this.c.close();
								this.c = null;
								this.ids.put(cacheKey, id);
							}
							this.cv.clear();
							this.cv.put("list_id", id);
							this.cv.put("id", this.docid[0]);
							this.db.insert(list + "_link", null, this.cv);
						}
					} catch(NullPointerException e) {
						// No entry for the list
					}
				}
			} catch(Exception e) {
				CL.e("Error adding document", e);
				// One failure marks the whole transaction, so commit rolls back every change made
				// through it.
				this.success = false;
			}
			return this;
		}

		synchronized public ListTransaction remove(String docid) {
			try {
				this.docid[0] = docid;
				for(final String list : lists) {
					this.db.delete(list + "_link", "id = ?", this.docid);
				}
			} catch(Exception e) {
				CL.e("Error adding document", e);
				this.success = false;
			}
			return this;
		}

		/**
		 * Empties both side tables of every list field; errors here are not caught and so do not
		 * set success.
		 */
		synchronized public ListTransaction clear() {
			for(final String list : lists) {
				this.db.delete(list + "_link", null, null);
				this.db.delete(list + "_list", null, null);
			}
			return this;
		}

		synchronized public void commit() {
			if(this.c != null) {
				this.c.close();
				this.c = null;
			}
			// Without setTransactionSuccessful, endTransaction rolls back all work done since the
			// constructor.
			if(this.success) {
				this.db.setTransactionSuccessful();
			}
			this.db.endTransaction();
		}

	}

	public boolean isMutable() {
		return true;
	}

	@Override
	public boolean equals(Object other) {
		boolean equal = this == other;
		if(!equal) {
			if(other == null || this.getClass() != other.getClass()) {
				equal = false;
			} else {
				final Namespace fields = (Namespace)other;
				// ArrayList equality compares fields in order, so two namespaces with the same
				// fields added in a different order are not equal.
				equal = super.equals(other);
				equal = equal && this.name.equals(fields.name);
				equal = equal && this.types.equals(fields.types);
			}
		}
		return equal;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + this.types.hashCode();
		result = 31 * result + this.name.hashCode();
		return result;
	}

}
