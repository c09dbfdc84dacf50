/*
 * Restarts background work after a broadcast. When push is enabled (default true) and a EULA
 * version above 0 is stored, it starts the push service. It also starts location tracking if the
 * positioning interval preference is anything other than 0.
 */
package jp.co.telvitro.android.quake;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import jp.co.telvitro.android.quake.push.LocationService;
import jp.co.telvitro.android.quake.push.PushNotificationService;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive( Context context, Intent intent ) {

        Log.d("TwipleQuake","BootReceiver intent="+intent.getAction());

        intent.getAction().equals( "com.android.vending.INSTALL_REFERRER" );

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( context );
        if (settings.getBoolean( "push_enabled", true )) {
            // A stored EULA version of 0, the default, means nothing is started until the EULA has
            // been recorded.
            if (settings.getInt( "eula_version", 0 ) > 0) {
                PushNotificationService.start( context );

                // The interval is stored as a string, and its default of 0 leaves tracking off.
                String interval = settings.getString( "push_positioning_interval", "0" );
                if (interval.equals( "0" ) == false) {
                    LocationService.startTracking( context );
                }
            }
        }
    }
}
