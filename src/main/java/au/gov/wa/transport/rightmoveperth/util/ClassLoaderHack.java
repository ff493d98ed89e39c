/*
 * A list of subclasses of one type paired with that type's class loader; Config.checkClasses walks
 * such lists.
 */
package au.gov.wa.transport.rightmoveperth.util;

import java.util.ArrayList;
import java.util.Arrays;

public class ClassLoaderHack<T> extends ArrayList<Class<? extends T>> {

	public final ClassLoader classLoader;

	@SafeVarargs
	public ClassLoaderHack(Class<T> superClass, Class<? extends T>... classes) {
		super(Arrays.asList(classes));
		this.classLoader = superClass.getClassLoader();
	}
}
