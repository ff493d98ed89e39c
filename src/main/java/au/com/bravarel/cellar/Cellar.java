/*
 * Abstract front end over a document store: subclasses supply the data source, data sink, sync
 * repository, catalogue, file manager and Android context, and this class routes reads through the
 * data source and turns the returned maps into Bottle objects with the catalogue. Finds can be
 * limited by a SearchMode; with a CachingDataSource the mode is passed down, otherwise some modes
 * are refused with IllegalArgumentException. It also keeps one shared helper object per class,
 * built by reflection on demand, an LRU cache of decoded image bitmaps, and a single JSON parser
 * used under a lock.
 */
package au.com.bravarel.cellar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;

import au.com.bravarel.cellar.data.CachingDataSource;
import au.com.bravarel.cellar.data.CachingDataSource.SearchMode;
import au.com.bravarel.cellar.data.IDataSink;
import au.com.bravarel.cellar.data.IDataSource;
import au.com.bravarel.cellar.files.FileBottleManager;
import au.com.bravarel.cellar.query.IPredicate;
import au.com.bravarel.cellar.query.Tautology;
import au.com.bravarel.cellar.sync.IRepository;
import au.com.bravarel.cellar.sync.Progress;
import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.types.EnvironmentConfiguration;
import au.com.bravarel.cellar.types.Image;
import au.com.bravarel.cellar.util.CL;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public abstract class Cellar
{
	public static boolean COMPAT_KEEP_ON_DELETE = true;
	
	/**
	 * One parser is shared by every caller, so parse locks on it to keep calls from overlapping.
	 */
	private static final JSONParser PARSER = new JSONParser();
	
	/**
	 * Maps a class to the single object kept for it; guarded by synchronizing on the map itself,
	 * and any Closeable entries are closed by close.
	 */
	private final Map<Class<?>, Object> instanceStore = new HashMap<Class<?>, Object>();
	
	/**
	 * LruCache's default sizeOf counts each entry as 1, so this holds at most 25 bitmaps whatever
	 * their byte size.
	 */
	private LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(25);
	
	protected Cellar()
	{
	}
	
	public abstract boolean updateAvailability();
	
	public EnvironmentConfiguration getConfig()
	{
		return (EnvironmentConfiguration)this.get(EnvironmentConfiguration.ID);
	}
	
	public Bottle get(String id)
	{
		return this.getCatalogue().taste(this.getDataSource().get(id));
	}

	@SuppressWarnings("unchecked")
	public <T extends Bottle> T get(Class<T> cls, String id)
	{
		Bottle b = this.get(id);
		if(!cls.isInstance(b))
			b = null;
		return (T)b;
	}

	/**
	 * With countLocalOnly, a CachingDataSource is searched only locally, a non-remote source is
	 * searched normally, and a remote non-caching source is not searched at all, giving 0.
	 * Tautology matches every document, so the count is the number of summaries collected for the
	 * type.
	 */
	public int getCount(String docType, boolean countLocalOnly)
	{
	    SummaryList ret = new SummaryList();
		IDataSource ds = this.getDataSource();
		if(countLocalOnly)
		{
		    if(ds instanceof CachingDataSource)
		    {
		        ((CachingDataSource)ds).find(Collections.singleton(docType),
		                new Tautology(), ret, CachingDataSource.SearchMode.LocalOnly);
		        
		    } else if(!ds.isRemote())
		    {
		        this.find(Collections.singleton(docType),
		        new Tautology(), ret);
		    }
			
		} else {
		    this.find(Collections.singleton(docType),
	                new Tautology(), ret);
		}
		return ret.size();
	}
	
	public void remove(String id)
	{
		this.getDataSink().remove(id);
	}
	
	public final boolean hasCachingSource() { return this.getDataSource() instanceof CachingDataSource; }
	
	public final List<Bottle> getAll(Collection<String> ids) { return this.getCatalogue().tasteAll(this.getDataSource().getAll(ids)); }

	public final <T extends Bottle> List<T> getAll(Class<T> cls, Collection<String> ids) { return this.getCatalogue().tasteAll(cls, this.getDataSource().getAll(ids)); }

	/**
	 * Populate outList with summaries of documents of the given types that match the query predicate,
	 * as found by the data source.
	 */
	public final boolean find(Collection<String> docTypes, IPredicate query, ISummaryList<?> outList)
	{
		return this.getDataSource().find(docTypes, query, outList);
	}
	
	/**
	 * Populate outList with summaries of documents of the given types that match the query predicate.
	 * If the data source is not a CachingDataSource, mode must be Any or agree with whether the data
	 * source is remote.
	 */
	public final boolean find(Collection<String> docTypes, IPredicate query, ISummaryList<?> outList, SearchMode mode)
	{
	    IDataSource ds = this.getDataSource();
	    boolean ret;
	    if(ds instanceof CachingDataSource)
	    {
	        ret = ((CachingDataSource)ds).find(docTypes, query, outList, mode);
	    } else {
	        // Any always passes; any other mode passes only when its checkRemote value equals
	        // ds.isRemote().
	        if(mode != SearchMode.Any && mode.checkRemote() != ds.isRemote())
	            throw new IllegalArgumentException(String.format(Locale.ENGLISH,
	                    "%s does not support specifying search mode", ds.getClass().getSimpleName()));
	        ret = ds.find(docTypes, query, outList);
	    }
	    return ret;
	}

	public final List<Bottle> find(Collection<String> docTypes, IPredicate query)
	{
		return this.getCatalogue().tasteAll(this.getDataSource().find(docTypes, query));
	}
	
	public final List<Bottle> find(Collection<String> docTypes, IPredicate query, SearchMode mode)
	{
	    IDataSource ds = this.getDataSource();
	    List<Bottle> ret;
	    if(ds instanceof CachingDataSource)
            ret = this.getCatalogue().tasteAll(((CachingDataSource)ds).find(docTypes, query, mode));
	    else if(mode == SearchMode.Any) {
	        ret = this.getCatalogue().tasteAll(ds.find(docTypes, query));
	    } else throw new IllegalArgumentException(String.format(Locale.ENGLISH,
	            "%s does not support specifying search mode", ds.getClass().getSimpleName()));
	    return ret;
	}
	
	@SuppressWarnings("unchecked")
    public final <T extends Bottle> List<T> find(Class<T> type, IPredicate query, SearchMode mode)
	{
	    // Documents are looked up by the class's simple name, the same key
	    // Catalogue.register(Class) uses.
	    Collection<String> docTypes = Collections.singleton(type.getSimpleName());
	    IDataSource ds = this.getDataSource();
	    List<T> ret;
	    if(ds instanceof CachingDataSource)
            ret = this.getCatalogue().tasteAll(type, ((CachingDataSource)ds).find(docTypes, query, mode));
	    else if(mode == SearchMode.Any || mode.checkRemote() == ds.isRemote()) {
	        ret = this.getCatalogue().tasteAll(type, ds.find(docTypes, query));
	    } else throw new IllegalArgumentException(String.format(Locale.ENGLISH,
	            "%s does not support specifying search mode", ds.getClass().getSimpleName()));
	    return ret;
	}
	
	/**
	 * Tautology matches every document, so this is find with no filter.
	 */
	public final List<Bottle> findAll(String type, SearchMode mode) { return this.find(Collections.singleton(type), new Tautology(), mode); }
	
	public final List<Bottle> findAll(String type) { return this.getCatalogue().tasteAll(this.getDataSource().findAll(type)); }
	
	@SuppressWarnings("unchecked")
    public final <T extends Bottle> List<T> findAll(Class<T> cls, SearchMode mode)
	{
	    IDataSource ds = this.getDataSource();
	    Collection<String> docTypes = Collections.singleton(cls.getSimpleName());
	    IPredicate query = new Tautology();
	    List<T> ret;
	    if(ds instanceof CachingDataSource)
            ret = this.getCatalogue().tasteAll(cls, ((CachingDataSource)ds).find(docTypes, query, mode));
	    else if(mode == SearchMode.Any || mode.checkRemote() == ds.isRemote()) {
	        ret = this.getCatalogue().tasteAll(cls, ds.find(docTypes, query));
	    } else throw new IllegalArgumentException(String.format(Locale.ENGLISH,
	            "%s does not support specifying search mode", ds.getClass().getSimpleName()));
	    return ret;
	}
	
	
	public final <T extends Bottle> List<T> findAll(Class<T> cls) { return this.getCatalogue().tasteAll(cls, this.getDataSource().findAll(cls.getSimpleName())); }

	public boolean containsId(String id)
	{
		return this.getDataSource().containsId(id);
	}

	public boolean sync(Progress progress)
	{
		// Synced data is written through the data sink, not read back through the data source.
		return this.getRepository().sync(progress, this.getDataSink());
	}

	public void close()
	{
		// The repository is cancelled before the source and sink are closed; exceptions from
		// closing stored instances are swallowed, so the loop still reaches the rest.
		this.getRepository().cancel();
		this.getDataSource().close();
		this.getDataSink().close();
		for(Object o : this.instanceStore.values())
		{
			if(o instanceof Closeable)
			{
				try { ((Closeable)o).close(); } catch (Exception e) {}
			}
		}
	}
	
	public void putInstance(Object instance)
	{
		synchronized(this.instanceStore)
		{
			// Keyed by the instance's runtime class, so getInstance finds it only when asked for
			// exactly that class, not for a superclass or interface.
			instanceStore.put(instance.getClass(), instance);
		}
	}
	
	@SuppressWarnings("unchecked")
    public <T> T getInstance(Class<T> cls)
	{
		T instance = null;
		synchronized(instanceStore)
		{
			// On a miss, public constructors are tried in the order reflection returns them: one
			// with no arguments, one taking a Context that the cellar's context fits, or one
			// taking a type this cellar fits; the first that succeeds is used.
			if(instanceStore.containsKey(cls))
				instance = (T)instanceStore.get(cls);
			else
			{
			    // find a constructor we know how to invoke
			    for(Constructor<T> c : (Constructor<T>[])cls.getConstructors())
			    {
			        Class<?>[] pTypes = c.getParameterTypes();
			        if(pTypes.length == 0)
			        {
			            try {
			                instance = c.newInstance();
			                break;
			            }catch(Exception e) { CL.e("Unable to construct from default constructor: " + cls.getSimpleName(), e); }
			            
                    } else if(pTypes.length == 1)
                    {
                        if(Context.class.isAssignableFrom(pTypes[0]))
                        {
                            Context ctxt = this.getContext();
                            if(pTypes[0].isAssignableFrom(ctxt.getClass()))
                            {
                                try {
                                    instance = c.newInstance(ctxt);
                                    break;
                                }catch(Exception e) { CL.e("Unable to construct from context constructor: " + cls.getSimpleName(), e); }
                            }
                        }
                        // Matches a parameter of the cellar's own class or any of its supertypes.
                        if(pTypes[0].isAssignableFrom(this.getClass()))
                        {
                            try {
                                instance = c.newInstance(this);
                                break;
                            }catch(Exception e) { CL.e("Unable to construct from cellar constructor: " + cls.getSimpleName(), e); }
                        }
                    }
			    }
			    // A failed build stores nothing and returns null, so the next call tries again.
			    if(instance != null)
			    	instanceStore.put(cls, instance);
			}
		}
		return instance;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T popInstance(Class<T> cls)
	{
		synchronized(instanceStore)
		{
			// Removes the object without closing it; close will no longer reach it, and the next
			// getInstance builds a new one.
			return (T)this.instanceStore.remove(cls);
		}
	}
	
	protected void setBitmapCacheSize(int size)
	{
		// snapshot lists entries from least to most recently used, so copying them in that order
		// keeps their recency; when shrinking, the oldest are evicted first.
		if(size != this.bitmapCache.maxSize())
		{
			// replace it, keeping the cached bitmaps
			LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(size);
			for(Map.Entry<String, Bitmap> entry : this.bitmapCache.snapshot().entrySet())
				cache.put(entry.getKey(), entry.getValue());
			this.bitmapCache = cache;
		}
	}
	
	public Bitmap getImage(String imageId, boolean allowRemote)
	{
		Bitmap ret;
		synchronized(this.bitmapCache)
		{
			// The lock covers only the lookup and the later insert, so two threads missing the
			// same id can both decode it, and the later put wins.
			ret = this.bitmapCache.get(imageId);
			if(ret != null)
				return ret;
		}
		Image im;
		// Without allowRemote, the Image document is read from local data only.
		if(allowRemote)
			im = this.get(Image.class, imageId);
		else
			im = this.getLocal(Image.class, imageId);
		File file = this.getFileManager().getLocalFile(im);
		if(file != null)
		{
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			final DisplayMetrics metrics = this.getContext().getResources().getDisplayMetrics();
			// Setting both densities makes BitmapFactory scale the image from its recorded source
			// density to the screen's; for example, a 160 source on a 320 dpi screen doubles each
			// side.
			bmOptions.inTargetDensity = metrics.densityDpi;
			bmOptions.inDensity = im.getSourceDensity();
		    ret = BitmapFactory.decodeFile(file.getAbsolutePath(), bmOptions);
		}
		// Only successful decodes are cached, so a missing file is tried again on the next call.
		if(ret != null)
		{
			synchronized(this.bitmapCache)
			{
				this.bitmapCache.put(imageId, ret);
			}
		}
		return ret;
	}
	
	protected abstract IDataSource getDataSource();
	protected abstract IDataSink getDataSink();
	
	protected abstract IRepository getRepository();
	
	protected abstract Catalogue getCatalogue();
	
	protected abstract FileBottleManager getFileManager();

	public abstract Context getContext();
	
	@SuppressWarnings("unchecked")
    public <T extends Bottle> T getLocal(Class<T> cls, String id)
	{
		// A caching source is asked with false as its second argument, a remote non-caching source
		// throws, and a local source is read normally.
		IDataSource data = this.getDataSource();
		Bottle ret;
		if(data instanceof CachingDataSource)
			ret = this.getCatalogue().taste(((CachingDataSource)this.getDataSource()).get(id, false));
		else if(data.isRemote())
		    throw new RuntimeException(data.getClass().getSimpleName() + " is not a local data source");
		else
			ret = this.getCatalogue().taste(this.getDataSource().get(id));
		if(!cls.isInstance(ret))
			ret = null;
		return (T)ret;
}

	public static Object parse(Reader in) throws IOException, ParseException
	{
		// Locking on the shared parser keeps two threads from parsing with it at once.
		synchronized(PARSER) { return PARSER.parse(in); }
	}

	public static Object parse(String s) throws IOException, ParseException
	{
		synchronized(PARSER) { return PARSER.parse(s); }
	}
	

}
