/*
 * Exposes one item as a Menu with one position and one view type. Listener registration goes
 * straight to that item when it is Observable. The parcel form is only that item.
 */
package au.gov.wa.transport.rightmoveperth.menu.menus;

import android.os.Parcel;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.util.Observable;

import java.util.Collections;
import java.util.Iterator;

public class SingletonMenu implements Observable, Menu {

    @SuppressWarnings("UnusedDeclaration")
    public static final Creator<SingletonMenu> CREATOR = new SimpleCreator<>(SingletonMenu.class);

    private final MenuItem item;

    public SingletonMenu(MenuItem item) {
        this.item = item;
    }

    public SingletonMenu(Parcel parcel) {
        item = parcel.readParcelable(MenuItem.ITEM_CLASSES.classLoader);
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public int getTypeCount() {
        return 1;
    }

    @Override
    public int getItemType(int position) {
        return 0;
    }

    @Override
    public MenuItem get(int position) {
        // Ignores position, so every index returns the same item.
        return item;
    }

    @Override
    public Iterator<MenuItem> iterator() {
        return Collections.singleton(item).iterator();
    }

    @Override
    public void addModifiedListener(Observable.ModifiedListener listener) {
        // An item that is not Observable gets no listener, so nothing is ever reported for it.
        if (item instanceof Observable)
            ((Observable) item).addModifiedListener(listener);
    }

    @Override
    public boolean removeModifiedListener(Observable.ModifiedListener listener) {
        // Returns false when the item is not Observable, since nothing was ever registered on it.
        return item instanceof Observable && ((Observable) item).removeModifiedListener(listener);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(item, flags);
    }
}
