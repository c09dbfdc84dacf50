/*
 * Opens the condition editor from the condition list: each click starts PrefsCondEditActivity with
 * an explicit intent that carries no extras.
 */
package jp.co.telvitro.android.quake.prefs;

import android.content.Intent;
import android.view.View;

final class AddConditionClickListener implements View.OnClickListener {
	/**
	 * Owning list screen, used both as the intent's context and to start the editor.
	 */
	final PrefsConditionActivity activity;

	/**
	 * コンストラクタ
	 * 
	 * @param activity アクティビティ
	 */
	AddConditionClickListener(PrefsConditionActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		Intent intent = new Intent(
				activity,
				PrefsCondEditActivity.class
		);
		activity.startActivity(intent);
	}

}
