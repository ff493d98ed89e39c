/*
 * Caches the result of one background load and hands it out again until it ages out, releasing
 * each result once a new one replaces it. startLoader chooses between init and restart by
 * comparing the new argument bundle with the one stored on the existing BasicLoader, then records
 * both on the loader. Subclasses do their work in safeLoadInBackground.
 */
package au.com.bravarel.cellar.util;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import java.util.Locale;
import java.util.Set;

public abstract class BasicLoader<T> extends AsyncTaskLoader<T> {
	protected static final int ONE_MINUTE = 60;

	public static <D> Loader<D> startLoader(LoaderManager lm, int id, LoaderManager.LoaderCallbacks<D> callbacks) {
		return startLoader(lm, id, null, callbacks, false);
	}

	/**
	 * An existing loader is restarted when the caller forces it or its stored bundle differs from
	 * the new one. For example, old args null with a non-null bundle restarts, while both null
	 * reuses the loader through initLoader.
	 */
	public static <D> Loader<D> startLoader(LoaderManager lm, int id, Bundle bundle, LoaderManager.LoaderCallbacks<D> callbacks, boolean force) {
		Loader<D> loader = lm.getLoader(id);
		boolean willForce = force;
		if (!willForce && loader instanceof BasicLoader<?>) {
			Bundle oldArgs = ((BasicLoader<?>)loader).args;
			if (oldArgs != null) {
				if (bundle == null) willForce = true;
				else willForce = !equalBundles(oldArgs,bundle);
			}
			else {
				willForce = (bundle != null);
			}
		}
		if (willForce) {
			loader = lm.restartLoader(id, bundle, callbacks);
		}
		else {
			loader = lm.initLoader(id, bundle, callbacks);
		}
		if (loader instanceof BasicLoader<?>) {
			((BasicLoader<?>)loader).args = bundle;
			((BasicLoader<?>)loader).forced = willForce;
		}
		return loader;
	}

	/**
	 * Equal means the same size and equal values for every key of b1, with nested bundles compared
	 * recursively. A null value matches only when b2 holds the key mapped to null, because get
	 * also returns null for a missing key.
	 */
	private static boolean equalBundles(Bundle b1, Bundle b2) {
		if (b1.size() != b2.size()) return false;
		Set<String> keys = b1.keySet();
		for (String key : keys) {
			Object v1 = b1.get(key);
			Object v2 = b2.get(key);
			if (v1 instanceof Bundle && v2 instanceof Bundle) {
				if (!equalBundles((Bundle) v1, (Bundle) v2)) return false;
			}
			else if (v1==null) {
				if (v2!=null || !b2.containsKey(key)) return false;
			}
			else if (!v1.equals(v2)) return false;
		}
		return true;
	}

	private final long cacheTime;
	private Bundle args = null;
	private boolean forced;

	public BasicLoader(Context context) {
		this(context, ONE_MINUTE);
	}

	public BasicLoader(Context context, int cacheSeconds) {
		super(context);
		// Kept in nanoseconds to match System.nanoTime, so the default 60 seconds becomes
		// 60,000,000,000.
		this.cacheTime = (long)cacheSeconds*1000000000L;
	}

	@Override
    public T loadInBackground() {
        T data = null;
        try {
            data = safeLoadInBackground();
        } catch (Exception e) {
            CL.e("Error in loader", e);
            this.error = e;
        }
        return data;
    }

	protected T safeLoadInBackground() throws Exception {
		throw new RuntimeException(String.format(Locale.ENGLISH, "%s should implement either loadInBackground() or safeLoadInBackground()",
				this.getClass()));
	}

	private Exception error;

    public Exception getCaughtError() {
    	return error;
    }

    private T data;
    private long lastSet = -1;

    @Override
    public void deliverResult(T data) {
    	// Data arriving after a reset is released at once. Otherwise the new data is cached before
    	// the old data is released, so onReleaseResources sees something other than the cached
    	// value and keeps the cache.
    	if (isReset()) {
    		onReleaseResources(data);
		}
		else {
			T prevData = this.data;
			this.data = data;
			// The cache age restarts only when a different object arrives, so delivering the
			// cached object again keeps its old timestamp.
			if (data != prevData) lastSet = System.nanoTime();

			if (isStarted()) super.deliverResult(data);

			if (prevData != null && prevData != data) onReleaseResources(prevData);
		}
    }

    protected void setData(T data) {
    	if (this.data != data) {
    		T prevData = this.data;
    		this.data = data;
    		lastSet = System.nanoTime();
    		onReleaseResources(prevData);
		}
    }

	public T getData() {
		return data;
	}

    @Override
    protected void onStartLoading() {
    	if (data != null) deliverResult(data);
    	if (shouldForceLoad(data)) forceLoad();
    }

    protected boolean shouldForceLoad(T data) {
    	// takeContentChanged also clears the changed flag. Example: data set at time t is reloaded
    	// once nanoTime passes t plus cacheTime.
    	return takeContentChanged() || data==null || System.nanoTime()>lastSet+cacheTime;
    }

    @Override
    protected void onStopLoading() {
    	cancelLoad();
    }

    @Override
	protected void onReset() {
		onStopLoading();
    	if (data != null) onReleaseResources(data);
	}

    @Override
	public void onCanceled(T data) {
		super.onCanceled(data);
		onReleaseResources(data);
		// Null is delivered through the base class, which skips this class's caching
		// deliverResult.
		super.deliverResult(null);
	}

    protected void onReleaseResources(T data) {
    	// Forget the cached data only if it is the data being released
    	if (data == this.data) {
    		this.data = null;
    		lastSet = -1;
    	}
    }

	public boolean wasForced () {
		return forced;
	}
}
