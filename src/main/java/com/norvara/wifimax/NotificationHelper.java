/*
 * Posts and removes one status-bar notification for the given activity, titled with the app name,
 * cleared when tapped, using the default lights. Tapping it relaunches the activity class that
 * created the helper. Both methods use id 0, so a second show replaces the first and cancel
 * removes whichever is shown.
 */
package com.norvara.wifimax;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class NotificationHelper {

	private Activity activity;

	public NotificationHelper(Activity activity) {
		this.activity = activity;
	}

	public void showNotification() {
		@SuppressWarnings("static-access")
		NotificationManager manager = (NotificationManager) activity
				.getSystemService(activity.NOTIFICATION_SERVICE);

		NotificationCompat.Builder myBuilder = new NotificationCompat.Builder(
				activity);
		myBuilder.setSmallIcon(R.drawable.ic_notify_top);
		myBuilder.setContentTitle(activity.getResources().getString(
				R.string.app_name));
		myBuilder.setContentText(activity.getResources().getString(
				R.string.notification_sub_title));
		myBuilder.setAutoCancel(true);
		myBuilder.setDefaults(Notification.DEFAULT_LIGHTS);

		// Built from the activity's runtime class, so the tap reopens whichever activity owns this
		// helper.
		Intent intent = new Intent(activity, activity.getClass());
		PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		myBuilder.setContentIntent(pendingIntent);

		Notification notification = myBuilder.build();

		manager.notify(0, notification);
	}

	@SuppressWarnings("static-access")
	public void cancelNotification() {
		NotificationManager manager = (NotificationManager) activity
				.getSystemService(activity.NOTIFICATION_SERVICE);
		manager.cancel(0);
	}

}
