/*
 * Shows advanced push settings from R.xml.prefs_advanced, keeps each entry's summary in step with
 * its stored value, and tells PushNotificationService about changes when the screen is left. While
 * the screen is resumed it listens for shared preference changes. A change to a keepalive value,
 * the Wi-Fi lock or the status type raises a flag, and onPause sends one action for each raised
 * flag and then clears it. Several keepalive edits in one visit therefore produce a single
 * UPDATE_KEEPALIVE action. Every branch of the listener requires AppEnvironment.isFletsApp to be
 * false; otherwise summaries are not refreshed and no flags are raised.
 */
package jp.co.telvitro.android.quake.prefs;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import jp.co.telvitro.android.quake.AppEnvironment;
import jp.co.telvitro.android.quake.push.PushNotificationService;
import jp.twiple.android.quake.R;

public class PrefsAdvancedActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private EditTextPreference positioningIntervalPref;
    private EditTextPreference mobileKeepalivePref;
    private EditTextPreference wifiKeepalivePref;
    private CheckBoxPreference wifiLockPref;
    /**
     * Flags are set by onSharedPreferenceChanged and used and cleared in onPause.
     */
    private boolean keepaliveChanged = false;
    private boolean wifiLockChanged = false;
    private boolean statusTypeChanged = false;
    
    private void updateWifiKeepaliveSummary() {
        // The summary is the stored text followed by R.string.min; for example "15" shows as 15
        // followed by that unit string.
        wifiKeepalivePref.setSummary(wifiKeepalivePref.getText() + getString(R.string.min));
    }
    
    private void updateMobileKeepaliveSummary() {
        mobileKeepalivePref.setSummary(mobileKeepalivePref.getText() + getString(R.string.min));
    }
    
    private void updateStatusTypeSummary() {
        ListPreference typePref = (ListPreference)findPreference("push_status_type");
        typePref.setSummary(typePref.getEntry());
    }
    
    /**
     * A stored "0" shows R.string.disabled. This matches PrefsActivity.onPause, where "0" stops
     * location tracking.
     */
    private void updatePositioningSummary() {
        String min = positioningIntervalPref.getText();
        if (min.equals("0")) {
            positioningIntervalPref.setSummary(R.string.disabled);
        } else {
            positioningIntervalPref.setSummary(min + getString(R.string.min));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_advanced);
        positioningIntervalPref = (EditTextPreference)findPreference("push_positioning_interval");
        mobileKeepalivePref = (EditTextPreference)findPreference("push_mobile_keepalive");
        wifiKeepalivePref = (EditTextPreference)findPreference("push_wifi_keepalive");
        wifiLockPref = (CheckBoxPreference)findPreference("push_wifi_lock");
        // These listeners are asked before a new value is stored, separately from the shared
        // preference listener registered in onResume.
        mobileKeepalivePref.setOnPreferenceChangeListener(new MobileKeepAliveChangeListener(this));
        wifiKeepalivePref.setOnPreferenceChangeListener(new WifiKeepAliveChangeListener(this));
        positioningIntervalPref.setOnPreferenceChangeListener(new PositioningIntervalChangeListener(this));
        // Summaries are set here from the stored values; after that they are updated by
        // onSharedPreferenceChanged.
        updateStatusTypeSummary();
        updateWifiKeepaliveSummary();
        updateMobileKeepaliveSummary();
        updatePositioningSummary();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering before the flags are read means no change can raise a flag after it has
        // been sent and cleared in this pause.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        if (keepaliveChanged) {
            PushNotificationService.sendAction(this, "jp.co.telvitro.android.quake.action.UPDATE_KEEPALIVE");
            keepaliveChanged = false;
        }
        if (wifiLockChanged) {
            PushNotificationService.sendAction(this, "jp.co.telvitro.android.quake.action.UPDATE_WIFILOCK");
            wifiLockChanged = false;
        }
        if (statusTypeChanged) {
            PushNotificationService.sendAction(this, "jp.co.telvitro.android.quake.action.UPDATE_STATUS");
            statusTypeChanged = false;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (key.equals("push_wifi_keepalive") && !AppEnvironment.isFletsApp(this)) {
            updateWifiKeepaliveSummary();
            keepaliveChanged = true;
        } else if (key.equals("push_mobile_keepalive") && !AppEnvironment.isFletsApp(this)) {
            updateMobileKeepaliveSummary();
            keepaliveChanged = true;
        } else if (key.equals("push_status_type") && !AppEnvironment.isFletsApp(this)) {
            updateStatusTypeSummary();
            statusTypeChanged = true;
        } else if (key.equals("push_positioning_interval") && !AppEnvironment.isFletsApp(this)) {
            // The positioning interval refreshes only its summary and raises no flag.
            // PrefsActivity.onPause applies it by starting or stopping LocationService.
            updatePositioningSummary();
        } else if (key.equals("push_wifi_lock") && !AppEnvironment.isFletsApp(this)) {
            wifiLockChanged = true;
        }
    }
}
