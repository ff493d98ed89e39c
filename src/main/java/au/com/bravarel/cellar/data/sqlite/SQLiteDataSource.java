/*
 * Stores Bottle documents in SQLite, one table per Namespace taken from the shared Schema. Each
 * document's type, read from its id or from the Bottle, picks the Namespace. Every read passes its
 * WHERE clause through formatNotExpired, so rows past either expiry or flagged for deletion never
 * come back. Writes call db.replace on the table, then record the same change in the namespace's
 * list transaction. All queries share the single cursor field, which each synchronized method
 * opens and then closes and nulls in its finally block.
 */
package au.com.bravarel.cellar.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import au.com.bravarel.cellar.ISummaryList;
import au.com.bravarel.cellar.data.AbstractMutableDataSource;
import au.com.bravarel.cellar.data.IMutableDataSource;
import au.com.bravarel.cellar.query.And;
import au.com.bravarel.cellar.query.IPredicate;
import au.com.bravarel.cellar.query.In;
import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.CL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class SQLiteDataSource extends AbstractMutableDataSource implements IMutableDataSource {
    /**
     * Shared with SQLHelper and changed after construction: the constructor adds columns to it and
     * getNamespace may register a default namespace in it.
     */
    private final Schema schema;
    private final SQLHelper helper;
    
	/**
	 * The one cursor reused by every query method; it is non-null only while a synchronized method
	 * is reading, and close and clear release it if one is left open.
	 */
	private Cursor c = null;
    /**
     * Column holding the local cache expiry, stored by put as epoch seconds with a fraction.
     */
    private static final String CACHE_EXPIRY = "cache_expiry";
	
	public SQLiteDataSource(Context context, String dbName, Schema schema) {
		this.schema = schema;
	    // The extra columns must be added before the helper exists, because SQLHelper.onCreate
	    // builds tables from these same Namespace objects. Only mutable namespaces get the
	    // local-modified column.
	    for (Namespace n : schema.values()) {
	        if (n.isMutable())
	            n.add(new Field(Bottle.FIELD_LOCAL_MODIFIED, Field.Type.DATETIME, false));
	        n.add(new Field(CACHE_EXPIRY, Field.Type.DATETIME, false));
	        n.add(new Field(Bottle.FIELD_SHOULD_DELETE, Field.Type.BOOL, false));
        }
		helper = new SQLHelper(context, dbName, schema);
	}

   
    public SQLiteDataSource(Context context, Schema schema) {
        // Uses a fixed database file name.
        this(context, "cellar.sqlite", schema);
    }


	@Override
	public synchronized void close() {
	    if (c != null) {
	        c.close();
	        c = null;
	    }
	    helper.close();
	}
	
	/**
	 * Never returns null: it tries the exact type first, then the DEFAULT entry, and failing both
	 * creates a "Document" namespace and stores it under DEFAULT for later calls.
	 */
	protected Namespace getNamespace(String typeName) {
	    Namespace namespace = schema.get(typeName);
	    if (namespace == null) {
	        namespace = schema.get(Namespace.DEFAULT);
	        if (namespace == null) {
	            namespace = new Namespace("Document");
	            schema.put(Namespace.DEFAULT, namespace);
	        }
	    }
	    return namespace;
	}
	
	@Override
	public synchronized Bottle get(String id) {
		Bottle outBottle = null;
		SQLiteDatabase db = helper.getReadableDatabase();

		Namespace namespace = getNamespace(Bottle.getType(id));
		try {
	        // Only an unexpired row not flagged for deletion can match; if several match, the
	        // first one is used.
	        c = db.query(namespace.name, namespace.getFieldNames(), formatNotExpired("docid = ?"), new String[] { id }, null, null, null);
	        if (c.moveToNext())
	            outBottle = new Bottle(namespace.createMap(c));
		} finally {
		    if (c != null) {
		        c.close();
		        c = null;
		    }
		}
		return outBottle;
	}
	
	@Override
	public synchronized boolean containsId(String id) {
		boolean contains = false;
	    try {
            SQLiteDatabase db = helper.getReadableDatabase();
            Namespace namespace = getNamespace(Bottle.getType(id));
            c = db.query(namespace.name, new String[] { "docid" }, formatNotExpired("docid = ?"), new String[] { id }, null, null, null);
            if (c.moveToNext())
                contains = true;           
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
	    return contains;
	}

	@Override
	public synchronized List<Bottle> getAll(
			Collection<String> ids) {
		List<Bottle> outList = new ArrayList<Bottle>(ids.size());
		SQLiteDatabase db = helper.getReadableDatabase();
		// The filter is built once, so every id in the batch is compared against the same current
		// time.
		String queryStr = formatNotExpired("docid = ?");
		for (String id : ids) {
            Namespace namespace = getNamespace(Bottle.getType(id));
			try {
				c = db.query(namespace.name, namespace.getFieldNames(), queryStr, new String[] { id }, null, null, null);
				if (c.moveToNext())
					outList.add(new Bottle(namespace.createMap(c)));
				else
					outList.add(null); // Ensure we don't mess up the ordering of the results
			} finally {
			    if (c != null) {
			        c.close();
			        c = null;
			    }
			}
		}
		return outList;
	}

	@Override
	public synchronized Collection<Bottle> getModified(Date modifiedSince, String channel) {
		List<Bottle> outList = new ArrayList<Bottle>();
		SQLiteDatabase db = helper.getReadableDatabase();
		String queryStr;
		// A null date returns every row that has a localmtime. Otherwise the date is truncated to
		// whole seconds, so 1,700,000,000,999 ms compares as 1700000000, and a change in that same
		// second is returned too.
		if (modifiedSince == null)
		    queryStr = "localmtime not NULL";
		else
            queryStr = String.format(Locale.ENGLISH, "%s >= %d", Bottle.FIELD_LOCAL_MODIFIED, modifiedSince.getTime() / 1000);
		
		// schema.values() removes duplicates, so a namespace registered under several type keys is
		// scanned once. This query skips formatNotExpired, so expired or flagged rows are returned
		// too.
		for (Namespace namespace : schema.values()) {
		    try {
		        c = db.query(namespace.name, namespace.getFieldNames(), queryStr, null, null, null, null);

		        while (c.moveToNext())
		            outList.add(new Bottle(namespace.createMap(c))); 
		    } finally {
		        if (c != null) {
		            c.close();
		            c = null;
		        }
		    }
		}
		return outList;
	}
	
	@Override
	public void resolveSynchronized(Collection<Bottle> remoteDocuments, String channel) {
        List<Bottle> toPut = new ArrayList<Bottle>(remoteDocuments.size());
	    for (Bottle b : remoteDocuments) {
	        if (b.shouldDelete()) {
	            remove(b);
	        } else {
	            String localId = b.getLocalId();
	            if (localId != null)
	                remove(localId);
	            toPut.add(b);
	        }
	    }
	    putAll(toPut);
	}

    
	@Override
	public synchronized List<Bottle> find(Collection<String> types, IPredicate query) {
	    List<Bottle> outList = null;
		try {
			SQLiteDatabase db = helper.getReadableDatabase();
			Set<Namespace> namespaces = new HashSet<Namespace>();
            String queryStr = assembleQuery(types, query, namespaces);
            if (queryStr == null)
                return outList;

            for (Namespace namespace : namespaces) {
                try {
                    c = db.query(namespace.name, namespace.getFieldNames(), queryStr, null, null, null, null);
                    // The list is sized from the first namespace's row count and grows as later
                    // namespaces add rows.
                    if (outList == null)
                        outList = new ArrayList<Bottle>(c.getCount());
                    while (c.moveToNext())
                        outList.add(new Bottle(namespace.createMap(c)));
                } finally {
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                }
            }
		} catch (Exception e) {
            CL.e("Problem performing search query", e);
		}
		return outList;
	}

    @Override
    public synchronized boolean find(Collection<String> types, IPredicate query, ISummaryList<?> outList) {
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            Set<Namespace> namespaces = new HashSet<Namespace>();
            String queryStr = assembleQuery(types, query, namespaces);
            if (queryStr == null)
                return false;

            for (Namespace namespace : namespaces) {
                // One map per namespace: createShortMap refills it for each row before it is
                // passed to outList.add.
                Map<Object, Object> map = new HashMap<Object, Object>();
                try {
                    c = db.query(namespace.name, namespace.getShortFields(), queryStr, null, null, null, null);
                    while (c.moveToNext()) {
                        namespace.createShortMap(c, map);
                        outList.add(map);
                    }
                } finally {
                    if (c != null) {
                        c.close();
                        c = null;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            CL.e("Problem performing search query", e);
        }
        return false;
    }
    
    /**
     * With types, the predicate is ANDed with a type IN clause and only those types' namespaces
     * are queried. With no types, the bare predicate runs against every namespace. Either way the
     * expiry filter is appended and the namespaces come back through outNamespaces.
     */
    private String assembleQuery(Collection<String> types, IPredicate query, Set<Namespace> outNamespaces) {
        String queryStr;
        if (types != null && types.size() > 0) {
            queryStr = new And(query, new In("type", types)).toSQL();
            for (String type : types) {
                Namespace ns = getNamespace(type);
                if (ns == null)
                    Log.w(CL.getLogTag(), "No namespace for type: " + type);
                else
                    outNamespaces.add(ns);
            }
        } else {
            queryStr = query.toSQL();
            outNamespaces.addAll(schema.values());
        }
        return formatNotExpired(queryStr);
    }
	

	@Override
	public synchronized void put(Date localExpiry, Bottle b) {
		// Bottles that fail isValid are skipped without notice.
		if (isValid(b)) {
			SQLiteDatabase db = helper.getWritableDatabase();

			Namespace namespace = getNamespace(b.getType());
			ContentValues val = namespace.createContentValues(b);
			// Milliseconds become fractional seconds, so 1,700,000,000,500 ms is stored as
			// 1700000000.5.
			if (localExpiry != null)
			    val.put(CACHE_EXPIRY, localExpiry.getTime() / 1000.0);
			// replace inserts the row or overwrites one that conflicts on a unique key; the list
			// transaction then records the same bottle.
			db.replace(namespace.name, null, val);
			namespace.beginListTransaction(db)
			         .add(b)
			         .commit();
		}
	}
	
	@Override
	public synchronized void putAll(Date localExpiry, Collection<? extends Bottle> bs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues val = new ContentValues();
		List<Bottle> bottles = new LinkedList<Bottle>(bs);
		// Each pass writes the bottles of one namespace in a single list transaction
		while (!bottles.isEmpty()) {
            Iterator<? extends Bottle> iter = bottles.iterator();
            Namespace namespace = null;
            Namespace.ListTransaction trans = null;
		    while (iter.hasNext()) {
		        Bottle b = iter.next();
		        if (isValid(b)) {
		            Namespace tmpNS = getNamespace(b.getType());
		            if (namespace == null) {
		                namespace = tmpNS;
		                trans = namespace.beginListTransaction(db);
		            }
		            // A reference check, which works because getNamespace returns the same
		            // instance the schema holds.
		            if (namespace == tmpNS) {
                        namespace.createContentValues(b, val);
                        if (localExpiry != null)
                            val.put(CACHE_EXPIRY, localExpiry.getTime() / 1000.0);
                        db.replace(namespace.name, null, val);
                        trans.add(b);
                        iter.remove();
		            }
		        } else {
		            iter.remove();
		        }
		    }
            // trans stays null when a pass met only invalid bottles.
            if (trans != null)
                trans.commit();
		}
	}

	@Override
	public synchronized void remove(String id) {
        SQLiteDatabase db = helper.getWritableDatabase();
        Namespace namespace = getNamespace(Bottle.getType(id));
	    db.delete(namespace.name, "docid = ?", new String[] { id });
        namespace.beginListTransaction(db).remove(id).commit();
	}
	
	/**
	 * Deletes the row under the local id and the row under the remote id.
	 */
	private void remove(Bottle b) {
		String localId = b.getLocalId();
		if (localId != null)
			remove(localId);
		remove(b.getId());
	}

	@Override
	public synchronized void clear() {
        if (c != null) {
            c.close();
            c = null;
        }
		SQLiteDatabase db = helper.getWritableDatabase();
        // Every table is emptied, not dropped, and each namespace's list data is cleared as well.
        for (Namespace namespace : schema.values()) {
            db.delete(namespace.name, null, null);
            namespace.beginListTransaction(db).clear().commit();
        }
	}

	/**
	 * A row matches when its document expiry and its cache expiry are each null or later than now
	 * in whole seconds, and its delete flag is null or 0. At now = 1700000000, a cache expiry of
	 * 1699999999 is excluded. The caller's SQL is wrapped in parentheses so an OR inside it cannot
	 * bind across the added AND.
	 */
	private String formatNotExpired(String sql) {
	    String outSQL =
	            String.format("(%1$s is NULL OR %1$s > %3$d) AND (%2$s is NULL OR %2$s > %3$d) AND (coalesce(%4$s, 0) = 0)",
	                          Bottle.FIELD_EXPIRY, CACHE_EXPIRY, new Date().getTime() / 1000,
	                          Bottle.FIELD_SHOULD_DELETE);
	    if (sql != null)
            outSQL = String.format("(%s) AND %s", sql, outSQL);
	   
	    return outSQL;
	}
	
    @Override
    public Collection<String> getTypes() {
        // The union of the types of every namespace, without duplicates.
        Set<String> types = new HashSet<String>();
        for (Namespace namespace : schema.values())
            types.addAll(namespace.getTypes());
        return types;
    }
    
	protected static class SQLHelper extends SQLiteOpenHelper {
        private final Schema schema;
        
		public SQLHelper(Context context, String dbName, Schema schema) {
			// The database version is schema.version, so raising it makes SQLiteOpenHelper call
			// onUpgrade on the next open.
			super(context, dbName, null, schema.version);
            this.schema = schema;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
	        for (Namespace ns : schema.values())
	            ns.createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Only a rising version reaches schema.updateTables, which receives the previous
			// version.
			if (newVersion > oldVersion)
				schema.updateTables(db, oldVersion);
		}
	}
}
