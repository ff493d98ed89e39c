/*
 * Loads bottles matching types and a predicate from a Cellar in the background. With a caching
 * source and no data yet, it first returns a local-only result wrapped as a CachedResult.
 * Delivering that result triggers a second load that may search remote sources too. Without a
 * caching source it runs a plain find.
 */
package au.com.bravarel.cellar.data;

import android.content.Context;

import au.com.bravarel.cellar.Cellar;
import au.com.bravarel.cellar.query.IPredicate;
import au.com.bravarel.cellar.query.Tautology;
import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.util.BasicLoader;
import au.com.bravarel.cellar.util.ListWrapper;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A loader to asynchronously load Bottles from a Cellar.
 */
public class BottleLoader extends BasicLoader<List<Bottle>> {
	private static final boolean FORCE_LOCAL_BG = true;

	private final Cellar cellar;
	private final Collection<String> types;
	private final IPredicate predicate;

	public BottleLoader(Context context, Cellar cellar, String type) {
		this(context, cellar, Collections.singleton(type), new Tautology());
	}
	public BottleLoader(Context context, Cellar cellar, Collection<String> types, IPredicate predicate) {
		super(context, 300);
		this.cellar = cellar;
		this.types = types;
		this.predicate = predicate;
	}

	/* Searches local sources only; the result is marked as cached so a full search follows.
	 */
	private List<Bottle> loadLocal() {
		return new CachedResult(cellar.find(types, predicate, CachingDataSource.SearchMode.LocalOnly));
	}

	/* Subclasses may override to restrict loading to local sources.
	 */
	protected boolean checkLocalOnly() {
		return false;
	}

	@Override public List<Bottle> loadInBackground() {
		List<Bottle> list;
		if (cellar.hasCachingSource()) {
			if (checkLocalOnly()) {
				list = cellar.find(types, predicate, CachingDataSource.SearchMode.LocalOnly);
			} else {
				// The quick local pass runs only while getData() returns null. An empty or null
				// local result falls through to the full search.
				if (FORCE_LOCAL_BG && getData() == null) {
					list = loadLocal();
					if (list != null && list.size() > 0) {
						return list;
					}
				}
				list = cellar.find(types, predicate, CachingDataSource.SearchMode.Any);
			}
		} else {
			list = cellar.find(types, predicate);
		}
		return list;
	}

	@Override protected void onStartLoading() {
		super.onStartLoading();
	}

	@Override public void deliverResult(List<Bottle> data) {
		super.deliverResult(data);
		// The wrapper type decides the reload, not the contents: a local-only result is delivered
		// at once, then replaced by the full search.
		if (data instanceof CachedResult) {
			forceLoad();
		}
	}

	/* A cached (local only) result always triggers a fresh load.
	 */
	@Override protected boolean shouldForceLoad(List<Bottle> currentData) {
		return currentData instanceof CachedResult ? true : super.shouldForceLoad(currentData);
	}

	/**
	 * A marker type that tells local-only results apart from full ones.
	 */
	private static final class CachedResult extends ListWrapper<Bottle> {
		private CachedResult(List<Bottle> wrapped) {
			super(wrapped);
		}
	}
}
