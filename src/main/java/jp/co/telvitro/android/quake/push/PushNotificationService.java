/*
 * Keeps a PushConnectionThread subscribed to a comma-separated channel list and drives it through
 * intent actions handled in onStart. START and STOP open and close the connection, RECONNECT and
 * PING arrive from AlarmManager alarms, FORCE_RECONNECT replaces the thread, and the UPDATE_*
 * actions apply changed settings. The started flag is mirrored in the "service_started"
 * preference, so onCreate restores the connection when the system recreates the service. Alarms
 * are cancelled by rebuilding a PendingIntent with the same class, action, request code and flags.
 * The connection thread is constructed with this service, and package-visible members such as
 * statusTracker, authenticator and scheduleReconnect are reachable from it.
 */
package jp.co.telvitro.android.quake.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import jp.co.telvitro.android.quake.AppEnvironment;
import jp.co.telvitro.android.quake.util.CompatHelper;

public class PushNotificationService extends Service {
	/** サービスのステータス */
	NotificationHelper statusTracker;
	/** 設定ファイルのハンドル */
	private SharedPreferences preferences;
	/** 接続状態監視のインタフェース */
	ConnectivityManager connectivityManager;
	/** 再接続時の認証管理 */
	PushAuthenticator authenticator;
	/** WiFiのSLEEPモード中に接続を維持するためのロック */
	private WifiManager.WifiLock wifiLock = null;
	/** 接続スレッド */
	PushConnectionThread connection;
	/** 接続先チャンネル一覧 */
	private String channels = "EEW,EEWINFO";
	/** BroadcastReceiver: Connectivityの変化を受け取る */
	private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
	/** サービスが起動されているかどうかのフラグ */
	private boolean started = false;
	/** 接続断時の再接続をスケジュールするか */
	private boolean rescheduleEnabled = true;
	/** 再接続を予約中のフラグ */
	private boolean reconnectScheduled = false;
	/** 再接続回数 */
	private int reconnectCount = 0;
	
	/**
	 * onBind hands out this binder, which is constructed with the service instance.
	 */
	private final IBinder binder = new LocalBinder(this);

	/**
	 * サービスに命令を送る
	 */
	public static void sendAction(Context context, String action) {
		// General form of start and stop; the action string selects the branch taken in onStart.
		Intent intent = new Intent(context, PushNotificationService.class);
		intent.setAction(action);
		context.startService(intent);
	}

	/**
	 * プッシュ受信をブロードキャストする
	 * @param channel 受信したチャンネル
	 * @param payload 受信した内容
	 */
	void broadcastPushReceived(String channel, String payload) {
		Intent intent = new Intent();
		intent.setAction("jp.co.telvitro.android.quake.action.PUSH_RECEIVED");
		intent.putExtra("channel", channel);
		intent.putExtra("payload", payload);
		// Receivers listen for the PUSH_RECEIVED action and read the "channel" and "payload"
		// extras.
		sendBroadcast(intent);
	}
	
	/**
	 * サービスの起動を設定に反映する
	 * @param value サービスが起動されたかどうか
	 */
	private void setStarted(boolean value) {
		// The preference is committed before the field changes, so isServiceStarted and the next
		// onCreate see the same state.
		preferences.edit().putBoolean("service_started", value).commit();
		started = value;
	}

	/**
	 * サービスを開始する
	 */
	public static void start(Context context) {
		Intent intent = new Intent(context, PushNotificationService.class);
		intent.setAction("jp.co.telvitro.android.quake.service.START");
		context.startService(intent);
	}
	
	/**
	 * サービスを終了する
	 */
	public static void stop(Context context) {
		Intent intent = new Intent(context, PushNotificationService.class);
		intent.setAction("jp.co.telvitro.android.quake.service.STOP");
		context.startService(intent);
	}
	
	private synchronized void connect() {
		if (started) {
			Log.d("PushNotificationService", "connection already running.");
		} else {
			// Setting started first means a repeated START only logs, and the receiver is
			// registered once per started period, matching the single unregister in disconnect.
			setStarted(true);
			// ConnectivityManagerからのBroadcastを受け取るように設定
			registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			// 接続スレッド起動
			Log.d("PushNotificationService", "Connecting...");
			connection = new PushConnectionThread(this, channels);
			connection.start();
		}
	}

