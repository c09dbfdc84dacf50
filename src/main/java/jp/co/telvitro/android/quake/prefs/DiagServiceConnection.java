/*
 * Links the diagnostics screen to the push service. On connect it stores the service on the
 * activity, copies Wi-Fi, mobile, location and accelerometer status into the screen's preferences,
 * and shows a checksum of the server connection info rather than the info itself. On disconnect
 * the service reference is cleared.
 */
package jp.co.telvitro.android.quake.prefs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.zip.CRC32;

import jp.co.telvitro.android.quake.push.LocalBinder;
import jp.co.telvitro.android.quake.util.StringCodec;

final class DiagServiceConnection implements ServiceConnection {
	final PrefsDiagActivity activity;

	/**
	 * 親をセットします。
	 * 
	 * @param activity
	 */
	DiagServiceConnection(PrefsDiagActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder service) {
		// The cast requires the binder to be a LocalBinder, which holds only for a service in the
		// same process.
		activity.pushService = ((LocalBinder)service).getService();
		activity.setWifiStatusPref(activity.pushService.getWifiStatus());
		activity.setMobileStatusPref(activity.pushService.getMobileStatus());
		activity.setLocationPref(activity.pushService.getLocation());
		activity.setAccelPref(activity.pushService.getAccelStatus());

		// サーバのアドレスをチェックサム表示する。
		String serverAddress = activity.pushService.getConnectionInfo();
		if (serverAddress != null) {
			try {
				// チェックサム作成
				CRC32 crc32 = new CRC32();
				crc32.update(serverAddress.getBytes());
				// CRC32 yields an unsigned 32-bit value held in a long, shown in base 62; any
				// failure leaves the summary as it was.
				String summary = StringCodec.toBase62(crc32.getValue());
				activity.serverPreference.setSummary(summary);
			} catch (Exception ignore) {
			}
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Cleared so the activity stops calling a service that has gone away.
		activity.pushService = null;
	}
}
