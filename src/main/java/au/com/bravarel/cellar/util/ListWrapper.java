/*
 * Implements List by forwarding each call to the backing list returned by getWrapped. A subclass
 * can change list behaviour by overriding a few methods, or supply its own list by overriding
 * getWrapped. equals, hashCode and toString also forward, and equals first unwraps another
 * ListWrapper.
 */
package au.com.bravarel.cellar.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

/**
 * This {@link List} is a simple wrapper class that delegates all calls to another list.
 */
public class ListWrapper<T> implements List<T> {

	private final List<T> wrapped;

	public ListWrapper(final List<T> wrapped) {
		// A null list becomes the immutable empty list, so reads work and any write throws
		// UnsupportedOperationException.
		this.wrapped = wrapped == null ? Collections.<T> emptyList() : wrapped;
	}

	/**
	 * For use by subclasses who don't need wrapping functionality but still
	 * access to the protected {@link #getWrapped()} method.
	 */
	protected ListWrapper() {
		// Leaves the field null, so a subclass using this constructor must override getWrapped to
		// supply the list that every forwarded call uses.
		wrapped = null;
	}

	protected List<T> getWrapped() {
		return wrapped;
	}

	@Override
	public <T1> T1[] toArray(final T1[] array) {
		return getWrapped().toArray(array);
	}

	@Override
	public void add(final int location, final T object) {
		getWrapped().add(location, object);
	}

	@Override
	public boolean add(final T object) {
		return getWrapped().add(object);
	}

	@Override
	public boolean addAll(final int location, final Collection<? extends T> collection) {
		return getWrapped().addAll(location, collection);
	}

	@Override
	public boolean addAll(final Collection<? extends T> collection) {
		return getWrapped().addAll(collection);
	}

	@Override
	public void clear() {
		getWrapped().clear();
	}

	@Override
	public boolean contains(final Object object) {
		return getWrapped().contains(object);
	}

	@Override
	public boolean containsAll(final Collection<?> collection) {
		return getWrapped().containsAll(collection);
	}

	@Override
	public T get(final int location) {
		return getWrapped().get(location);
	}

	@Override
	public int indexOf(final Object object) {
		return getWrapped().indexOf(object);
	}

	@Override
	public boolean isEmpty() {
		return getWrapped().isEmpty();
	}

	@Override
	public Iterator<T> iterator() {
		// Iterators and subList are views of the backing list, so changes made through them bypass
		// this wrapper.
		return getWrapped().iterator();
	}

	@Override
	public int lastIndexOf(final Object object) {
		return getWrapped().lastIndexOf(object);
	}

	@Override
	public ListIterator<T> listIterator() {
		return getWrapped().listIterator();
	}

	@Override
	public ListIterator<T> listIterator(final int location) {
		return getWrapped().listIterator(location);
	}

	@Override
	public T remove(final int location) {
		return getWrapped().remove(location);
	}

	@Override
	public boolean remove(final Object object) {
		return getWrapped().remove(object);
	}

	@Override
	public boolean removeAll(final Collection<?> collection) {
		return getWrapped().removeAll(collection);
	}

	@Override
	public boolean retainAll(final Collection<?> collection) {
		return getWrapped().retainAll(collection);
	}

	@Override
	public T set(final int location, final T object) {
		return getWrapped().set(location, object);
	}

	@Override
	public int size() {
		return getWrapped().size();
	}

	@Override
	public List<T> subList(final int start, final int end) {
		return getWrapped().subList(start, end);
	}

	@Override
	public Object[] toArray() {
		return getWrapped().toArray();
	}

	public void ensureCapacity(final int capacity) {
		// Reads the field directly rather than calling getWrapped. It acts only when the list
		// given to the constructor is an ArrayList, and otherwise does nothing.
		if (wrapped instanceof ArrayList) {
			((ArrayList<T>) wrapped).ensureCapacity(capacity);
		}
	}

	public void trimToSize() {
		if (wrapped instanceof ArrayList) {
			((ArrayList<T>) wrapped).trimToSize();
		}
	}

	@Override
	public int hashCode() {
		return getWrapped().hashCode();
	}

	@Override
	public String toString() {
		// Example: a ListWrapper over [a, b] prints ListWrapper([a, b]).
		return String.format(Locale.ENGLISH, "%s(%s)", getClass().getSimpleName(), getWrapped().toString());
	}

	@Override
	public boolean equals(final Object obj) {
		// Two wrappers are equal when their backing lists are equal. Any other object is compared
		// by the backing list, so a wrapper equals a plain list holding the same elements in the
		// same order.
		if (obj instanceof ListWrapper<?>) {
			return getWrapped().equals(((ListWrapper<?>) obj).getWrapped());
		}
		return getWrapped().equals(obj);
	}
}
