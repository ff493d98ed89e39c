// Stand-in for Urban Airship 3.x's PushManager. No push service is reached: the ids are made once
// and kept in preferences, and deliverPush plays a push arriving (a test's entry point).
package com.urbanairship.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.urbanairship.UAirship;

import java.util.Map;
import java.util.UUID;

public final class PushManager {

	public static final String ACTION_PUSH_RECEIVED = "com.urbanairship.push.PUSH_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "com.urbanairship.push.NOTIFICATION_OPENED";
	public static final String EXTRA_ALERT = "com.urbanairship.push.ALERT";
	public static final String EXTRA_NOTIFICATION_ID = "com.urbanairship.push.NOTIFICATION_ID";

	private static PushManager shared;

	private final Context context;
	private Class<? extends BroadcastReceiver> intentReceiver;
	private PushNotificationBuilder notificationBuilder;

	private PushManager(Context context) {
		this.context = context;
	}

	public static synchronized PushManager shared() {
		Context context = UAirship.shared().getApplicationContext();
		if (shared == null || shared.context != context) {
			shared = new PushManager(context);
		}
		return shared;
	}

	public void setIntentReceiver(Class<? extends BroadcastReceiver> intentReceiver) {
		this.intentReceiver = intentReceiver;
	}

	public void setNotificationBuilder(PushNotificationBuilder notificationBuilder) {
		this.notificationBuilder = notificationBuilder;
	}

	public String getAPID() {
		return keptId("apid");
	}

	public String getGcmId() {
		return keptId("gcm_id");
	}

	private synchronized String keptId(String key) {
		SharedPreferences prefs = context.getSharedPreferences("com.urbanairship.push", Context.MODE_PRIVATE);
		String id = prefs.getString(key, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(key, id).commit();
		}
		return id;
	}

	/**
	 * Builds the notification with the set builder and posts it, its content intent broadcasting
	 * ACTION_NOTIFICATION_OPENED; then broadcasts ACTION_PUSH_RECEIVED. Both go to the intent
	 * receiver with the alert, the extras and the notification id.
	 */
	public void deliverPush(Context context, String alert, Map<String, String> extras) {
		Intent push = new Intent(ACTION_PUSH_RECEIVED).putExtra(EXTRA_ALERT, alert);
		for (Map.Entry<String, String> extra : extras.entrySet()) {
			push.putExtra(extra.getKey(), extra.getValue());
		}
		if (intentReceiver != null) {
			push.setClass(context, intentReceiver);
		}
		if (notificationBuilder != null) {
			int id = notificationBuilder.getNextId(alert, extras);
			Notification notification = notificationBuilder.buildNotification(alert, extras);
			if (notification != null) {
				push.putExtra(EXTRA_NOTIFICATION_ID, id);
				Intent opened = new Intent(push).setAction(ACTION_NOTIFICATION_OPENED);
				notification.contentIntent = PendingIntent.getBroadcast(context, id, opened,
						PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
			}
		}
		if (intentReceiver != null) {
			context.sendBroadcast(push);
		}
	}
}
