/*
 * Input item for choosing a route location. Its text field accepts no typing, and a tap on the
 * field or on the map button opens a LocationDialogFragment with this item's id and prompt. The
 * chosen RouteLocation is stored by setLocation and carried in the Parcel after the input item's
 * fields.
 */
package au.gov.wa.transport.rightmoveperth.menu.items;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;

import au.com.bravarel.cellar.util.ContentDescriber;
import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.fragments.LocationDialogFragment;
import au.gov.wa.transport.rightmoveperth.fragments.MenuFragment;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.model.RouteLocation;
import au.gov.wa.transport.rightmoveperth.util.ButtonTinter;

public class LocationMenuItem extends InputMenuItem {

    public static final Parcelable.Creator<LocationMenuItem> CREATOR = new SimpleCreator<>(LocationMenuItem.class);

    /**
     * Every instance returns this same array from getClickable, and MenuAdapter wires both ids as
     * click targets, so the array must not be changed.
     */
    private static final int[] clickable = new int[] {
        android.R.id.input,
        R.id.btn_select_map
    };

    private RouteLocation routeLocation;

    public LocationMenuItem(int id, int labelTextRes, int promptTextRes) {
        super(id, labelTextRes, promptTextRes);

        // TYPE_NULL gives a plain field with no keyboard input, so the field serves only as a tap
        // target.
        setInputType(InputType.TYPE_NULL);
    }

    public LocationMenuItem(Parcel in) {
        super(in);

        // Read after InputMenuItem's fields, matching writeToParcel; it is null if no location was
        // set when the item was written.
        this.routeLocation = in.readParcelable(LocationMenuItem.class.getClassLoader());
    }

    @Override
    public int[] getClickable() {
        return clickable;
    }

    @Override
    protected int getViewResource() {
        return R.layout.list_item_location;
    }

    @Override
    public View createView(View view, ViewGroup parent) {
        View result = super.createView(view, parent);

        View buttonView = result.findViewById(R.id.btn_select_map);
        if (buttonView != null) {
            // Applied on every createView, so recycled rows get the same button setup.
            ButtonTinter.use(buttonView);
            ContentDescriber.use(buttonView);
        }

        return result;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeParcelable(this.routeLocation, flags);
    }

    @Override
    public boolean onClick(Context context, MenuFragment source, Menu menu, View view) {
        // The same dialog opens whichever clickable view was tapped; returns true.
        int id = getId();
        source.getCallbacks().pushFragment(source, LocationDialogFragment.createInstance(id, promptTextRes), LocationDialogFragment.class.getSimpleName());

        return true;
    }

    public RouteLocation getLocation() {
        return routeLocation;
    }

    public void setLocation(RouteLocation location) {
        // Only stores the location; the text shown in the field is not changed here.
        routeLocation = location;
    }

}
