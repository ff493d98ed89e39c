/*
 * Defines the positional, parcelable menu contract that menu types implement, plus lookups by item
 * id and a parcelable wrapper. Util.find walks a menu through its iterator. Wrapper writes a menu
 * as one parcelable and reads it back with the class loader from MENU_CLASSES, which lists the
 * five menu classes.
 */
package au.gov.wa.transport.rightmoveperth.menu.menus;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.util.ClassLoaderHack;

public interface Menu extends Parcelable, Iterable<MenuItem> {

    /**
     * Wrapper reads parcelled menus with this object's classLoader.
     */
    ClassLoaderHack<Menu> MENU_CLASSES = new ClassLoaderHack<>(Menu.class, BackMenu.class, CompoundMenu.class, ListMenu.class, LoadingMenu.class, SingletonMenu.class);

    int size();

    int getTypeCount();

    int getItemType(int position);

    MenuItem get(int position);

    final class Util {
        private Util() {
        }

        /**
         * Scans in iteration order and returns the first item whose id matches, or null when none
         * does.
         */
        public static MenuItem find(Menu menu, int id) {
            for (MenuItem item : menu)
                if (item.getId() == id)
                    return item;
            return null;
        }

        @SuppressWarnings("unchecked")
        public static <T> T find(Menu menu, int id, Class<T> cls) {
            for (MenuItem item : menu)
                if (item.getId() == id && cls.isAssignableFrom(item.getClass()))
                    return (T) item;
            return null;
        }
    }

    final class Wrapper implements Parcelable {
        @SuppressWarnings("UnusedDeclaration")
        public static final Parcelable.Creator<Wrapper> CREATOR = new SimpleCreator<>(Wrapper.class);

        public final Menu wrapped;

        public Wrapper(Menu wrapped) {
            this.wrapped = wrapped;
        }

        public Wrapper(Parcel parcel) {
            wrapped = parcel.readParcelable(MENU_CLASSES.classLoader);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(wrapped, flags);
        }

        /*nullable*/
        public static Menu unwrap(/*nullable*/ Wrapper wrapper) {
            return wrapper == null ? null : wrapper.wrapped;
        }
    }
}
