// Stand-in for Urban Airship 3.x's notification builder type, which the app implements to turn a
// push into a notification.
package com.urbanairship.push;

import android.app.Notification;

import java.util.Map;

public interface PushNotificationBuilder {

	/** May give null: the push is then shown no notification. */
	Notification buildNotification(String alert, Map<String, String> extras);

	int getNextId(String alert, Map<String, String> extras);
}
