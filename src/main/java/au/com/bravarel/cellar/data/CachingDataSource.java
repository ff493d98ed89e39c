package au.com.bravarel.cellar.data;

import au.com.bravarel.cellar.ISummaryList;
import au.com.bravarel.cellar.query.IPredicate;
import au.com.bravarel.cellar.query.Tautology;
import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.CL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * An IDataSource that queries multiple data sources in order and caches the results.
 *
 */
public class CachingDataSource implements IMutableDataSource {

	public enum AvailabilityCheckMode {
		/** Available only if all sources are available. */
		All,
		/** Available if any source is available. */
		Any
	}

	public enum AggregateMode {
		/** combine the results of multiple sources */
		Combine,
		/** replace cached results with those of the other source, removing stale cached documents */	
		Clear
	}

	public enum SearchMode {
		Any,
		LocalOnly,
		RemoteOnly;
		/**
		 * Any checks both local and remote sources.
		 */
		public boolean checkLocal() {
			return this != RemoteOnly;
		}
		public boolean checkRemote() {
			return this != LocalOnly;
		}
	}

	/**
	 * Negative sentinel. cache() treats any non-positive value as no expiry.
	 */
	private static final long FOREVER = -1;
	/**
	 * Used only to pick about one cache hit in five for a background refresh.
	 */
	private static final Random rnd = new Random();

	private final IDataSink cache;
	private final Collection<IDataSource> sources;
	private final AggregateMode aggregateMode;

	protected AvailabilityCheckMode checkMode = AvailabilityCheckMode.All;
	private boolean useRemote = true;
	private boolean preferLocal = false;
	private long cacheMillis = FOREVER;
	private SearchMode defaultSearchMode = SearchMode.Any;
	private boolean continueInBackground = true;

	/**
	 * Creates a data source that caches documents found in the given sources.
	 * @param cache the cache, also queried first if it is a data source
	 * @param sources A list of data sources
	 */
	public CachingDataSource(IDataSink cache, IDataSource... sources) {
		this.cache = cache;
		// When the cache is also a source it goes first, so it is always queried before the
		// others.
		this.sources = new ArrayList<IDataSource>(sources.length + 1);
		if (cache instanceof IDataSource) {
			this.sources.add((IDataSource) cache);
		}
		for (IDataSource source : sources) {
			this.sources.add(source);
		}
		// Throws when there are no sources and the cache is not itself a source.
		if (this.sources.size() == 0) throw new IllegalArgumentException("CachingDataSource requires at least one data source");

		// The first element is the cache only when the cache is a source. Cache plus exactly one
		// other source selects Clear mode, so that source's results replace cached ones. Anything
		// else merges results.
		if (this.sources.size() == 2 && this.sources.iterator().next() == cache) {
			aggregateMode = AggregateMode.Clear;
		} else {
			aggregateMode = AggregateMode.Combine;
		}
	}

	public void setCheckMode(AvailabilityCheckMode mode) { checkMode = mode; }
	public void setDefaultSearchMode(SearchMode defaultSearchMode) {
		this.defaultSearchMode = defaultSearchMode;
	}

	@Override public synchronized boolean updateAvailability() {
		boolean available;
		if (checkMode == AvailabilityCheckMode.All) {
			// &= and |= do not short-circuit, so every source is updated even once the answer is
			// known.
			available = sources.size() > 0 ? true : false;
			for (IDataSource source : sources) available &= source.updateAvailability();
		} else {
			available = false;
			for (IDataSource source : sources) available |= source.updateAvailability();
		}
		// In either mode the cache must also be available.
		available &= cache.updateAvailability();
		return available;
	}

	@Override public Bottle get(String id) {
		return get(id, true);
	}	

