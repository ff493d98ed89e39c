/*
 * Turns raw document maps into typed Bottle objects by looking up each document's type name in a
 * registry of Tasters keyed by that name. The constructor registers EnvironmentConfiguration, File
 * and Image; register adds more and records type names whose class is File or a subclass of it,
 * which isFileType answers from. taste falls back to a plain Bottle when no taster matches or a
 * taster returns null, and the class-filtered variants drop results of other classes.
 */
package au.com.bravarel.cellar;

import android.util.Log;

import au.com.bravarel.cellar.types.Bottle;
import au.com.bravarel.cellar.types.EnvironmentConfiguration;
import au.com.bravarel.cellar.types.File;
import au.com.bravarel.cellar.types.Image;
import au.com.bravarel.cellar.util.CL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Catalogue
{
	private Map<String, Taster<?>> types = new HashMap<String, Taster<?>>();
	
	private Set<String> fileTypes = new HashSet<String>();
	
	public Catalogue()
	{
		this.register(EnvironmentConfiguration.class);
		this.register(File.class);
		this.register(Image.class);
	}
	
	/**
	 * Registers a Bottle subclass under its simple name, so that documents of that type are
	 * tasted into instances of it.
	 */
	public <T extends Bottle> boolean register(Class<T> clazz)
	{
		return this.register(clazz.getSimpleName(), clazz);
	}
	
	public <T extends Bottle> boolean register(String type, Class<T> clazz)
	{
		boolean ret = true;
		try
		{
			// A later registration under the same name replaces the earlier one; an
			// IllegalArgumentException here is logged and returned as false, and the type is then
			// not recorded as a file type.
			this.types.put(type, new Taster<T>(type, clazz));
			if(File.class.isAssignableFrom(clazz))
				this.fileTypes.add(type);
		}
		catch(IllegalArgumentException e)
		{
			CL.log(Log.ERROR, "Could not add class: " + clazz.getSimpleName());
			ret = false;
		}
		return ret;
	}
	
	public Bottle taste(Map<Object, Object> bottle)
	{
		Bottle ret = null;
		if(bottle != null)
		{
			final String type = Bottle.getType(bottle);
			ret = null;
			if(this.types.containsKey(type))
			{
				Taster<?> taster = this.types.get(type);
				ret = taster.taste(bottle);
			}
			// Unknown types still yield a plain Bottle, so only a null map gives null.
			if(ret == null && bottle != null)
				ret = new Bottle(bottle);
		} 
		return ret;
	}
	
	@SuppressWarnings("unchecked")
	public <T extends Bottle> T taste(Class<T> cls, Map<Object, Object> bottle)
	{
		Bottle b = this.taste(bottle);
		// A null result, or one of another class, returns null rather than failing at the cast.
		if(!cls.isInstance(b))
			b = null;
		return (T)b;
	}
	
	public List<Bottle> tasteAll(Collection<? extends Map<Object, Object>> bottles)
	{
		List<Bottle> ret;
		// A null collection gives an empty list; otherwise each input map gives one entry, in
		// order.
		if(bottles == null)
			ret = new ArrayList<Bottle>();
		else {
			ret = new ArrayList<Bottle>(bottles.size());
			for(Map<Object, Object> bottle : bottles)
				ret.add(this.taste(bottle));
		}
		return ret;
	}

	@SuppressWarnings("unchecked")
	public <T extends Bottle> List<T> tasteAll(Class<T> cls, Collection<? extends Map<Object, Object>> bottles)
	{
		List<T> ret;
		if(bottles == null)
			ret = new ArrayList<T>();
		else {
			ret = new ArrayList<T>(bottles.size());
			for(Map<Object, Object> bottle : bottles)
			{
				Bottle b = this.taste(bottle);
				// Unlike the untyped variant, documents of other classes are left out, so the list
				// can be shorter than the input.
				if(cls.isInstance(b))
					ret.add((T)b);
			}
		}
		return ret;
	}
	
	public boolean isFileType(String type) { return this.fileTypes.contains(type); }

}
