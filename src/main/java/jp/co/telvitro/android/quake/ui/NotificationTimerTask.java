package jp.co.telvitro.android.quake.ui;

import java.util.TimerTask;

/**
 * TimerTask for showing user notifications.
 */
final class NotificationTimerTask extends TimerTask {

	/** Instance of Activity */
	final WarningActivity activity;

	NotificationTimerTask(WarningActivity warningActivity) {
		activity = warningActivity;
	}

	@Override
	public final void run() {
		// Work from the timer thread is posted to the activity's handler so that the UI calls run
		// on the main thread.
		activity.handler.post(new ShowNotificationRunnable(this));
	}
}
