/*
 * Menu item shown greyed out. It is never selectable, and each row it creates has its label text
 * and icon tinted gray.
 */
package au.gov.wa.transport.rightmoveperth.menu.items;

import android.graphics.PorterDuff;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.R;

public class DisabledMenuItem extends SimpleMenuItem {

    public static final Parcelable.Creator<DisabledMenuItem> CREATOR = new SimpleCreator<>(DisabledMenuItem.class);

    public DisabledMenuItem(int id, int iconRes, int labelRes) {
        super(id, iconRes, labelRes);
    }

    public DisabledMenuItem(Parcel in) {
        super(in);
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public View createView(View view, ViewGroup parent) {
        View result = super.createView(view, parent);

        // One gray colour is used for both the label and the icon.
        int disabledColour = result.getResources().getColor(R.color.gray);

        View labelView = result.findViewById(android.R.id.text1);
        if (labelView instanceof TextView) {
            ((TextView) labelView).setTextColor(disabledColour);
        }

        View iconView = result.findViewById(android.R.id.icon);
        if (iconView instanceof ImageView) {
            ((ImageView) iconView).setColorFilter(disabledColour, PorterDuff.Mode.SRC_ATOP);
        }

        return result;
    }

}
