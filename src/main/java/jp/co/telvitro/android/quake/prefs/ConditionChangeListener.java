/*
 * Refreshes the condition editor's summaries whenever one of its preferences changes, and accepts
 * every new value.
 */
package jp.co.telvitro.android.quake.prefs;

import android.preference.Preference;

final class ConditionChangeListener implements Preference.OnPreferenceChangeListener {
	final PrefsCondEditActivity activity;

	/**
	 * コンストラクタ
	 * @param activity 呼び出し元アクティビティ
	 */
	ConditionChangeListener(PrefsCondEditActivity activity) {
		this.activity = activity;
	}

	/**
	 * 設定値が変更された時に呼び出されます。
	 */
	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		activity.updateSummaries();
		// Returning true lets the preference store the new value.
		return true;
	}
}
