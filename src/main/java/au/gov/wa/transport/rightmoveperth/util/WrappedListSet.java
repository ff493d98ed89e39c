package au.gov.wa.transport.rightmoveperth.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A {@link ListSet} over an {@link ArrayList}: items keep their insertion order and an item that is
 * already present is not added again.
 */
public class WrappedListSet<T> extends ArrayList<T> implements ListSet<T> {

	@Override
	public boolean add(T item) {
		return !contains(item) && super.add(item);
	}

	@Override
	public void add(int index, T item) {
		if (!contains(item)) {
			super.add(index, item);
		}
	}

	@Override
	public boolean addAll(Collection<? extends T> items) {
		boolean changed = false;
		for (T item : items) {
			changed |= add(item);
		}
		return changed;
	}
}
