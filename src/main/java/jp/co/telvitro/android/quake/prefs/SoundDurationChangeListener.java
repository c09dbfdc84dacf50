/*
 * Validates the sound duration on the notification screen. The new value must parse as an integer
 * from 0 to 60; any other value shows an error dialog and the change is refused.
 */
package jp.co.telvitro.android.quake.prefs;

import android.app.AlertDialog;
import android.preference.Preference;

import jp.twiple.android.quake.R;

final class SoundDurationChangeListener implements Preference.OnPreferenceChangeListener {
	final PrefsNotificationActivity activity;

	/**
	 * コンストラクタ
	 * 
	 * @param activity
	 */
	SoundDurationChangeListener(PrefsNotificationActivity activity) {
		this.activity = activity;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * android.preference.Preference.OnPreferenceChangeListener#onPreferenceChange
	 * (android.preference.Preference, java.lang.Object)
	 */
	@Override
	public final boolean onPreferenceChange(Preference preference,
			Object newValue) {
		String s = newValue.toString();
		try {
			int duration = Integer.parseInt(s);
			// For example, "0" and "60" pass, while "61", "-1" or "abc" fall through to the
			// dialog.
			if (duration >= 0 && duration <= 60) {
				return true;
			}
		} catch (Exception e) {
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.prefs_push_sound_duration_title);
		builder.setMessage(R.string.prefs_push_sound_duration_error);
		builder.setPositiveButton("OK", new SoundDurationErrorClickListener(this));
		builder.show();

		// Returning false makes the preference keep its previous value.
		return false;
	}

}
