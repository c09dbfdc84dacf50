/*
 * Reacts to network connectivity broadcasts. When a network is up it tells the push service to
 * reconnect; otherwise it cancels the service's pending reconnect alarm.
 */
package jp.co.telvitro.android.quake.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * ネットワーク状態の変更通知を受け取るためのBroadcastReceiverです。
 * 
 */
final class ConnectivityReceiver extends BroadcastReceiver {
    final PushNotificationService service;
    
    ConnectivityReceiver(PushNotificationService service) {
        this.service = service;
    }
    
    @Override
    public final void onReceive(Context context, Intent intent) {
        NetworkInfo networkinfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        // A missing network-info extra counts as disconnected, so the alarm is cancelled and no
        // reconnect is attempted.
        boolean connected = (networkinfo != null && networkinfo.isConnected());
        Log.d("PushNotificationService", "Connectivity changed. Connectivity=" + connected);
        if (connected) {
            service.reconnect();
        } else {
            service.cancelReconnectAlarm();
        }
    }
}
