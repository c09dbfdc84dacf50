/*
 * Handles text-to-speech initialization by its status. On success, it checks for Japanese when the
 * default locale is Japan and US English otherwise; if that language is unsupported while the
 * checkbox is on, push_tts is turned off in storage and on screen, and an alert is shown. The
 * engine is then shut down. On failure, only the checkbox is cleared.
 */
package jp.co.telvitro.android.quake.prefs;

import android.app.AlertDialog;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import jp.twiple.android.quake.R;

final class TtsStatusInitListener implements TextToSpeech.OnInitListener {
	final PrefsNotificationActivity activity;

	/**
	 * 親をセットします。
	 * 
	 * @param activity
	 */
	TtsStatusInitListener(PrefsNotificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			Locale locale = Locale.getDefault();
			// isLanguageAvailable returns a negative code when the language is missing or
			// unsupported.
			if ( (locale.equals(Locale.JAPAN) && activity.tts.isLanguageAvailable(Locale.JAPAN) < 0)
				|| 	(!locale.equals(Locale.JAPAN) && activity.tts.isLanguageAvailable(Locale.US) < 0)) {
				if (activity.ttsPreference.isChecked()) {
					activity.preferences.edit().putBoolean("push_tts", false).commit();
					activity.ttsPreference.setChecked(false);
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(R.string.prefs_push_tts_title);
					builder.setMessage(R.string.tts_not_supported);
					builder.setPositiveButton("OK", new TtsStatusErrorClickListener(this));
					builder.show();
				}
			}
			activity.tts.shutdown();
		} else {
			// Only the checkbox changes here; push_tts in storage is not written and the engine is
			// not shut down.
			activity.ttsPreference.setChecked(false);
		}
	}
}
