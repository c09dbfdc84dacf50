/*
 * Builds the notification settings from prefs_notification and attaches change listeners to the
 * sound and duration entries. It keeps the ringtone entry's summary in step with the stored URI. A
 * TextToSpeech engine is created to check speech in two cases: in onCreate when speech is already
 * ticked, and when the box is ticked later. The preferences, checkbox and engine are
 * package-visible so that those listeners can use them.
 */
package jp.co.telvitro.android.quake.prefs;

import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.speech.tts.TextToSpeech;

import jp.twiple.android.quake.R;

/**
 * 通知設定。Sound, vibration and speech of the warning screen.
 */
public class PrefsNotificationActivity extends PreferenceActivity {
    SharedPreferences preferences;
    CheckBoxPreference ttsPreference;
    TextToSpeech tts;
    private Preference ringtonePreference;

    /**
     * "" is silent, the default URI shows the default label, and a URI that RingtoneManager
     * cannot resolve is also shown as silent.
     */
    final void updateRingtoneSummary(String uri) {
        // For example, "" shows the silent label, and the system ringtone URI shows the default
        // label without looking up a ringtone.
        if (uri.equals("")) {
            ringtonePreference.setSummary(R.string.silent);
        } else if (uri.equals("content://settings/system/ringtone")) {
            ringtonePreference.setSummary(R.string.prefs_default);
        } else {
            Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(uri));
            if (ringtone != null) {
                ringtonePreference.setSummary(ringtone.getTitle(this));
            } else {
                ringtonePreference.setSummary(R.string.silent);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        addPreferencesFromResource(R.xml.prefs_notification);
        ringtonePreference = findPreference("push_sound");
        ringtonePreference.setOnPreferenceChangeListener(new NotificationPrefChangeListener(this));
        ((EditTextPreference)findPreference("push_sound_duration")).setOnPreferenceChangeListener(new SoundDurationChangeListener(this));
        ((EditTextPreference)findPreference("push_vibrate_duration")).setOnPreferenceChangeListener(new VibrateDurationChangeListener(this));
        ttsPreference = (CheckBoxPreference)findPreference("push_tts");
        // On a fresh install the key is unset, so the default label is shown.
        updateRingtoneSummary(preferences.getString("push_sound", "content://settings/system/ringtone"));
        // A speech setting stored earlier is checked against the engine's languages.
        if (ttsPreference.isChecked()) {
            // The new engine replaces the one held in tts; this listener is a different class from
            // the one used when the box is ticked.
            tts = new TextToSpeech(this, new TtsStatusInitListener(this));
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Ticking speech checks that the engine speaks the needed language.
        if (preference == ttsPreference && ttsPreference.isChecked()) {
            tts = new TextToSpeech(this, new TtsInitListener(this));
        }
        // Passing on to super keeps the normal handling of every click.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
}
