package au.gov.wa.transport.rightmoveperth.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * An {@link ArrayList} that reports its modifications. Every mutator calls
 * {@link #onItemsAdded(Collection)} and/or {@link #onItemsRemoved(Collection)}, then
 * {@link #onListModified()}, which notifies the listeners. The constructors fire nothing.
 */
public class ObservableArrayList<E> extends ArrayList<E> implements Observable {

	private final List<ModifiedListener> listeners = new ArrayList<ModifiedListener>();

	public ObservableArrayList() {
		super();
	}

	public ObservableArrayList(int capacity) {
		super(capacity);
	}

	public ObservableArrayList(Collection<? extends E> items) {
		super(items);
	}

	@Override
	public void addModifiedListener(ModifiedListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	@Override
	public boolean removeModifiedListener(ModifiedListener listener) {
		synchronized (listeners) {
			return listeners.remove(listener);
		}
	}

	/**
	 * Tells every listener that the given object was modified.
	 */
	protected void notifyListeners(Observable modified) {
		List<ModifiedListener> copy;
		synchronized (listeners) {
			copy = new ArrayList<ModifiedListener>(listeners);
		}
		for (ModifiedListener listener : copy) {
			listener.onModified(modified);
		}
	}

	protected void onListModified() {
		notifyListeners(this);
	}

	protected void onItemsAdded(Collection<? extends E> items) {
	}

	protected void onItemsRemoved(Collection<? extends E> items) {
	}

	/**
	 * Replaces the whole content, firing one removal, one addition and one modification.
	 */
	public void replace(Collection<? extends E> items) {
		List<E> removed = new ArrayList<E>(this);
		super.clear();
		super.addAll(items);
		onItemsRemoved(removed);
		onItemsAdded(items);
		onListModified();
	}

	@Override
	public boolean add(E item) {
		super.add(item);
		onItemsAdded(Collections.singletonList(item));
		onListModified();
		return true;
	}

	@Override
	public void add(int index, E item) {
		super.add(index, item);
		onItemsAdded(Collections.singletonList(item));
		onListModified();
	}

	@Override
	public boolean addAll(Collection<? extends E> items) {
		boolean changed = super.addAll(items);
		if (changed) {
			onItemsAdded(items);
			onListModified();
		}
		return changed;
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> items) {
		boolean changed = super.addAll(index, items);
		if (changed) {
			onItemsAdded(items);
			onListModified();
		}
		return changed;
	}

	@Override
	public E set(int index, E item) {
		E old = super.set(index, item);
		onItemsRemoved(Collections.singletonList(old));
		onItemsAdded(Collections.singletonList(item));
		onListModified();
		return old;
	}

	@Override
	public E remove(int index) {
		E old = super.remove(index);
		onItemsRemoved(Collections.singletonList(old));
		onListModified();
		return old;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean remove(Object item) {
		boolean changed = super.remove(item);
		if (changed) {
			onItemsRemoved(Collections.singletonList((E) item));
			onListModified();
		}
		return changed;
	}

	@Override
	public boolean removeAll(Collection<?> items) {
		return removeWhere(items, true);
	}

	@Override
	public boolean retainAll(Collection<?> items) {
		return removeWhere(items, false);
	}

	private boolean removeWhere(Collection<?> items, boolean contained) {
		List<E> removed = new ArrayList<E>();
		for (E item : this) {
			if (items.contains(item) == contained) {
				removed.add(item);
			}
		}
		if (removed.isEmpty()) {
			return false;
		}
		if (contained) {
			super.removeAll(items);
		} else {
			super.retainAll(items);
		}
		onItemsRemoved(removed);
		onListModified();
		return true;
	}

	@Override
	public void clear() {
		List<E> removed = new ArrayList<E>(this);
		super.clear();
		onItemsRemoved(removed);
		onListModified();
	}
}
