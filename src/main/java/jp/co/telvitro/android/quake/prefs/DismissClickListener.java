/*
 * Dialog button handler for the condition list screen that takes no action, so pressing the button
 * only closes the dialog.
 */
package jp.co.telvitro.android.quake.prefs;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
	final PrefsConditionActivity activity;

	/**
	 * コンストラクタ
	 * @param activity アクティビティ
	 */
	DismissClickListener(PrefsConditionActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
