/*
 * Turns a list of Notification docids, as a push hands them over, into the Incident documents they
 * point to. It fetches the notifications first and collects their incident ids without duplicates
 * and in order. It then fetches those incidents in one call. makeArgs and the constructor share
 * the bundle key that carries the ids.
 */
package au.gov.wa.transport.rightmoveperth.loaders;

import android.content.Context;
import android.os.Bundle;

import au.com.bravarel.cellar.util.BasicLoader;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;
import au.gov.wa.transport.rightmoveperth.model.cellar.Notification;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the incidents that Notification documents name, in the notifications' order.
 */
public class NotificationIncidentLoader extends BasicLoader<List<Incident>> {
    public static final int ID = R.id.loader_incidents_notif;
    private static final String NOTIFICATIONS = "notifications";
    private final String[] notificationIds;

    public static Bundle makeArgs(String[] notificationIds) {
        Bundle args = new Bundle();
        args.putStringArray(NOTIFICATIONS, notificationIds);
        return args;
    }

    public NotificationIncidentLoader(Context context, Bundle args) {
        super(context, 120);
        // The array must have been put there by makeArgs, because safeLoadInBackground builds a
        // list from it without a null check.
        notificationIds = args.getStringArray(NOTIFICATIONS);
    }

    @Override
    protected List<Incident> safeLoadInBackground() {
        MoveCellar cellar = MoveCellar.getInstance(getContext());
        // A LinkedHashSet drops repeats but keeps the order in which ids are first seen. If
        // notifications A, B and C name incidents x, y and x, the ids are [x, y].
        Set<String> incidentIds = new LinkedHashSet<>();
        for (Notification notification : cellar.getAll(Notification.class, Arrays.asList(notificationIds))) {
            // A notification without an incident adds no id.
            if (notification.getIncidentId() != null) {
                incidentIds.add(notification.getIncidentId());
            }
        }
        // Copied into a fresh ArrayList so the result is a list this loader owns.
        return new ArrayList<>(cellar.getAll(Incident.class, new ArrayList<>(incidentIds)));
    }
}
