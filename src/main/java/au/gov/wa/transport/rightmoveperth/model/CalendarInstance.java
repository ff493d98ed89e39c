/*
 * Holds one occurrence of a calendar event read from the calendar provider's instances. It keeps
 * that occurrence across parcels, sorts by start time and shows it as a map marker.
 * REQUIRED_FIELDS is the projection to query with. The cursor constructor then fills fields by
 * column name, and a location obtained elsewhere is passed in alongside. equals and hashCode both
 * use start time, title and calendar name.
 */
package au.gov.wa.transport.rightmoveperth.model;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.CalendarContract;

import au.com.bravarel.cellar.util.SimpleCreator;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.model.map.Displayable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Arrays;
import java.util.Locale;

import org.joda.time.format.DateTimeFormat;

/**
 * Represents an instance of an event in the calendar provider.
 */
public class CalendarInstance implements Comparable<CalendarInstance>, Displayable {

    /**
     * Null below Ice Cream Sandwich, where no projection is built.
     */
    public static String[] REQUIRED_FIELDS;
    public static final int COL_LOCATION;
    public static final Parcelable.Creator<CalendarInstance> CREATOR = new SimpleCreator<>(CalendarInstance.class);

    private long eventId;
    private String title;
    private String description;
    private String address;
    private long beginMillis;
    private long endMillis;
    private LatLng location;
    private String calendarName;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            REQUIRED_FIELDS = new String[]{
                    CalendarContract.Instances.EVENT_ID,
                    CalendarContract.Instances.TITLE,
                    CalendarContract.Instances.DESCRIPTION,
                    CalendarContract.Instances.EVENT_LOCATION,
                    CalendarContract.Instances.BEGIN,
                    CalendarContract.Instances.END,
                    CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
            };
        else
            REQUIRED_FIELDS = null;
        // Position of EVENT_LOCATION in REQUIRED_FIELDS, which is 3 with the array above, and 0 on
        // older versions.
        COL_LOCATION = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? Arrays.asList(REQUIRED_FIELDS).indexOf(CalendarContract.Instances.EVENT_LOCATION) : 0;
    }

    public CalendarInstance(Cursor c, /*nullable*/ LatLng location) {
        this.location = location;

        // walk through fields and set associated values
        String[] columns = c.getColumnNames();
        // Columns are matched by name, so their order in the cursor does not matter. Unknown
        // columns are skipped, and absent ones leave their fields at 0 or null.
        for (int i = 0; i < columns.length; i++) {
            switch (columns[i]) {
                case CalendarContract.Instances.EVENT_ID:
                    eventId = c.getLong(i);
                    break;
                case CalendarContract.Instances.TITLE:
                    title = c.getString(i);
                    break;
                case CalendarContract.Instances.DESCRIPTION:
                    description = c.getString(i);
                    break;
                case CalendarContract.Instances.EVENT_LOCATION:
                    address = c.getString(i);
                    break;
                case CalendarContract.Instances.BEGIN:
                    beginMillis = c.getLong(i);
                    break;
                case CalendarContract.Instances.END:
                    endMillis = c.getLong(i);
                    break;
                case CalendarContract.Instances.CALENDAR_DISPLAY_NAME:
                    calendarName = c.getString(i);
                    break;
            }
        }
    }

    /**
     * Reads in the exact order writeToParcel writes: three longs, four strings, then the location.
     */
    public CalendarInstance(Parcel parcel) {
        eventId = parcel.readLong();
        beginMillis = parcel.readLong();
        endMillis = parcel.readLong();
        title = parcel.readString();
        description = parcel.readString();
        address = parcel.readString();
        calendarName = parcel.readString();
        location = parcel.readParcelable(CalendarInstance.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(eventId);
        dest.writeLong(beginMillis);
        dest.writeLong(endMillis);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(address);
        dest.writeString(calendarName);
        dest.writeParcelable(location, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /*nullable*/
    public String getTitle() {
        return title;
    }

    /*nullable*/
    public String getDescription() {
        // An empty description is reported as null, so callers need only a null check.
        return description != null && description.length() > 0 ? description : null;
    }

    /*nullable*/
    public String getAddress() {
        return address;
    }

    /*nullable*/
    public LatLng getLocation() {
        return location;
    }

    public long getBeginMillis() {
        return beginMillis;
    }

    public long getEndMillis() {
        return endMillis;
    }

    /*nullable*/
    public String getCalendarName() {
        return calendarName;
    }

    public long getEventId() {
        return eventId;
    }

    public Uri getContentUri() {
        // Built from the event id, so it addresses the event itself, and every occurrence of a
        // recurring event gets the same URI.
        return ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s (%s)", title, address);
    }

    @Override
    public int compareTo(CalendarInstance another) {
        // Orders by start time ascending. Equal starts compare titles: a null title sorts first,
        // two null titles count as equal, and otherwise String.compareTo decides. For example,
        // with the same start and titles null and "Bus", the null one gives -1.
        return beginMillis == another.beginMillis ? (title == another.title ? 0 : title == null || another.title == null ? title != null ? 1 : -1 : title.compareTo(another.title)) : beginMillis < another.beginMillis ? -1 : 1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CalendarInstance that = (CalendarInstance) o;

        // Null-safe comparisons, where two null calendar names or two null titles count as equal.
        return beginMillis == that.beginMillis && !(calendarName != null ? !calendarName.equals(that.calendarName) : that.calendarName != null) && !(title != null ? !title.equals(that.title) : that.title != null);
    }

    @Override
    public int hashCode() {
        int result = title != null ? title.hashCode() : 0;
        // Folds the 64-bit start time into 32 bits by XORing its high and low halves, the same
        // folding Long.hashCode uses.
        result = 31 * result + (int) (beginMillis ^ (beginMillis >>> 32));
        result = 31 * result + (calendarName != null ? calendarName.hashCode() : 0);
        return result;
    }

    @Override
    public void addToMap(Context context, GoogleMap map) {
        // if we have a location then display
        if (location != null) {
            // create marker
            MarkerOptions mark = new MarkerOptions().position(location).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_favourite));
            if (title != null)
                mark.title(title);
            String snippet = getSubtitle();
            if (snippet != null)
                mark.snippet(snippet);

            // add to map
            map.addMarker(mark);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        // not supported
    }

    @Override
    public LatLngBounds getBounds() {
        // Bounds are a buffered box around the single point.
        return location != null ? Displayable.Util.bufferBounds(location) : null;
    }

    public String getSubtitle() {
        // Start time in the default locale's short date-time style. With an address, a comma and a
        // line break come before the address.
        String snippet = DateTimeFormat.shortDateTime().print(beginMillis);
        if (address != null)
            snippet = String.format(Locale.ENGLISH, "%s, \n%s", snippet, address);
        return snippet;
    }
}
