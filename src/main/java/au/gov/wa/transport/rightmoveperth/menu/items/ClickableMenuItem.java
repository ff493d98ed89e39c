/*
 * Menu item whose row has child views, named by the ids from getClickable, that take clicks;
 * onClick handles a click on one of them.
 */
package au.gov.wa.transport.rightmoveperth.menu.items;

import android.content.Context;
import android.view.View;

import au.gov.wa.transport.rightmoveperth.fragments.MenuFragment;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;

public interface ClickableMenuItem extends MenuItem {

    int[] getClickable();

    boolean onClick(Context context, MenuFragment source, Menu menu, View view);

}
