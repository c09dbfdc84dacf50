/*
 * Edits one notification condition, loaded from ConditionRepository by the id extra, and uses the
 * default shared preferences as scratch storage for the preference widgets. onCreate loads the
 * Condition and writes its values into the widgets and their stored keys. onDestroy removes those
 * keys again. Location and distance are not widgets: they are held in the condition object, chosen
 * in PrefsAddressActivity and the distance activities, and brought back through onActivityResult.
 * saveCondition copies the widget values back into the condition and stores it. The save and
 * cancel buttons are wired to listener classes built with this activity.
 */
package jp.co.telvitro.android.quake.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.widget.Button;

import jp.co.telvitro.android.quake.AppEnvironment;
import jp.co.telvitro.android.quake.model.ConditionRepository;
import jp.co.telvitro.android.quake.model.vo.Condition;
import jp.twiple.android.quake.R;

public class PrefsCondEditActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * The id from the launching intent, or -1 when none is given; either way it is passed to
     * getCondition.
     */
    private int conditionId = -1;
    EditTextPreference namePref;
    ListPreference intensityPref;
    ListPreference magnitudePref;
    private Preference distancePref;
    private Preference locationPref;
    CheckBoxPreference lastKnownPref;
    CheckBoxPreference overridePref;
    RingtonePreference ringtonePref;
    EditTextPreference durationPref;
    SeekBarPreference volumePref;
    EditTextPreference vibratePref;
    /**
     * Loaded in onCreate. It holds latitude, longitude and maxDistance between picker results, and
     * receives the widget values in saveCondition.
     */
    Condition condition;

    /**
     * Rebuilds every summary and the enabled state of the notification widgets. It runs on any
     * shared preference change and after a new distance arrives.
     */
    final void updateSummaries() {
        namePref.setSummary(namePref.getText());
        intensityPref.setSummary(intensityPref.getEntry() + " " + getString(R.string.and_over));
        magnitudePref.setSummary(magnitudePref.getEntry() + " " + getString(R.string.and_over));
        // maxDistance is text in km. "0" shows R.string.disabled; otherwise, for example, "50"
        // shows as 50km followed by R.string.or_under.
        if (condition.maxDistance.equals("0")) {
            distancePref.setSummary(R.string.disabled);
        } else {
            distancePref.setSummary(condition.maxDistance + "km " + getString(R.string.or_under));
        }
        
        // The four sound and vibration widgets are usable only while the override box is checked.
        if (overridePref.isChecked()) {
            ringtonePref.setEnabled(true);
            durationPref.setEnabled(true);
            volumePref.setEnabled(true);
            vibratePref.setEnabled(true);
        } else {
            ringtonePref.setEnabled(false);
            durationPref.setEnabled(false);
            volumePref.setEnabled(false);
            vibratePref.setEnabled(false);
        }

        // The ringtone is read from its storage key, with the default ringtone URI used when the
        // key is unset.
        String ringtoneUriString = ringtonePref.getSharedPreferences().getString(
                "notification_ringtone", 
                "content://settings/system/ringtone");
        // An empty value shows R.string.silent. The default URI shows R.string.prefs_default. A
        // URI that RingtoneManager cannot resolve also shows silent, and any other URI shows the
        // ringtone's title.
        if (!ringtoneUriString.equals("")) {
            Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(ringtoneUriString));
            if (ringtoneUriString.equals("content://settings/system/ringtone")) {
                ringtonePref.setSummary(R.string.prefs_default);
            } else if (ringtone != null) {
                ringtonePref.setSummary(ringtone.getTitle(this));
            } else {
                ringtonePref.setSummary(R.string.silent);
            }
        } else {
            ringtonePref.setSummary(R.string.silent);
        }
        
        String duration = durationPref.getText();
        // "0" shows R.string.prefs_disable_loop; any other text is shown in seconds, for example
        // "5" followed by R.string.sec. Vibrate below follows the same rule.
        if (duration.equals("0")) {
            durationPref.setSummary(R.string.prefs_disable_loop);
        } else {
            durationPref.setSummary(duration + getString(R.string.sec));
        }
        
        String vibrate = vibratePref.getText();
        if (vibrate.equals("0")) {
            vibratePref.setSummary(R.string.disabled);
        } else {
            vibratePref.setSummary(vibrate + getString(R.string.sec));
        }
    }

    // Copies the edited preference values into the condition and stores it
    static void saveCondition(PrefsCondEditActivity activity) {
        // Location and maxDistance are not copied here, because onActivityResult writes them into
        // condition directly; they are saved as last picked.
        ConditionRepository repository = new ConditionRepository(activity);
        activity.condition.label = activity.namePref.getText();
        activity.condition.intensity = activity.intensityPref.getValue();
        activity.condition.magnitude = activity.magnitudePref.getValue();
        activity.condition.useLastKnownLocation = activity.lastKnownPref.isChecked();
        activity.condition.notificationOverride = activity.overridePref.isChecked();
        // The ringtone is read from storage with the same default URI that updateSummaries uses.
        activity.condition.notificationRingtone = activity.ringtonePref.getSharedPreferences()
                .getString("notification_ringtone", "content://settings/system/ringtone");
        activity.condition.notificationDuration = activity.durationPref.getText();
        // The seek bar's int value is kept in the condition as text.
        activity.condition.notificationVolume = String.valueOf(activity.volumePref.getValue());
        activity.condition.notificationVibrate = activity.vibratePref.getText();
        repository.saveCondition(activity.condition);
        repository.close();
    }

    private void updateLocationSummary() {
        // A location counts as set only when both coordinates are non-zero. The raw pair is shown
        // at once, and AddressSummaryTask is started with the preference and the pair.
        if (condition.latitude != 0 && condition.longitude != 0) {
            locationPref.setSummary(String.valueOf(condition.latitude) + ", " + String.valueOf(condition.longitude));
            new AddressSummaryTask(this, locationPref).execute(new Double[] { condition.latitude, condition.longitude });
        } else {
            locationPref.setSummary(R.string.not_configured);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 0 is the address picker and 1 is the distance picker, matching the calls in
        // onPreferenceTreeClick.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                double lat = data.getDoubleExtra("lat", 0.0);
                double lng = data.getDoubleExtra("lng", 0.0);
                // A zero latitude or longitude is treated as no result, the same test
                // updateLocationSummary uses, so the previous location is kept.
                if (lat == 0 || lng == 0) return;
                condition.latitude = lat;
                condition.longitude = lng;
                updateLocationSummary();
            }
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The distance arrives as an int extra (default 0) and is stored as its text form;
                // 0 then shows as disabled.
                int distance = data.getIntExtra("distance", 0);
                condition.maxDistance = String.valueOf(distance);
                // Called directly because maxDistance is not a stored preference, so no change
                // listener fires for it.
                updateSummaries();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        conditionId = getIntent().getIntExtra("id", -1);

        setContentView(R.layout.prefs_condition);
        addPreferencesFromResource(R.xml.prefs_condition);
        namePref = (EditTextPreference)findPreference("condition_name");
        intensityPref = (ListPreference)findPreference("condition_intensity");
        magnitudePref = (ListPreference)findPreference("condition_magnitude");
        distancePref = findPreference("condition_distance");
        locationPref = findPreference("condition_location");
        lastKnownPref = (CheckBoxPreference)findPreference("condition_lastknown");
        overridePref = (CheckBoxPreference)findPreference("notification_override");
        ringtonePref = (RingtonePreference)findPreference("notification_ringtone");
        durationPref = (EditTextPreference)findPreference("notification_duration");
        volumePref = (SeekBarPreference)findPreference("notification_volume");
        vibratePref = (EditTextPreference)findPreference("notification_vibrate");
        
        Button saveButton = (Button)findViewById(R.id.save);
        saveButton.setOnClickListener(new SaveConditionClickListener(this));
        Button cancelButton = (Button)findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new CancelClickListener(this));
        
        // These listeners see a new value before it is stored; the resulting shared preference
        // change then refreshes summaries through onSharedPreferenceChanged.
        ringtonePref.setOnPreferenceChangeListener(new ConditionChangeListener(this));
        vibratePref.setOnPreferenceChangeListener(new CondVibrateDurationChangeListener(this));
        durationPref.setOnPreferenceChangeListener(new CondSoundDurationChangeListener(this));
        
        ConditionRepository repository = new ConditionRepository(this);
        // The result is used without a null check, so onCreate relies on getCondition returning a
        // Condition for every id, including -1.
        condition = repository.getCondition(conditionId);
        repository.close();
        
        // An empty label is replaced by R.string.new_condition before it reaches the name widget.
        if (condition.label.equals("")) condition.label = getString(R.string.new_condition);
        namePref.setText(condition.label);
        intensityPref.setValue(condition.intensity);
        magnitudePref.setValue(condition.magnitude);
        lastKnownPref.setChecked(condition.useLastKnownLocation);
        overridePref.setChecked(condition.notificationOverride);
        // RingtonePreference has no value setter, so the condition's URI is written straight to
        // its key. The commit makes it readable by updateSummaries below.
        SharedPreferences.Editor editor = ringtonePref.getEditor();
        editor.putString("notification_ringtone", condition.notificationRingtone);
        editor.commit();
        durationPref.setText(condition.notificationDuration);
        // The scale is the ring stream's maximum. An empty or unparsable stored volume falls back
        // to that maximum, so with a maximum of 7 an empty value becomes 7. If AudioManager is
        // null, no volume is stored.
        AudioManager audio = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            int max = audio.getStreamMaxVolume(AudioManager.STREAM_RING);
            int value;
            volumePref.hideValueText();
            volumePref.setMax(max);
            if (condition.notificationVolume.equals("")) {
                value = max;
            } else {
                try {
                    value = Integer.parseInt(condition.notificationVolume);
                } catch(Exception e) {
                    value = max;
                }
            }
            SharedPreferences.Editor soundEditor = volumePref.getEditor();
            // Stored as text under notification_volume through the editor rather than through a
            // setter on the widget.
            soundEditor.putString("notification_volume", String.valueOf(value));
            soundEditor.commit();
        }
        vibratePref.setText(condition.notificationVibrate);
        
        // Runs after every value is in place, because updateSummaries reads the stored ringtone
        // and each widget's text.
        updateSummaries();
        updateLocationSummary();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes every key this screen's widgets stored in the default preferences, so those
        // values do not outlive the edit.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("condition_name");
        editor.remove("condition_magnitude");
        editor.remove("condition_intensity");
        editor.remove("condition_distance");
        editor.remove("condition_lastknown");
        editor.remove("notification_override");
        editor.remove("notification_ringtone");
        editor.remove("notification_duration");
        editor.remove("notification_volume");
        editor.remove("notification_vibrate");
        editor.commit();
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceTreeClick(
            PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        if (key != null) {
            if (key.equals("condition_location")) {
                Intent intent = new Intent(this, PrefsAddressActivity.class);
                intent.putExtra("lat", condition.latitude);
                intent.putExtra("lng", condition.longitude);
                startActivityForResult(intent, 0);
            } else if (key.equals("condition_distance")) {
                Intent intent;
                // The map-based picker is used when AppEnvironment.isMapsAvailable is true,
                // otherwise the web-view one; both get the same extras and request code 1.
                if (AppEnvironment.isMapsAvailable()) {
                    intent = new Intent(this, PrefsDistanceMapViewActivity.class);
                } else {
                    intent = new Intent(this, PrefsDistanceWebViewActivity.class);
                }
                // maxDistance is sent as text but comes back in onActivityResult as an int extra.
                intent.putExtra("distance", condition.maxDistance);
                intent.putExtra("lat", condition.latitude);
                intent.putExtra("lng", condition.longitude);
                startActivityForResult(intent, 1);
            }
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Any key change refreshes all summaries, which also reapplies the override checkbox to
        // the sound widgets' enabled state.
        updateSummaries();
    }
}
