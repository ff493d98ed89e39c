/*
 * Two-line, non-selectable item for showing information with no icon. It uses its own layout and
 * hides the second line when neither sub label text nor a sub label resource is set.
 */
package au.gov.wa.transport.rightmoveperth.menu.items;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.R;

public class InformationMenuItem extends TwoLineMenuItem {

    public static final Parcelable.Creator<InformationMenuItem> CREATOR = new SimpleCreator<>(InformationMenuItem.class);

    public InformationMenuItem(Parcel in) {
        super(in);
    }

    public InformationMenuItem(int id, String label, String subLabel) {
        super(id, 0, label, subLabel);
    }

    public InformationMenuItem(int id, String label) {
        super(id, 0, label, null);
    }

    public InformationMenuItem(int id, String label, int subLabelRes) {
        super(id, 0, label, subLabelRes);
    }

    public InformationMenuItem(int id, CharSequence label, String subLabel) {
        // A String argument selects the String overload instead, so only other CharSequence types
        // reach this path. Here the label is trimmed, for example "  Speed  " becomes "Speed".
        super(id, 0, label.toString().trim(), subLabel);
    }

    @Override
    protected int getViewResource() {
        return R.layout.list_item_information;
    }

    @Override
    public View createView(View view, ViewGroup parent) {
        View result = super.createView(view,parent);

        // subTitle and subTitleResource come from the superclass; the second line is hidden only
        // when both are empty.
        if ((subTitle == null) && (subTitleResource == 0)) {
            View secondLabelView = result.findViewById(android.R.id.text2);
            if (secondLabelView != null) {
                secondLabelView.setVisibility(View.GONE);
            }
        }

        return result;
    }

    @Override
    public boolean isSelectable() {
        // Always false whatever the stored flag, so MenuAdapter reports these rows as disabled.
        return false;
    }

}
