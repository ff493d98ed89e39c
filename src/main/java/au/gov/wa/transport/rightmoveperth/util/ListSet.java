package au.gov.wa.transport.rightmoveperth.util;

import java.util.List;
import java.util.Set;
import java.util.Spliterator;

/**
 * Marker interface for a class that is both a {@link List} and a {@link Set}.
 * 
 * @param <T>
 *            the type of elements in this set.
 */
public interface ListSet<T> extends List<T>, Set<T> {
	@Override
	Spliterator<T> spliterator();
}
