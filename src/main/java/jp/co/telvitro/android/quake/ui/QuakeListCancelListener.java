/*
 * Cancels the quake list load task, allowing interruption, when the user cancels its progress
 * dialog.
 */
package jp.co.telvitro.android.quake.ui;

import android.content.DialogInterface;

final class QuakeListCancelListener implements DialogInterface.OnCancelListener {

	/** Instance of Task */
	final QuakeListLoadTask task;

	QuakeListCancelListener(final QuakeListLoadTask quakeTask) {
		task = quakeTask;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		task.cancel(true);
	}
}
