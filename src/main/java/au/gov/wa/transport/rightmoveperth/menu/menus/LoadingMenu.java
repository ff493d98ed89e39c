/*
 * A ListMenu holding a single loading title item, which can be rebuilt from a parcel through
 * ListMenu's parcel constructor.
 */
package au.gov.wa.transport.rightmoveperth.menu.menus;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.menu.items.MenuItem;
import au.gov.wa.transport.rightmoveperth.menu.items.TitleMenuItem;

public class LoadingMenu extends ListMenu {

    @SuppressWarnings("UnusedDeclaration")
    public static final Parcelable.Creator<LoadingMenu> CREATOR = new SimpleCreator<>(LoadingMenu.class);

    public LoadingMenu(Parcel parcel) {
        super(parcel);
    }

    public LoadingMenu() {
        // Fixes the view type count at 2, though only one item is held, so getTypeCount returns 2
        // instead of counting item classes.
        super(2, new MenuItem[]{new TitleMenuItem(R.id.menu_loading, R.string.menu_loading)});
    }
}
