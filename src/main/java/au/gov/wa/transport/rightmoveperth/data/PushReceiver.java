package au.gov.wa.transport.rightmoveperth.data;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;

import au.gov.wa.transport.rightmoveperth.MainActivity;
import au.gov.wa.transport.rightmoveperth.MoveCellar;
import au.gov.wa.transport.rightmoveperth.R;
import au.gov.wa.transport.rightmoveperth.RightMove;
import au.gov.wa.transport.rightmoveperth.model.cellar.Incident;

import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushNotificationBuilder;

import java.util.Map;

/**
 * Shows pushes as the user's {@link PushPreferences} allow and opens the incidents they name.
 * <p>
 * A push's extras: {@link #PUSH_NOTIFICATION} (a Notification docid: an incident on the user's
 * routes), else {@link #PUSH_INCIDENT} (an Incident docid: an event for everyone), and
 * {@link #PUSH_INCIDENT_TYPE} (the incident type id, for the icon).
 * <p>
 * An opened push starts MainActivity with {@link #ACTION_INCIDENTS} and either
 * {@link #EXTRA_NOTIFICATIONS} (String[] of Notification docids, for
 * NotificationIncidentFragment.createInstance) or {@link #EXTRA_INCIDENT} (an Incident docid, for
 * ViewIncidentFragment.createInstance).
 */
public class PushReceiver extends BroadcastReceiver implements PushNotificationBuilder {
    public static final String PUSH_NOTIFICATION = "notification";
    public static final String PUSH_INCIDENT = "incident";
    public static final String PUSH_INCIDENT_TYPE = "incident_type";

    public static final String ACTION_INCIDENTS = "au.gov.wa.transport.rightmoveperth.incidents";
    public static final String EXTRA_NOTIFICATIONS = "notifications";
    public static final String EXTRA_INCIDENT = "incident";

    private static final String NOTIFICATIONS = "push_notifications";
    private static final String GLOBAL_NOTIFICATIONS = "push_global_notifications";

    private final Context context;

    /** For the system, which delivers the pushes. */
    public PushReceiver() {
        this(null);
    }

    public PushReceiver(Context context) {
        this.context = context;
    }

    private MoveCellar cellar() {
        // Built by the system, this receiver has no context of its own
        return context == null ? RightMove.CELLAR : MoveCellar.getInstance(context);
    }

    public PushNotificationBuilder getBuilder() {
        return this;
    }

    public PushPreferences getPreferences() {
        SharedPreferences prefs = cellar().getPreferences();
        return new PushPreferences().setNotifications(prefs.getBoolean(NOTIFICATIONS, true))
                .setGlobalNotifications(prefs.getBoolean(GLOBAL_NOTIFICATIONS, true));
    }

    public void setPreferences(Context context, PushPreferences preferences) {
        MoveCellar.getInstance(context).getPreferences().edit()
                .putBoolean(NOTIFICATIONS, preferences.hasNotifications())
                .putBoolean(GLOBAL_NOTIFICATIONS, preferences.hasGlobalNotifications()).commit();
    }

    @Override
    public Notification buildNotification(String alert, Map<String, String> extras) {
        PushPreferences prefs = getPreferences();
        if (extras.get(PUSH_NOTIFICATION) != null ? !prefs.hasNotifications() : !prefs.hasGlobalNotifications()) {
            return null;
        }
        Context context = cellar().getContext();
        return new NotificationCompat.Builder(context)
                .setSmallIcon(Incident.IncidentType.fromId(extras.get(PUSH_INCIDENT_TYPE)).getNotificationIcon())
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(alert)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(alert))
                .setAutoCancel(true)
                .build();
    }

    /**
     * A push about the same notification or incident replaces the one shown.
     */
    @Override
    public int getNextId(String alert, Map<String, String> extras) {
        String id = extras.get(PUSH_NOTIFICATION);
        if (id == null) {
            id = extras.get(PUSH_INCIDENT);
        }
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PushManager.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
            Intent main = new Intent(context, MainActivity.class).setAction(ACTION_INCIDENTS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            String notification = intent.getStringExtra(PUSH_NOTIFICATION);
            if (notification != null) {
                main.putExtra(EXTRA_NOTIFICATIONS, new String[]{notification});
            } else {
                main.putExtra(EXTRA_INCIDENT, intent.getStringExtra(PUSH_INCIDENT));
            }
            context.startActivity(main);
        }
    }

    /**
     * Which pushes the user wants: incidents on their routes, and events for everyone.
     */
    public static final class PushPreferences {
        private boolean notifications;
        private boolean globalNotifications;

        public boolean hasNotifications() {
            return notifications;
        }

        public boolean hasGlobalNotifications() {
            return globalNotifications;
        }

        public PushPreferences setNotifications(boolean notifications) {
            this.notifications = notifications;
            return this;
        }

        public PushPreferences setGlobalNotifications(boolean globalNotifications) {
            this.globalNotifications = globalNotifications;
            return this;
        }
    }
}
