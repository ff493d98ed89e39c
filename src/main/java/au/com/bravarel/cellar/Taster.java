/*
 * Builds bottles of one type from raw maps through the class's public Map constructor, which is
 * looked up once here, and gives null in place of any invalid bottle.
 */
package au.com.bravarel.cellar;

import au.com.bravarel.cellar.types.Bottle;

import java.lang.reflect.Constructor;
import java.util.Map;

class Taster<T extends Bottle> {
	public final String type;
	private final Constructor<T> constructor;
	
	public Taster(String type, Class<T> clazz) {
		this.type = type;
		try {
			constructor = clazz.getConstructor(Map.class);
		} catch (Exception e) {
			throw new IllegalArgumentException(clazz.getSimpleName() + " does not correctly implement map constructor");
		}
	}
	
	public final T taste(Map<Object,Object> map) {
		try {
			// Any exception from the constructor, including one the constructor throws itself,
			// yields null rather than propagating.
			T t = constructor.newInstance(map);
			if (t.isValid()) {
				return t;
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}
	
}
