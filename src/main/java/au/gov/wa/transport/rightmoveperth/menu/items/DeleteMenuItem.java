/*
 * Simple menu item with the delete icon whose label is drawn in dark red. It defaults to the
 * delete id and the delete label resource.
 */
package au.gov.wa.transport.rightmoveperth.menu.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.R;

public class DeleteMenuItem extends SimpleMenuItem {

    public static final Parcelable.Creator<DeleteMenuItem> CREATOR = new SimpleCreator<>(DeleteMenuItem.class);

    public DeleteMenuItem(Parcel in) {
        super(in);
    }

    /**
     * With no arguments, both the default id and the default label are used; the one-argument form
     * keeps only the default id.
     */
    public DeleteMenuItem() {
        this(R.id.menu_delete, R.string.menu_delete);
    }

    public DeleteMenuItem(int labelRes) {
        this(R.id.menu_delete, labelRes);
    }

    public DeleteMenuItem(int id, int labelRes) {
        super(id, R.drawable.ic_delete, labelRes);
    }

    @Override
    public View createView(View view, ViewGroup parent) {
        View result = super.createView(view, parent);

        // The colour is set on every createView, so recycled rows are coloured as well.
        View labelView = result.findViewById(android.R.id.text1);
        if (labelView instanceof TextView) {
            ((TextView) labelView).setTextColor(labelView.getResources().getColor(R.color.dark_red));
        }

        return result;
    }

}
