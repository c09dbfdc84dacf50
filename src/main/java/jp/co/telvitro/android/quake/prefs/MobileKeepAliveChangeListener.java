/*
 * Validates the mobile keep-alive setting on the advanced screen. Only integers from 3 to 60 are
 * accepted; any other value shows an error dialog and the change is refused.
 */
package jp.co.telvitro.android.quake.prefs;

import android.app.AlertDialog;
import android.preference.Preference;

import jp.twiple.android.quake.R;

final class MobileKeepAliveChangeListener implements Preference.OnPreferenceChangeListener {
	final PrefsAdvancedActivity activity;

	/**
	 * コンストラクタ
	 * 
	 * @param activity
	 */
	MobileKeepAliveChangeListener(PrefsAdvancedActivity activity) {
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
			// For example, "3" and "60" pass, while "2", "0" or an empty string fall through to
			// the dialog.
			if (duration >= 3 && duration <= 60) {
				return true;
			}
		} catch (Exception e) {
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.prefs_push_mobile_keep_alive);
		builder.setMessage(R.string.prefs_push_keepalive_error);
		builder.setPositiveButton("OK", new MobileKeepAliveErrorClickListener(this));
		builder.show();

		// Returning false keeps the previously stored value.
		return false;
	}

}
