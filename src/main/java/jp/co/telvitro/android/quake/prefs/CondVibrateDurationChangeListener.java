/*
 * Validates a condition's vibration duration before it is stored. The new value must parse as an
 * integer from 0 to 60; any other value shows an error dialog and the change is refused.
 */
package jp.co.telvitro.android.quake.prefs;

import android.app.AlertDialog;
import android.preference.Preference;

import jp.twiple.android.quake.R;

final class CondVibrateDurationChangeListener implements Preference.OnPreferenceChangeListener {
	final PrefsCondEditActivity activity;

	/**
	 * コンストラクタ
	 * 
	 * @param activity
	 */
	CondVibrateDurationChangeListener(PrefsCondEditActivity activity) {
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
			// Returning true lets the preference store the value; for example "0" and "60" pass,
			// while "61" or an empty string fall through to the dialog.
			if (duration >= 0 && duration <= 60) {
				return true;
			}
		} catch (Exception e) {
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.prefs_push_vibrate_duration);
		builder.setMessage(R.string.prefs_push_vibrate_duration_error);
		builder.setPositiveButton("OK", new CondVibrateDurationErrorClickListener(this));
		builder.show();

		// Returning false makes the preference drop the new value and keep the previous one.
		return false;
	}

}
