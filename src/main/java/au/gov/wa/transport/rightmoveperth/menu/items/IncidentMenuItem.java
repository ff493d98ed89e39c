/*
 * Two-line menu item for an Incident, labelled with its type label and short details, with an icon
 * from its incident type. The row label is bold until ReadDocumentManager reports the incident as
 * read. A click pushes a ViewIncidentFragment for the incident and sets the label back to normal
 * weight. The incident is carried in the Parcel after the superclass fields.
 */
package au.gov.wa.transport.rightmoveperth.menu.items;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.data.ReadDocumentManager;
import au.gov.wa.transport.rightmoveperth.fragments.MenuFragment;
import au.gov.wa.transport.rightmoveperth.fragments.incidents.ViewIncidentFragment;
import au.gov.wa.transport.rightmoveperth.menu.menus.Menu;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;

public class IncidentMenuItem extends TwoLineMenuItem {

    public static final Parcelable.Creator<IncidentMenuItem> CREATOR = new SimpleCreator<>(IncidentMenuItem.class);

    private final Incident incident;

    public IncidentMenuItem(Incident incident) {
        // Every item built here has id 0. The label, sub label and icon are taken once at
        // construction and are not refreshed from the incident later.
        super(0, incident.getIncidentType().getMenuIcon(), incident.getTypeLabel(), incident.getShortDetails());
        this.incident = incident;
    }

    public IncidentMenuItem(Parcel in) {
        super(in);
        // The given class loader lets readParcelable load the concrete incident class recorded in
        // the Parcel.
        this.incident = in.readParcelable(Incident.SUBCLASSES.classLoader);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the superclass fields, matching the read order in the Parcel constructor.
        dest.writeParcelable(this.incident, flags);
    }

    @Override
    public View createView(View view, ViewGroup parent) {
        View result = super.createView(view, parent);

        final View labelView = result.findViewById(android.R.id.text1);
        if (labelView instanceof TextView) {
            // Unread incidents are shown in bold
            final boolean isRead = MoveCellar.getInstance(result.getContext(), ReadDocumentManager.class)
                    .isRead(incident.getId());
            // The style is worked out on every bind, so a recycled row returns to normal weight
            // once its incident is read.
            final int style = isRead ? Typeface.NORMAL : Typeface.BOLD;
            ((TextView) labelView).setTypeface(Typeface.create(((TextView) labelView).getTypeface(), style), style);
        }

        return result;
    }

    public Incident getIncident() {
        return incident;
    }

    @Override
    public boolean onClick(Context context, MenuFragment source, Menu menu, View view) {
        // The last argument joins the fragment class name with the incident id, for example the
        // name followed by 42 for incident 42, so it differs for each incident.
        source.getCallbacks().pushFragment(source, ViewIncidentFragment.createInstance(incident), ViewIncidentFragment.class.getName() + incident.getId());

        // The label under the clicked view is set to normal right away, without waiting for the
        // list to rebuild its rows.
        View labelView = view.findViewById(android.R.id.text1);

        if (labelView instanceof TextView) {
            final int style = Typeface.NORMAL;
            ((TextView) labelView).setTypeface(Typeface.create(((TextView) labelView).getTypeface(), style), style);
        }

        return true;
    }

}
