/*
 * Keeps the ringtone summary on the notification screen current: each new value is passed as a
 * string to updateRingtoneSummary and then accepted.
 */
package jp.co.telvitro.android.quake.prefs;

import android.preference.Preference;

final class NotificationPrefChangeListener implements Preference.OnPreferenceChangeListener {
	final PrefsNotificationActivity activity;

	/**
	 * コンストラクタ
	 * 
	 * @param activity
	 */
	NotificationPrefChangeListener(PrefsNotificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onPreferenceChange(Preference preference,
			Object newValue) {
		String uri = newValue.toString();
		activity.updateRingtoneSummary(uri);
		return true;
	}
}
