/*
 * Saves the edited condition through PrefsCondEditActivity.saveCondition, then closes the editor.
 * The save comes first, so the editor is finished only after the save call returns.
 */
package jp.co.telvitro.android.quake.prefs;

import android.view.View;

final class SaveConditionClickListener implements View.OnClickListener {
	final PrefsCondEditActivity activity;

	/**
	 * コンストラクタ
	 * 
	 * @param activity アクティビティ
	 */
	SaveConditionClickListener(PrefsCondEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		PrefsCondEditActivity.saveCondition(activity);
		activity.finish();
	}
}
