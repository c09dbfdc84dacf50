/*
 * Closes the condition editor when clicked by finishing the activity; nothing is saved on this
 * path.
 */
package jp.co.telvitro.android.quake.prefs;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
	final PrefsCondEditActivity activity;

	/**
	 * コンストラクタ
	 * 
	 * @param activity アクティビティ
	 */
	CancelClickListener(PrefsCondEditActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		activity.finish();
	}
}
