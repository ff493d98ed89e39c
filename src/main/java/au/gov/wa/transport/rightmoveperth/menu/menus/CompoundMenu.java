/*
 * Presents several menus as one list laid end to end. Positions and item types are found by
 * walking the child menus in order, subtracting each one's size or adding its type count. It
 * listens to each Observable child and passes their changes on to its own listeners with itself as
 * the source. A two-part form, a SingletonMenu header followed by a ListMenu, is reached through
 * getHeader and getContent. The parcel stores the header flag, the child count and then each child
 * in order.
 */
package au.gov.wa.transport.rightmoveperth.menu.menus;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.util.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class CompoundMenu implements Menu, Observable, Observable.ModifiedListener {
	public static final Parcelable.Creator<CompoundMenu> CREATOR = new SimpleCreator<>(CompoundMenu.class);

	private final List<Menu> menus;
	private final boolean hasHeader;

	/**
	 * Walks the children's iterators one after another, skipping any that start empty; the child
	 * iterators are created in the constructor, and past the end next returns null.
	 */
	private static class ConcatIterator<T> implements Iterator<T> {
		public ConcatIterator(Collection<? extends Iterable<T>> backing) {
			List<Iterator<T>> list = new ArrayList<>(backing.size());
			for (Iterable<T> iter : backing) {
				list.add(iter.iterator());
			}
			master = list.iterator();
		}

		private final Iterator<Iterator<T>> master;
		private Iterator<T> current;

		private boolean ensureCurrent() {
			while (current == null && master.hasNext()) {
				current = master.next();

				if (!current.hasNext()) {
					current = null;
				}
			}
			return current != null;
		}

		@Override
		public boolean hasNext() {
			return ensureCurrent() ? current.hasNext() : false;
		}

		@Override
		public T next() {
			T item = null;

			if (ensureCurrent()) {
				item = current.next();

				if (!current.hasNext()) {
					current = null;
				}
			}

			return item;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	public CompoundMenu(MenuItem header) {
		// Pairs the header, wrapped in a SingletonMenu, with a new ListMenu, which is the shape
		// hasHeader tests for.
		this(Arrays.<Menu>asList(new SingletonMenu(header), new ListMenu()));
	}

	public CompoundMenu(Menu... menus) {
		this(Arrays.asList(menus));
	}

	public CompoundMenu(Collection<? extends Menu> menus) {
		this.menus = new ArrayList<>(menus);
		for (Menu menu : this.menus) {
			if (menu instanceof Observable) {
				((Observable)menu).addModifiedListener(this);
			}
		}

		// Any two-menu list whose first menu is a SingletonMenu counts as having a header,
		// whichever constructor built it.
		hasHeader =
				menus.size() == 2
				&&
				menus.iterator().next() instanceof SingletonMenu;
	}

	public CompoundMenu(Parcel source) {
		hasHeader = source.readInt() != 0;
		int size = source.readInt();
		menus = new ArrayList<>(size);
		ClassLoader loader = MENU_CLASSES.classLoader;
		for (int i = 0; i < size; i++) {
			Menu menu = source.readParcelable(loader);
			menus.add(menu);
			if (menu instanceof Observable) {
				((Observable)menu).addModifiedListener(this);
			}
		}
	}

	/** Will always return non-null if item is found unless it's null! */
	public Menu getMenuForItem(MenuItem item) {
		// Searches by id first and accepts a child only when Menu.Util.find returns this exact
		// instance. It then checks ListMenu children by indexOf or by an identity scan, and
		// returns the compound menu itself if no child matches.
		if (item != null) {
			int id = item.getId();
			if (id != 0) {
				for (Menu menu : menus) {
					if (Menu.Util.find(menu, item.getId()) == item) {
						return menu;
					}
				}
			}
			for (Menu menu : menus) {
				if (menu instanceof ListMenu) {
					int i = ((ListMenu)menu).indexOf(item);
					if (i < 0) {
						boolean found = false;
						for (MenuItem search : menu) {
							if (search == item) {
								found = true;
								break;
							}
						}
						if (!found) {
							continue;
						}
					}
					return menu;
				}
			}
			return this;
		} else {
			return null;
		}
	}

	public List<Menu> getMenus() {
		return Collections.unmodifiableList(menus);
	}

	public boolean hasHeader() {
		return hasHeader;
	}

	public MenuItem getHeader() {
		if (!hasHeader) throw new UnsupportedOperationException("Not constructed with a header");
		return menus.get(0).get(0);
	}

	public Menu getContent() {
		if (!hasHeader) throw new UnsupportedOperationException("Not constructed with a header");
		return menus.get(1);
	}

	@Override
	public int size() {
		int size = 0;

		for (Menu menu : menus) {
			size += menu.size();
		}

		return size;
	}

	@Override
	public int getTypeCount() {
		int count = 0;

		for (Menu menu : menus) {
			count += menu.getTypeCount();
		}

		return count;
	}

	@Override
	public int getItemType(int position) {
		// Example: children of sizes 1 and 3 with type counts 1 and 2; position 2 skips the first
		// child (position becomes 1, count becomes 1) and returns 1 plus the second child's type
		// for its item 1. Positions past the end give 0.
		int count = 0;

		for (Menu menu : menus) {
			int size = menu.size();

			if (position < size) {
				return count + menu.getItemType(position);
			} else {
				position -= size;
				count += menu.getTypeCount();
			}
		}

		return 0;
	}

	@Override
	public MenuItem get(int position) {
		// Positions past the total size return null.
		for (Menu menu : menus) {
			int size = menu.size();

			if (position < size) {
				return menu.get(position);
			} else {
				position -= size;
			}
		}

		return null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(hasHeader ? 1 : 0);
		dest.writeInt(menus.size());
		for (Menu menu : menus) {
			dest.writeParcelable(menu, flags);
		}
	}

	@Override
	public Iterator<MenuItem> iterator() {
		return new ConcatIterator<>(menus);
	}

	private transient Collection<ModifiedListener> listeners = null;

	@Override
	public synchronized void addModifiedListener(ModifiedListener listener) {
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
	public boolean onModified(Observable modified) {
		// contains compares by equals; a matching child is replaced by this so listeners see the
		// compound menu as the changed object.
		if (menus.contains(modified)) modified = this;

		boolean actioned = false;

		if (listeners != null) {
			for (ModifiedListener listener : listeners) {
				actioned |= listener.onModified(modified);
			}
		}

		return actioned;
	}
}
