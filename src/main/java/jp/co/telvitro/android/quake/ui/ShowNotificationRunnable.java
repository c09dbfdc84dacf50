/*
 * Closes the warning screen and posts a status-bar notification giving the time and place of its
 * quake; tapping the notification opens the quake detail screen. NotificationTimerTask posts this
 * runnable through the activity's handler.
 */
package jp.co.telvitro.android.quake.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import jp.co.telvitro.android.quake.AppEnvironment;
import jp.twiple.android.quake.R;

final class ShowNotificationRunnable implements Runnable {

	/** Instance of Task */
	final NotificationTimerTask timerTask;

	ShowNotificationRunnable(NotificationTimerTask notificationTimerTask) {
		timerTask = notificationTimerTask;
	}

	@Override
	public final void run() {
		timerTask.activity.finish();

		String timeString = timerTask.activity.quake.formatTime("kk:mm");
		String placeString = timerTask.activity.quake
				.getLocationName(timerTask.activity);
		String message = String
				.format(timerTask.activity.getString(R.string.notification_quake),
						timeString, placeString);

		long when = System.currentTimeMillis();
		Notification notification = new Notification(R.drawable.icon, message,
				when);
		// Auto-cancel removes the notification once it is tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		String title = timerTask.activity.getString(R.string.app_name);

		Intent detailIntent;
		// The map-based detail screen is used only where maps are available; otherwise the web
		// view one is used.
		if (AppEnvironment.isMapsAvailable()) {
			detailIntent = new Intent(timerTask.activity,
					QuakeDetailMapViewActivity.class);
		} else {
			detailIntent = new Intent(timerTask.activity,
					QuakeDetailWebViewActivity.class);
		}
		detailIntent.putExtra("quake", timerTask.activity.quake);

		// Request code 0 with FLAG_UPDATE_CURRENT makes a repeat notification reuse the same
		// pending intent, updated with this quake's extras.
		PendingIntent contentIntent = PendingIntent.getActivity(
				timerTask.activity, 0, detailIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(timerTask.activity, title, message,
				contentIntent);

		NotificationManager notificationManager = (NotificationManager) timerTask.activity
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 11 makes a newer warning replace the previous notification instead of
		// adding another.
		notificationManager.notify(11, notification);
	}
}
