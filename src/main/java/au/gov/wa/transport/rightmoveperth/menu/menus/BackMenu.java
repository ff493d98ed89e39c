/*
 * Wraps another Menu and puts a back item in front of it, shifting every position and item type of
 * the wrapped menu up by one. size, get, getItemType and the iterator all apply this offset.
 * Change events from the wrapped menu are passed on to this menu's own listeners with this menu
 * named as the source. Only the wrapped menu is parcelled; the back item is rebuilt by the
 * constructor.
 */
package au.gov.wa.transport.rightmoveperth.menu.menus;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.SimpleMenuItem;
import au.gov.wa.transport.rightmoveperth.util.Observable;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

public final class BackMenu implements Menu, Observable, Observable.ModifiedListener {
	public static final Creator<BackMenu> CREATOR = new SimpleCreator<>(BackMenu.class);

	public static class BackMenuItem extends SimpleMenuItem {
		public static final Parcelable.Creator<BackMenuItem> CREATOR = new SimpleCreator<>(BackMenuItem.class);

		public BackMenuItem() {
			super(R.id.menu_back, R.drawable.ic_arrow_left, R.string.menu_back);
		}

		public BackMenuItem(Parcel source) {
			super(source);
		}
	}

	public final Menu wrapped;
	private final BackMenuItem back;

	public BackMenu(Parcel source) {
		this((Menu)source.readParcelable(MENU_CLASSES.classLoader));
	}

	public BackMenu(Menu wrapped) {
		this.wrapped = wrapped;
		back = new BackMenuItem();
	}

	@Override
	public int size() {
		return wrapped.size() + 1;
	}

	@Override
	public int getTypeCount() {
		return wrapped.getTypeCount() + 1;
	}

	@Override
	public int getItemType(int position) {
		// Type 0 is kept for the back item, so a wrapped item of type 2 at wrapped position 3
		// reports type 3 at position 4.
		return position == 0 ? 0 : wrapped.getItemType(position - 1) + 1;
	}

	@Override
	public MenuItem get(int position) {
		return position == 0 ? back : wrapped.get(position - 1);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(wrapped, flags);
	}

	private transient Collection<ModifiedListener> listeners = null;

	@Override
	public synchronized boolean onModified(Observable modified) {
		// Listeners registered here see this BackMenu, not the wrapped menu, as the changed
		// object; the |= operator still calls every listener after one returns true.
		if (modified == wrapped) modified = this;

		boolean actioned = false;

		if (listeners != null) {
			for (ModifiedListener listener : listeners) {
				actioned |= listener.onModified(modified);
			}
		}

		return actioned;
	}

	@Override
	public synchronized void addModifiedListener(ModifiedListener listener) {
		// Registers with the wrapped menu on each call, even when listener is null, so relaying
		// starts only after the first addModifiedListener.
		if (wrapped instanceof Observable) ((Observable)wrapped).addModifiedListener(this);
		if (listener != null) {
			if (listeners == null) {
				listeners = new HashSet<>(1);
			}
			listeners.add(listener);
		}
	}

	@Override
	public synchronized boolean removeModifiedListener(ModifiedListener listener) {
		return listeners != null ? listeners.remove(listener) : false;
	}

	@Override
	public Iterator<MenuItem> iterator() {
		return new ItemIterator();
	}

	private class ItemIterator implements Iterator<MenuItem> {
		int index = 0;
		private Iterator<MenuItem> child = wrapped.iterator();

		@Override
		public boolean hasNext() {
			return index == 0 ? true : child.hasNext();
		}

		@Override
		public MenuItem next() {
			MenuItem item;

			if (index == 0) {
				item = back;
			} else {
				item = child.next();
			}

			index++;

			return item;
		}

		@Override
		public void remove() {
			// Index 1 means the last returned item was the back item, and index 0 means next has
			// not been called yet.
			if (index < 2) {
				throw new IllegalStateException("Cannot remove back item");
			}
			child.remove();
		}
	}
}