	/**
	 * Gets a bottle from the first source that has it, caching it if it came from another source.
	 * @param id the id of the desired bottle.
	 * @param useRemote true if we should search remotely.
	 */
	public Bottle get(String id, boolean useRemote) {
		synchronized (this) {
			// A caller cannot turn remote lookup on while it is switched off here.
			useRemote &= this.useRemote;
		}
		Bottle out = null;
		Iterator<IDataSource> sIter = sources.iterator();
		while (sIter.hasNext()) {
			IDataSource source = sIter.next();
			if (!useRemote && source.isRemote()) continue;
			out = source.get(id);
			if (out != null) {
				// A hit from any source other than the cache is written into the cache with the
				// current expiry.
				if (source != cache){ // yes object equality
					cache(out);
				} else if (continueInBackground && useRemote && rnd.nextInt(5) == 0 && sIter.hasNext()) {
					Thread t = new Thread(new ContinueInBackground(sIter, id));
					t.setPriority(Thread.MAX_PRIORITY);
					t.start();	
				}
				break;
			}
		}
		return out;
	}

	/**
	 * Like get, but skips local sources. Returns null when remote use is off or no remote source
	 * has the id.
	 */
	public Bottle getFromRemote(String id) {
		synchronized(this) {
			if (!useRemote) return null;
		}
		Bottle out = null;
		Iterator<IDataSource> sIter = sources.iterator();
		while (sIter.hasNext()) {
			IDataSource source = sIter.next();
			if (source.isRemote()) {
				out = source.get(id);
				if (out != null) {
					if (source != cache){ // yes object equality
						cache(out);
					}
					break;
				}
			}
		}
		return out;
	}

	@Override public synchronized List<Bottle> getAll(Collection<String> ids) {
		int total = ids.size();
		List<String> idList;
		// Result slots follow this list's order. indexOf places each bottle at the first
		// occurrence of its id, so later slots for a duplicate id stay null.
		if (ids instanceof List) {
			idList = (List<String>)ids;
		} else {
			idList = new ArrayList<String>(ids);
		}
		List<Bottle> bottles = new ArrayList<Bottle>(total);
		Set<String> needed = new HashSet<String>(ids);
		// Pre-filled with nulls so set() can place bottles by index. Ids that no source has stay
		// null.
		for (int i = 0 ; i < total ; i++) {
			bottles.add(null);
		}
		Iterator<IDataSource> iter = sources.iterator();
		// Stops early once every id has been found. Later sources are asked only for ids still
		// missing.
		while (!needed.isEmpty() && iter.hasNext()) {
			IDataSource source = iter.next();
			if (source == null) continue;
			if (!useRemote && source.isRemote()) continue;
			for (Bottle b : source.getAll(needed)) {
				if (b == null) continue;
				String id = b.getId();
				if (needed.remove(id)) { // only remove &  update with first found version
					bottles.set(idList.indexOf(id), b);
				}
				if (source != cache) {
					cache(b);
				}
			}
		}
		return bottles;
	}

	@Override public synchronized boolean containsId(String id) {
		for (IDataSource source : sources) {
			if (!useRemote && source.isRemote()) continue;
			if (source.containsId(id)) return true;
		}
		return false;
	}

	@Override public boolean find(Collection<String> types, IPredicate query, ISummaryList<?> outList) {
		return find(types, query, outList, defaultSearchMode);
	}

	/**
	 * Summaries from every source that runs accumulate in outList. Success from any one source
	 * makes the whole call succeed.
	 */
	public boolean find(Collection<String> types, IPredicate query, ISummaryList<?> outList, SearchMode mode) {
		boolean success = false;
		for (IDataSource source : sources) {
			if (source.isRemote()) {
				// With preferLocal, remote sources are skipped once an earlier source has
				// succeeded.
				if (mode.checkRemote() && useRemote && (!preferLocal || !success)) {
					success |= source.find(types, query, outList);
				}
			} else if (mode.checkLocal()) {
				success |= source.find(types, query, outList);
			}
		}
		return success;
	}

	@Override public List<Bottle> find(Collection<String> types, IPredicate query) {
		return find(types, query, defaultSearchMode);
	}

