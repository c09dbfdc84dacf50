/*
 * Once text-to-speech reports initialization, checks that the engine supports the needed language:
 * Japanese when the default locale is Japan, and US English otherwise. If it is unsupported while
 * the checkbox is on, push_tts is turned off in storage and on screen, and an alert explains why.
 * The engine is shut down in every case, whatever status was reported.
 */
package jp.co.telvitro.android.quake.prefs;

import android.app.AlertDialog;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import jp.twiple.android.quake.R;

final class TtsInitListener implements TextToSpeech.OnInitListener {
	final PrefsNotificationActivity activity;

	/**
	 * 親をセットします。
	 * 
	 * @param activity
	 */
	TtsInitListener(PrefsNotificationActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onInit(int status) {
		Locale locale = Locale.getDefault();
		// isLanguageAvailable returns a negative code when the language is missing or unsupported.
		if ( (locale.equals(Locale.JAPAN) && activity.tts.isLanguageAvailable(Locale.JAPAN) < 0)
			|| 	(!locale.equals(Locale.JAPAN) && activity.tts.isLanguageAvailable(Locale.US) < 0)) {
			if (activity.ttsPreference.isChecked()) {
				// Written to shared preferences and to the checkbox, so the stored value and the
				// screen agree.
				activity.preferences.edit().putBoolean("push_tts", false).commit();
				activity.ttsPreference.setChecked(false);
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.prefs_push_tts_title);
				builder.setMessage(R.string.tts_not_supported);
				builder.setPositiveButton("OK", new TtsErrorClickListener(this));
				builder.show();
			}
		}
		activity.tts.shutdown();
	}
}
