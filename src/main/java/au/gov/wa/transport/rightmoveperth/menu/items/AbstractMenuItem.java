/*
 * Base for menu items that hold an id and a selectable flag, reuse a recycled row view or inflate
 * the layout the subclass names, and write both fields to a Parcel. The Parcel constructor reads
 * the fields in the order writeToParcel writes them. So a subclass that adds fields must call
 * super first in both and keep its own reads and writes in the same order. By default an item has
 * no clickable child views, and onClick does nothing and returns false.
 */
package au.gov.wa.transport.rightmoveperth.menu.items;

import android.content.Context;
import android.os.Parcel;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.gov.wa.transport.rightmoveperth.fragments.MenuFragment;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;

public abstract class AbstractMenuItem implements ClickableMenuItem {

    protected final int id;
    protected final boolean selectable;

    public AbstractMenuItem(Parcel in) {
        // Reads the id first, then the selectable flag stored as an int where any nonzero value
        // means true.
        this(in.readInt(), in.readInt() != 0);
    }

    public AbstractMenuItem(int id, boolean selectable) {
        this.id = id;
        this.selectable = selectable;
    }

    @Override
    public boolean onClick(Context context, MenuFragment source, Menu menu, View view) {
        return false;
    }

    @Override
    public int[] getClickable() {
        return new int[] {};
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public View createView(View view, ViewGroup parent) {
        View result;

        // A recycled view is returned unchanged; it is not checked against getViewResource.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // attachToRoot is false because the ListView adds the row itself; the parent is still
            // passed so the layout parameters resolve.
            result = inflater.inflate(getViewResource(), parent, false);
        } else {
            result = view;
        }

        return result;
    }

    protected abstract int getViewResource();

    /**
     * Literal text wins over the resource; with neither (text null, textRes 0) the text is
     * cleared. If the id names a view that is not a TextView, that view is hidden instead.
     */
    protected final void assignText(View view, int id, String text, int textRes) {
        View textView = view.findViewById(id);
        if (textView instanceof TextView) {
            TextView tv = (TextView) textView;

            if (text != null) {
                tv.setText(text);
            } else if (textRes != 0) {
                tv.setText(textRes);
            } else {
                tv.setText(null);
            }

            // Made visible again so that a view hidden while it showed an earlier item reappears
            // on reuse.
            tv.setVisibility(View.VISIBLE);
        } else {
            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean isSelectable() {
        return selectable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor: id, then selectable as 1 or 0.
        dest.writeInt(id);
        dest.writeInt(selectable ? 1 : 0);
    }

}