	/**
	 * Merges full bottle lists in source order. Returns null if no source ran or every source
	 * returned null.
	 */
	public List<Bottle> find(Collection<String> types, IPredicate query, SearchMode mode) {
		List<Bottle> list = null;
		Set<String> previous = null;
		for (IDataSource source : sources) {
			List<Bottle> sourceList = null;
			if (source.isRemote()) {
				if (mode.checkRemote() && useRemote && (!preferLocal || list == null)) sourceList = source.find(types, query);
			} else if (mode.checkLocal()) {
				sourceList = source.find(types, query);
			}
			if (sourceList != null) {
				if (source != cache) cacheAll(sourceList);
				Set<String> docids = null; 
				// Clear mode records this source's ids so the next source can tell which cached
				// documents have disappeared.
				if (aggregateMode == AggregateMode.Clear) {
					docids = new HashSet<String>(sourceList.size());
					for (Bottle b : sourceList) {
						docids.add(b.getId());
					}
				}
				if (list == null) {
					list = new ArrayList<Bottle>(sourceList);
				} else if (list.size() > 0) {
					// previous is never null here: in Clear mode every earlier non-null result set
					// it. Ids the cache returned but this source did not are removed from the
					// cache.
					if (aggregateMode == AggregateMode.Clear && source != cache) { // replace results, dropping cached documents no longer returned
						previous.removeAll(docids);
						for (String removed : previous) {
							cache.remove(removed);
						}
						list = sourceList;
					} else if (aggregateMode == AggregateMode.Combine) {
						// Bottles equal to ones from this source are dropped and this source's
						// copies appended, so later sources win.
						list.removeAll(sourceList);
						list.addAll(sourceList);
					}
				} else {
					// An empty list so far is simply replaced.
					list = new ArrayList<Bottle>(sourceList);
				}
				previous = docids;
			}
		}
		return list;
	}

	@Override public List<Bottle> findAll(String type) {
		return findAll(type, defaultSearchMode);
	}
	public List<Bottle> findAll(String type, SearchMode mode) {
		return find(Collections.singleton(type), new Tautology(), mode);
	}

	/**
	 * Searches the local sources only.
	 */
	public boolean findLocal(Collection<String> types, IPredicate query, ISummaryList<?> outList) {
		return find(types, query, outList, SearchMode.LocalOnly);
	}

	/**
	 * When the cache is a source it is closed in the loop; otherwise it is closed separately, so
	 * it is closed once either way. Afterwards there are no sources.
	 */
	@Override public synchronized void close() {
		for (IDataSource source : sources) {
			source.close();
		}
		sources.clear();
		if (!(cache instanceof IDataSource)) cache.close();
	}

