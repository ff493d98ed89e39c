/*
 * Loads up to ten upcoming calendar events from the device's visible calendars, keeping only
 * events whose location geocodes to a point inside Config.PERTH. loadInBackground takes the ICS
 * path only on Ice Cream Sandwich or later and returns an empty list otherwise. The ICS path first
 * reads the ids of matching calendars. It then queries each calendar's instances over the coming
 * week and geocodes each event's location through GoogleClient. Accepted instances collect in a
 * TreeSet, whose ordering decides which ten are kept.
 */
package au.gov.wa.transport.rightmoveperth.loaders;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Instances;

import au.com.bravarel.cellar.util.BasicLoader;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.data.GoogleClient;
import au.gov.wa.transport.rightmoveperth.model.CalendarInstance;
import au.gov.wa.transport.rightmoveperth.model.google.ApiException;
import au.gov.wa.transport.rightmoveperth.util.Config;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NavigableSet;
import java.util.TimeZone;
import java.util.TreeSet;

import org.joda.time.DateTimeUtils;

public class CalendarLoader extends BasicLoader<List<CalendarInstance>> {
    public static final int ID = R.id.loader_calendar;
    public static final String[] CALENDARS_PROJECTION = {
            BaseColumns._ID,
    };
    /**
     * The selection depends on the API level. From Jelly Bean MR1 a calendar must be visible and
     * pass its primary flag, with owner-equals-account used only when that flag is null. On Ice
     * Cream Sandwich only the owner test applies. Below that the selection is null, but
     * loadInBackground never queries there.
     */
    @SuppressWarnings("deprecation")
    public static String CALENDARS_SELECTION;
    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            CALENDARS_SELECTION = String.format(Locale.ENGLISH, "%s and coalesce(%s, %s = %s)", Calendars.VISIBLE, Calendars.IS_PRIMARY, Calendars.OWNER_ACCOUNT, Calendars.ACCOUNT_NAME);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            CALENDARS_SELECTION = String.format(Locale.ENGLISH, "%s and (%s = %s)", Calendars.VISIBLE, Calendars.OWNER_ACCOUNT, Calendars.ACCOUNT_NAME);
        } else {
            CALENDARS_SELECTION = null;
        }
    }
    public static final String INSTANCES_SELECTION = Instances.CALENDAR_ID + " = ?";
    /**
     * This cap is applied twice: to accepted instances per calendar and to the final merged list.
     */
    public static final int INSTANCES_MAX_NUMBER = 10;
    public static final String[] INSTANCES_PROJECTION = CalendarInstance.REQUIRED_FIELDS;

    public CalendarLoader(Context context) {
        super(context, 120);
    }

    @Override
    public List<CalendarInstance> loadInBackground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return loadInBackgroundICS();
        } else {
            return Collections.emptyList();
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public List<CalendarInstance> loadInBackgroundICS() {
        // Instances follow CalendarInstance's own ordering, and two that compare equal keep only
        // one entry.
        NavigableSet<CalendarInstance> ordered = new TreeSet<>();
        CalendarInstance instance;
        LatLng location;
        String locationDescription;
        GoogleClient googleClient;
        Cursor cursor = null;
        try {
            ContentResolver resolver = getContext().getContentResolver();

            // query user visible calendars
            cursor = resolver.query(Calendars.CONTENT_URI, CALENDARS_PROJECTION, CALENDARS_SELECTION, null, null);
            // No cursor when the provider can't be reached: there are no calendars to read.
            if (cursor == null) {
                return Collections.emptyList();
            }
            // The array is sized by the row count, so every returned calendar id gets a slot.
            long[] calendarIds = new long[cursor.getCount()];
            int c = 0;
            while (cursor.moveToNext()) {
                calendarIds[c] = cursor.getLong(0);
                c++;
            }
            // Closed here because the same variable is reused for each instances query below.
            cursor.close();

            // get geolocations of instances in the next week, in the device's local days as the
            // provider counts them
            long now = System.currentTimeMillis();
            // Adding the default zone's offset shifts UTC millis to local wall time before the
            // conversion, so the start is today's local Julian day. For example, with a +8 hour
            // offset, 20:00 UTC counts as the next local day. The end is seven days later.
            int startJulianDay = (int) DateTimeUtils.toJulianDayNumber(now + TimeZone.getDefault().getOffset(now));
            int endJulianDay = startJulianDay + 7;

            String[] args = new String[1];
            Uri uri;
            int instances;
            for (long calendarId : calendarIds) {
                instances = 0;

                args[0] = Long.toString(calendarId);
                uri = CalendarLoader.makeInstancesUri(startJulianDay, endJulianDay);
                cursor = resolver.query(uri, INSTANCES_PROJECTION, INSTANCES_SELECTION, args, Instances.BEGIN);
                if (cursor == null) {
                    continue;
                }

                // Only accepted instances count toward the cap. Rows with no location, a failed
                // lookup or a point outside Perth are skipped without counting.
                while (cursor.moveToNext() && instances < CalendarLoader.INSTANCES_MAX_NUMBER) {
                    locationDescription = cursor.getString(CalendarInstance.COL_LOCATION);

                    if (locationDescription != null && locationDescription.length() > 0) {
                        googleClient = MoveCellar.getInstance(getContext(), GoogleClient.class);
                        try {
                            location = googleClient.getLocation(locationDescription, false);
                        } catch (ApiException e) {
                            // This event is left out; the other events and calendars still load.
                            location = null;
                        }

                        // Events that geocode outside the Config.PERTH area are dropped.
                        if (location != null && Config.PERTH.contains(location)) {
                            instance = new CalendarInstance(cursor, location);
                            ordered.add(instance);
                            instances++;
                        }
                    }
                }

                cursor.close();
                // Setting it to null stops the finally block from closing an already closed
                // cursor.
                cursor = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        //take first 10
        List<CalendarInstance> localized;
        // Example: three calendars yielding four instances each put twelve in the set, and only
        // the first ten in set order are copied.
        if (ordered.size() > CalendarLoader.INSTANCES_MAX_NUMBER) {
            localized = new ArrayList<>(CalendarLoader.INSTANCES_MAX_NUMBER);
            for (Iterator<CalendarInstance> iter = ordered.iterator(); iter.hasNext(); ) {
                instance = iter.next();
                localized.add(instance);
                if (localized.size() >= CalendarLoader.INSTANCES_MAX_NUMBER) {
                    break;
                }
            }
        } else {
            localized = new ArrayList<>(ordered);
        }
        return localized;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static Uri makeInstancesUri(int startDay, int endDay) {
        // Appends the start and end Julian days as path segments, the form the by-day instances
        // URI expects.
        Uri.Builder builder = Instances.CONTENT_BY_DAY_URI.buildUpon();
        ContentUris.appendId(builder, startDay);
        ContentUris.appendId(builder, endDay);

        return builder.build();
    }
}
