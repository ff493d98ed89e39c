package au.gov.wa.transport.rightmoveperth.menu.menus;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.util.ListSet;
import au.gov.wa.transport.rightmoveperth.util.Observable;
import au.gov.wa.transport.rightmoveperth.util.ObservableArrayList;
import au.gov.wa.transport.rightmoveperth.util.WrappedListSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Observable list of menu items that re-sends each observable item's modifications to its own
 * listeners. When it is empty and a fallback is set, it shows the fallback as its only item.
 */
public class ListMenu extends ObservableArrayList<MenuItem> implements Menu, Observable.ModifiedListener {

    @SuppressWarnings("UnusedDeclaration")
    public static final Parcelable.Creator<ListMenu> CREATOR = new SimpleCreator<>(ListMenu.class);

    private final int typeCount;

    private final ListSet<String> itemTypes;
    private MenuItem fallback;

    public ListMenu(int typeCount, List<MenuItem> items) {
        super(items);
        itemTypes = new WrappedListSet<>();
        this.typeCount = typeCount;
        // Registers this menu as a listener on each starting item, so their modifications are
        // forwarded from the start, and records their view types (else every type is -1).
        onItemsAdded(this); // manually add all current items
        onListModified();
    }

    /**
     * Reads fields in the order writeToParcel writes them: real item count, items, typeCount,
     * fallback.
     */
    public ListMenu(Parcel parcel) {
        itemTypes = new WrappedListSet<>();

        int size = parcel.readInt();
        ensureCapacity(size);
        final ClassLoader loader = MenuItem.ITEM_CLASSES.classLoader;
        for (int i = 0; i < size; i++) {
            //noinspection unchecked
            add((MenuItem) parcel.readParcelable(loader));
        }
        typeCount = parcel.readInt();
        // The fallback's class name is recorded after the items', as setFallback does.
        fallback = parcel.readParcelable(loader);
        if (fallback != null)
            itemTypes.add(fallback.getClass().getSimpleName());
    }

    /**
     * A typeCount of -1 means the count is derived from the distinct item class names.
     */
    public ListMenu(MenuItem... items) {
        this(-1, items);
    }

    public ListMenu(int typeCount, MenuItem... items) {
        this(typeCount, new ArrayList<>(Arrays.asList(items))); // safe to create arraylist because it has same generic type
    }

    /**
     * Also registers the fallback's class name as a view type. The fallback must not be null,
     * since getClass() is called on it.
     */
    public ListMenu setFallback(MenuItem fallback) {
        this.fallback = fallback;
        itemTypes.add(fallback.getClass().getSimpleName());
        return this;
    }

    /**
     * Type names are only ever added here, never removed, so a type stays counted after its last
     * item leaves the list.
     */
    @Override
    protected void onListModified() {
        super.onListModified();
        for (MenuItem item : this)
            itemTypes.add(item.getClass().getSimpleName());
    }

    @Override
    protected void onItemsRemoved(Collection<? extends MenuItem> items) {
        super.onItemsRemoved(items);

        // forward events
        for (Object item : items)
            if (item instanceof Observable)
                ((Observable) item).removeModifiedListener(this);
    }

    @Override
    protected void onItemsAdded(Collection<? extends MenuItem> items) {
        super.onItemsAdded(items);

        // forward events
        for (MenuItem item : items)
            if (item instanceof Observable)
                ((Observable) item).addModifiedListener(this);
    }

    @Override
    public int getTypeCount() {
        // A fixed typeCount of 1 or more wins. Otherwise the count is the number of recorded
        // names, but never less than 1. The fallback adds one more: two item classes plus a
        // fallback gives 3 names + 1 = 4.
        int count = typeCount >= 1 ? typeCount : Math.max(1, itemTypes.size());
        return fallback != null ? count + 1 : count;
    }

    @Override
    public int getItemType(int position) {
        // The type is the index of the item's simple class name in itemTypes, in order of first
        // registration. It is -1 if the name was never recorded. Classes sharing a simple name
        // share a type.
        return itemTypes.indexOf(get(position).getClass().getSimpleName());
    }

    @Override
    public MenuItem get(int position) {
        // While the list is empty and a fallback is set, every position returns the fallback.
        return super.size() == 0 && fallback != null ? fallback : super.get(position);
    }

    @Override
    public int size() {
        int count = super.size();
        // Reports 1 for an empty menu that has a fallback, matching get().
        return count == 0 && fallback != null ? 1 : count;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Uses super.size() so the displayed fallback is not written as an item. The fallback is
        // written separately below.
        dest.writeInt(super.size());
        for (MenuItem item : this)
            dest.writeParcelable(item, flags);
        dest.writeInt(typeCount);
        dest.writeParcelable(fallback, flags);
    }

    @Override
    public boolean onModified(Observable modified) {
        notifyListeners(modified);
        return true;
    }

    /**
     * Attempt to unwrap the given menu down to the underlying list menu.
     * @param menu to unwrap.
     * @return underlying list menu or {@code null}.
     */
    /*nullable*/
    public static ListMenu getListMenu(/*nullable*/ Menu menu) {
        // Only an outer BackMenu is unwrapped. A compound menu with a header descends into its
        // content; one without a header moves to its first ListMenu child, and gives null when it
        // has none.
        if (menu instanceof BackMenu)
            menu = ((BackMenu) menu).wrapped;
        while (menu instanceof CompoundMenu)
            if (((CompoundMenu) menu).hasHeader())
                menu = ((CompoundMenu) menu).getContent();
            else {
                Menu list = null;
                for (Menu child : ((CompoundMenu) menu).getMenus())
                    if (child instanceof ListMenu) {
                        list = child;
                        break;
                    }
                menu = list;
            }
        return menu instanceof ListMenu ? (ListMenu) menu : null;
    }
}