	/**
	 * True only when every source is remote. With no sources, for example after close, it is true.
	 */
	@Override public boolean isRemote() {
		for (IDataSource source : sources) {
			if (!source.isRemote()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs on its own thread with the iterator left by get, finishing the remaining sources to
	 * refresh the cache. Errors are logged, not thrown.
	 */
	private class ContinueInBackground implements Runnable {
		private final Iterator<IDataSource> sIter;
		private final String id;

		public ContinueInBackground(Iterator<IDataSource> sIter, String id) {
			this.sIter = sIter;
			this.id = id;
		}

		@Override public void run() {
			try {
				while (sIter.hasNext()) {
					IDataSource source = sIter.next();
					if (source != cache) {  // yes object equality
						Bottle b = source.get(id);
						if (b != null) {
							cache(b);
						}
					}
				}
			} catch (Exception e) {
				CL.e("Unable to continue in background", e);
			}
		}

	}

	public synchronized void setContinueInBackground(boolean continueInBackground) {
		this.continueInBackground = continueInBackground;
	}

	/**
	 * Enable and disable access to the remote source. Note that enabling the remote source automatically
	 * resets remote availability.
	 * @param enabled true to set remote availability and false to disable it.
	 */
	public synchronized void setUseRemote(boolean enabled) {
		// Only on the switch from off to on. Every source, local ones included, is re-checked.
		if (enabled && !this.useRemote) {
			// reset or reevaulate remote availability
			for (IDataSource source : sources) {
				source.updateAvailability();
			}
		}
		this.useRemote = enabled;
	}

	public synchronized void setPreferLocal(boolean preferLocal) {
		this.preferLocal = preferLocal;
	}


	/**
	 * Explicit puts go straight to the cache and never get the cacheMillis expiry.
	 */
	@Override public void put(Bottle b) {
		cache.put(b);
	}
	@Override public void put(Date localExpiry, Bottle b) {
		cache.put(localExpiry, b);
	}
	@Override public void putAll(Collection<? extends Bottle> bs) {
		cache.putAll(bs);
	}
	@Override public void putAll(Date localExpiry, Collection<? extends Bottle> bs) {
		cache.putAll(localExpiry, bs);
	}
	/**
	 * Expiry is the current time plus cacheMillis; for example, 90 seconds gives now plus 90000
	 * ms. FOREVER uses the no-expiry put.
	 */
	private void cache(Bottle b) {
		if (cacheMillis > 0) {
			cache.put(new Date(System.currentTimeMillis() + cacheMillis), b);
		} else {
			cache.put(b);
		}
	}
	private void cacheAll(Collection<Bottle> bs) {
		if (cacheMillis > 0) {
			cache.putAll(new Date(System.currentTimeMillis() + cacheMillis), bs);
		} else {
			cache.putAll(bs);
		}
	}

	/**
	 * Sets the expiry in seconds for documents cached from other sources; NaN or non-positive values mean
	 * no expiry. Does not apply to explicit calls to put and putAll.
	 * @param seconds
	 */
	public final void setCacheSeconds(double seconds) {
		// For example, 1.5 seconds gives 1500 ms. Anything under 1 ms casts down to 0, which
		// cache() treats as no expiry.
		if (Double.isNaN(seconds) || seconds <= 0) {
			cacheMillis = FOREVER;
		} else {
			cacheMillis = (long)(1000 * seconds);
		}
	}

	/**
	 * Indicates no expiry on cached items
	 */
	public final void setCacheForever() {
		cacheMillis = FOREVER;
	}	

	@Override public void remove(String id) {
		cache.remove(id);
	}
	@Override public void clear() {
		cache.clear();
	}

	@Override
	public void setBottleValidator(BottleValidator validator) {
		cache.setBottleValidator(validator);
	}

	@Override
	public Collection<String> getTypes() {
		Set<String> types = new HashSet<String>();
		for (IDataSource source : sources) {
			if (!useRemote && source.isRemote()) continue;
			types.addAll(source.getTypes());
		}
		return types;
	}

	private Collection<IMutableDataSource> getMutableSources() {
		// A set, so a cache that is also listed among the sources is added once.
		Set<IMutableDataSource> mutableSources = new HashSet<IMutableDataSource>();
		if (cache instanceof IMutableDataSource) {
			mutableSources.add((IMutableDataSource) cache);
		}
		for (IDataSource source : sources) {
			 if (source instanceof IMutableDataSource) {
				 mutableSources.add((IMutableDataSource) source);
			 }
		}
		return mutableSources;
	}

	@Override
	public Collection<Bottle> getModified(Date modifiedSince, String channel) {
		Collection<IMutableDataSource> mutableSources = getMutableSources();
		Collection<Bottle> modified;
		// One source's collection is returned as is. Several are merged into a set, dropping
		// duplicates by Bottle equality, then listed so that they serialize as a JSON array.
		if (mutableSources.size() == 1) {
			modified = mutableSources.iterator().next().getModified(modifiedSince, channel);
		} else if (mutableSources.size() > 1) {
			modified = new HashSet<Bottle>();
			for (IMutableDataSource source : mutableSources) {
				modified.addAll(source.getModified(modifiedSince, channel));
			}
			modified = new ArrayList<Bottle>(modified);
		} else {
			modified = Collections.emptySet();
		}
		return modified;
	}

	/**
	 * Every mutable source, the cache included, resolves the same remote documents.
	 */
	@Override public void resolveSynchronized(Collection<Bottle> remoteDocuments, String channel) {
		for (IMutableDataSource source : getMutableSources()) {
			source.resolveSynchronized(remoteDocuments, channel);
		}
	}

}
