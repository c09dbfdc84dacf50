/*
 * While the activity is resumed, it stays bound to PushNotificationService and keeps the binding
 * through DiagServiceConnection. The package-visible setters write the summaries of the diagnostic
 * entries from prefs_diag, so code outside this class can push network, location, sensor and
 * service state into the screen. pushService is cleared on pause so that it is null whenever the
 * service is unbound.
 */
package jp.co.telvitro.android.quake.prefs;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import jp.co.telvitro.android.quake.push.PushNotificationService;
import jp.twiple.android.quake.R;

/**
 * 診断画面。Binds the push service and shows the network, location, sensor and server state.
 */
public class PrefsDiagActivity extends PreferenceActivity {
    /**
     * This is null before the service connects and after every onPause.
     */
    PushNotificationService pushService;
    Preference serverPreference;
    private final DiagServiceConnection connection = new DiagServiceConnection(this);

    private static String networkSummary(NetworkInfo info) {
        if (info == null) {
            // A null NetworkInfo, for example when the device has no such network, is shown as the
            // UNKNOWN state name.
            return NetworkInfo.State.UNKNOWN.toString();
        }
        return info.getState().toString();
    }

    final void setWifiStatusPref(NetworkInfo info) {
        // These keys must match the entries in prefs_diag.xml; findPreference returns null for an
        // unknown key, and that would throw here.
        findPreference("diag_wifi").setSummary(networkSummary(info));
    }

    final void setMobileStatusPref(NetworkInfo info) {
        findPreference("diag_mobile").setSummary(networkSummary(info));
    }

    /**
     * The coordinates show first; the address and the age of the fix follow from the lookup.
     */
    final void setLocationPref(Location location) {
        Preference pref = findPreference("diag_location");
        if (location == null) {
            pref.setSummary(R.string.not_configured);
        } else {
            // The doubles are joined with default formatting. For example, 35.0 and 139.0 become
            // "35.0, 139.0".
            pref.setSummary(location.getLatitude() + ", " + location.getLongitude());
            // The coordinates are autoboxed into the task's Double[] arguments, and the task
            // receives the Preference whose summary it later replaces.
            new LocationSummaryTask(this, pref, location).execute(
                    new Double[] { location.getLatitude(), location.getLongitude() });
        }
    }

    final void setAccelPref(boolean present) {
        findPreference("diag_accel").setSummary(present ? R.string.available : R.string.unavailable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_diag);
        // The server entry is looked up once and kept, so other code can update it directly.
        serverPreference = findPreference("diag_server");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // BIND_AUTO_CREATE starts the service if it is not running.
        bindService(new Intent(this, PushNotificationService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each onPause unbind matches the onResume bind; unbinding a connection that was never
        // bound would throw IllegalArgumentException.
        unbindService(connection);
        pushService = null;
    }
}
