/*
 * Keeps bottles in memory keyed by id, together with the set of types seen and an optional local
 * expiry date per id, with every access to these maps synchronized on the instance. For
 * parcelling, writeToParcel encodes all bottles as one JSON array string and CREATOR parses that
 * string and puts each bottle back. getModified and resolveSynchronized support syncing: the first
 * picks bottles changed locally since a time, the second swaps local copies for the documents
 * returned by the server.
 */
package au.com.bravarel.cellar.data;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.types.Bottle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONValue;

public class MemoryDataSource extends AbstractMutableDataSource implements IMutableDataSource, Parcelable { 
	private static final long serialVersionUID = 1L;

	public static final Creator<MemoryDataSource> CREATOR = new Creator<MemoryDataSource>() {

		// Reads back the single string written by writeToParcel, so the order of reads here must
		// match that write.
		public MemoryDataSource createFromParcel(final Parcel in) {
			final MemoryDataSource data = new MemoryDataSource();
			
			// The cast assumes the string holds a JSON array of objects; each object becomes one
			// Bottle.
			@SuppressWarnings("unchecked")
			List<Map<Object, Object>> bottles = (List<Map<Object, Object>>) JSONValue.parse(in.readString());
			
			for (Map<Object, Object> b : bottles) {
				data.put(new Bottle(b));
			}
			
			return data;
		}

		public MemoryDataSource[] newArray(int size) {
			return new MemoryDataSource[size];
		}
	};

	private Map<String, Bottle> bottles = new HashMap<String, Bottle>();

	private Set<String> types = new HashSet<String>();

	private Map<String, Date> expiry = new HashMap<String, Date>();
	
	public MemoryDataSource() {}

	public synchronized Bottle get(String id) {
		return bottles.get(id);
	}

	public synchronized boolean containsId(String id) {
		return bottles.containsKey(id);
	}

	/**
	 * Bottles failing isValid are dropped without notice. A null expiry removes any earlier expiry
	 * for the id, so a stale date from an earlier put does not stay attached. The types set only
	 * grows here.
	 */
	public synchronized void put(final Date localExpiry, final Bottle b) {
		if (isValid(b)) {
			this.types.add(b.getType());
			this.bottles.put(b.getId(), b);
            if (localExpiry == null)
                expiry.remove(b.getId());
            else
                expiry.put(b.getId(), localExpiry);
        }
	}

	/**
	 * Only the bottle entry is removed; the types set and expiry map are left as they are.
	 */
	public synchronized void remove(String id) {
		bottles.remove(id);
	}
	
	public synchronized void clear() {
		bottles.clear();
		types.clear();
	}
	
	public int describeContents() {
		return 0;
	}

	public synchronized void writeToParcel(Parcel dest, int flags) {
		// The values are copied into an ArrayList so the JSON encoder is given a list rather than
		// a map view.
		dest.writeString(JSONArray.toJSONString(new ArrayList<Bottle>(bottles.values())));
	}
	
	public synchronized Collection<String> getTypes() {
		// A copy, so callers can iterate it outside the lock while put adds types.
		return Collections.unmodifiableSet(new HashSet<String>(types));
	}

	@Override
	public synchronized Collection<Bottle> getModified(final Date modifiedSince, final String channel) {
		List<Bottle> modified = new ArrayList<Bottle>();
		for (Bottle b : bottles.values()) {
			Date localModification = b.getLastLocalModification();
			// Bottles with no local modification are skipped. A null modifiedSince returns every
			// other bottle. localmtime holds whole seconds, so the test is in whole seconds and a
			// change made in the same second as modifiedSince is still returned.
			if ((localModification != null) && (modifiedSince == null || localModification.getTime() / 1000 >= modifiedSince.getTime() / 1000)) {
				modified.add(b);
			}
		}
		return modified;
	}

	@Override
	public synchronized void resolveSynchronized(final Collection<Bottle> remoteDocuments, final String channel) {
		for (Bottle b : remoteDocuments) {
			String id = b.getLocalId();
			if (id != null)
				remove(id);
		}
		putAll(remoteDocuments);
	}
}