	private synchronized void disconnect() {
		if (!started) {
			Log.d("PushNotificationService", "connection already stopped.");
			return;
		}
		setStarted(false);
		// CONNECTIVITY_ACTIONの受信を終了する
		unregisterReceiver(connectivityReceiver);
		// A pending RECONNECT alarm is cancelled on stop; reconnect would also ignore it because
		// started is now false.
		cancelReconnectAlarm();
		// 接続スレッドを閉じる
		if (connection != null) {
			connection.abort();
			connection = null;
		}
	}
	
	private synchronized void ping() {
		// PING alarms that fire after a stop are ignored.
		if (!started) return;
		if (connection != null) {
			connection.sendPing();
		}
	}
	
	final void scheduleKeepalive() {
		ConnectivityManager manager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = null;
		// 14 minutes (840000 ms) is used when no active network is reported.
		long timer = 14 * 60 * 1000;
		if (manager != null && (info = manager.getActiveNetworkInfo()) != null) {
			Log.d("PushNotificationService", "NetworkType=" + info.getType());
			if (info.getType() == ConnectivityManager.TYPE_WIFI || AppEnvironment.isFletsApp(this)) {
				try {
					// Preferences hold minutes as strings, so the default "4" gives 4 * 60 * 1000
					// = 240000 ms; an unparsable value keeps the 14-minute default.
					timer = Integer.parseInt(preferences.getString("push_wifi_keepalive", "4")) * 60 * 1000;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The lock is taken only when "push_wifi_lock" is set or the AppEnvironment check
				// above is true, and acquire runs on each scheduling.
				if (wifiLock != null && (preferences.getBoolean("push_wifi_lock", false) || AppEnvironment.isFletsApp(this))) {
					wifiLock.acquire();
					Log.d("PushNotificationService", "Wi-Fi lock acquired. isHeld=" + wifiLock.isHeld());
				}
			} else {
				try {
					// On other network types the default "29" gives 1740000 ms.
					timer = Integer.parseInt(preferences.getString("push_mobile_keepalive", "29")) * 60 * 1000;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		Intent intent = new Intent();
		intent.setClass(this, PushNotificationService.class);
		intent.setAction("jp.co.telvitro.android.quake.service.PING");
		// These match cancelKeepalive's PendingIntent, and setRepeating with an equal
		// PendingIntent replaces any earlier PING alarm.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timer, timer, pendingIntent);
	}

	final void cancelKeepalive() {
		Intent intent = new Intent();
		intent.setClass(this, PushNotificationService.class);
		intent.setAction("jp.co.telvitro.android.quake.service.PING");
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		// The isHeld check keeps release from running on a lock that was never acquired.
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
		}
	}
	
	final synchronized void reconnect() {
		if (!started) return;
		// A live thread is left alone, so a RECONNECT alarm that fires while still connected does
		// nothing.
		if (connection == null || !connection.isAlive()) {
			Log.d("PushNotificationService", "Reconnecting...");
			if (connection != null) {
				// 前の接続の後始末はしない。
				connection = null;
			}
			// reconnectCount only grows and is exposed through getReconnectCount.
			reconnectCount++;
			connection = new PushConnectionThread(this, channels);
			connection.start();
		}
	}

	/**
	 * 再接続を予約する
	 * @param lastAttempt 最終接続時間
	 */
	public final void scheduleReconnect(long lastAttempt) {
		if (rescheduleEnabled) {
			// The retry interval is kept in preferences, so the backoff survives a process
			// restart.
			long interval = preferences.getLong("push_service_retry_interval", 1000);
			long now = System.currentTimeMillis();
			// ループを検知
			if (now - lastAttempt < interval) {
				interval *= 4;
				if (interval > 30 * 1000) interval = 30 * 1000;
			} else {
				interval = 1000;
			}
			Log.d("PushNotificationService", "Rescheduling connection in " + interval + "ms.");
			preferences.edit().putLong("push_service_retry_interval", interval).commit();
			Intent intent = new Intent();
			intent.setClass(this, PushNotificationService.class);
			intent.setAction("jp.co.telvitro.android.quake.service.RECONNECT");
			PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
			AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			// This is a one-shot alarm; setting it with an equal PendingIntent replaces any
			// earlier RECONNECT alarm.
			alarmManager.set(AlarmManager.RTC_WAKEUP, now + interval, pendingIntent);
			reconnectScheduled = true;
		}
	}
	
	/**
	 * Reads the persisted flag rather than the started field, so it reports what onCreate will
	 * restore.
	 */
	public final boolean isServiceStarted() {
		return preferences.getBoolean("service_started", false);
	}

	/**
	 * サーバーに接続済かどうか
	 * @return 接続済かどうかを表すboolean値
	 */
	public final boolean isConnected() {
		return (connection != null) ? connection.isConnected() : false;
	}

	public final boolean isRescheduleEnabled() {
		return rescheduleEnabled;
	}

	public final int getReconnectCount() {
		return reconnectCount;
	}

	public final String getConnectionInfo() {
		return (connection != null) ? connection.getServer() : "";
	}

	public final NetworkInfo getWifiStatus() {
		// connectivityManager is assigned in onCreate, so these getters depend on onCreate having
		// run.
		return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	}

	public final NetworkInfo getMobileStatus() {
		return connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	}

	/**
	 * 最後に取得した位置。The last known fix of the best enabled provider, or null.
	 */
	public final Location getLocation() {
		LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// Uses a default Criteria limited to enabled providers; returns null when no provider is
		// enabled or LocationManager is unavailable.
		String provider = (lm == null) ? null : lm.getBestProvider(new Criteria(), true);
		return (provider == null) ? null : lm.getLastKnownLocation(provider);
	}

	/**
	 * 加速度センサーの有無
	 */
	public final boolean getAccelStatus() {
		SensorManager sm = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		return sm != null && sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
	}

	public final void cancelReconnectAlarm() {
		Intent intent = new Intent();
		intent.setClass(this, PushNotificationService.class);
		intent.setAction("jp.co.telvitro.android.quake.service.RECONNECT");
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
		AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		reconnectScheduled = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			CompatHelper.permitAllThreadPolicy();
		}
		// When the signature check fails, the EEWDEV channel is added before any connection thread
		// receives the list.
		if (!AppEnvironment.isSignatureVerified(this)) {
			channels += ",EEWDEV";
		}
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		statusTracker = new NotificationHelper(this);
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PushNotificationService");
		}
		authenticator = new PushAuthenticator(this);
		// preferences must be assigned before isServiceStarted reads it on the next line, and
		// authenticator before connect starts a thread.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (isServiceStarted()) connect();
	}

	@Override
	public void onDestroy() {
		Log.d("PushNotificationService", "Service destroyed (started=" + started + ")");
		// Only a started service has a registered receiver and a connection to tear down;
		// disconnect also sets the persisted flag to false.
		if (started) {
			disconnect();
			statusTracker.clearStatusNotification();
		}
	}

	@Override
	public void onRebind(Intent intent) {
		Log.d("PushNotificationService", "onRebind: " + intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d("PushNotificationService", "Service started with intent=" + intent);
		if (intent == null || intent.getAction() == null) {
			return;
		}
		if (intent.getAction().equals("jp.co.telvitro.android.quake.service.START")) {
			connect();
		} else if (intent.getAction().equals("jp.co.telvitro.android.quake.service.STOP")) {
			disconnect();
			stopSelf();
		} else if (intent.getAction().equals("jp.co.telvitro.android.quake.service.RECONNECT")) {
			// Cleared first because the one-shot alarm has already fired.
			reconnectScheduled = false;
			reconnect();
		} else if (intent.getAction().equals("jp.co.telvitro.android.quake.service.FORCE_RECONNECT")) {
			// Replaces the thread even when it is alive, unlike RECONNECT.
			disconnect();
			connect();
		} else if (intent.getAction().equals("jp.co.telvitro.android.quake.service.PING")) {
			ping();
		} else if (intent.getAction().equals("jp.co.telvitro.android.quake.action.UPDATE_KEEPALIVE")) {
			// Keep-alive is rescheduled only while connected, using the current network type and
			// preferences.
			if (started && connection != null && connection.isConnected()) {
				cancelKeepalive();
				scheduleKeepalive();
			}
		} else if (intent.getAction().equals("jp.co.telvitro.android.quake.action.UPDATE_WIFILOCK")) {
			if (started) {
				ConnectivityManager manager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo info = manager.getActiveNetworkInfo();
				// Only on an active Wi-Fi network does the lock follow "push_wifi_lock"; on other
				// networks it is left as it is.
				if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && wifiLock != null) {
					if (preferences.getBoolean("push_wifi_lock", false) && !wifiLock.isHeld()) {
						wifiLock.acquire();
					} else if (!preferences.getBoolean("push_wifi_lock", false) && wifiLock.isHeld()) {
						wifiLock.release();
					}
				}
			}
		} else if (intent.getAction().equals("jp.co.telvitro.android.quake.action.UPDATE_STATUS")) {
			if (started && connection != null && connection.isConnected()) {
				statusTracker.showConnectedNotification();
			}
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d("PushNotificationService", "onUnbind: " + intent);
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}
}
