/*
 * Dialog button handler that empties the list screen's conditions collection and then requeries
 * its cursor so the list reloads.
 */
package jp.co.telvitro.android.quake.prefs;

import android.content.DialogInterface;

final class ConditionRefreshClickListener implements DialogInterface.OnClickListener {
	final PrefsConditionActivity activity;

	/**
	 * コンストラクタ
	 * @param activity アクティビティ
	 */
	ConditionRefreshClickListener(PrefsConditionActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
			activity.conditions.clear();
			activity.cursor.requery();
	}
}
