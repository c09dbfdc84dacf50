/*
 * Cancels the record fetch task, allowing interruption, when the user cancels its progress dialog,
 * so its result is not delivered to onPostExecute.
 */
package jp.co.telvitro.android.quake.ui;

import android.content.DialogInterface;

final class RecordFetchCancelListener implements DialogInterface.OnCancelListener {

	/** Instance of Task */
	final RecordFetchTask task;

	RecordFetchCancelListener(final RecordFetchTask recordFetchTask) {
		task = recordFetchTask;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		task.cancel(true);
	}
}
