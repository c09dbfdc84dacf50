/*
 * Runs as a service that, once started, sets a repeating RTC_WAKEUP alarm from the
 * "push_positioning_interval" preference. On each alarm it asks the best enabled provider for
 * location updates and drops the request after the first fix. Control passes through intent
 * actions: START schedules the alarm, each TIMER alarm requests updates, and STOP cancels the
 * alarm and any pending request, then stops the service. To cancel, STOP rebuilds the alarm's
 * PendingIntent from the same class and TIMER action, which is how it finds the alarm START
 * registered. Each received position is only logged.
 */
package jp.co.telvitro.android.quake.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

public class LocationService extends Service implements LocationListener {
	private LocationManager locationManager;
	private SharedPreferences preferences;
	
	/**
	 * Both entry points go through startService with an action string that onStart dispatches on,
	 * so they work whether or not the service is already running.
	 */
	public static void startTracking(Context context) {
		Intent intent = new Intent(context, LocationService.class);
		intent.setAction("jp.co.telvitro.android.quake.service.START");
		context.startService(intent);
	}
	
	public static void stopTracking(Context context) {
		Intent intent = new Intent(context, LocationService.class);
		intent.setAction("jp.co.telvitro.android.quake.service.STOP");
		context.startService(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		Log.d("LocationService", "LocationChanged: " + location.getLatitude() + "," + location.getLongitude());
		// Updates are removed after the first fix, so each TIMER alarm produces at most one logged
		// position.
		locationManager.removeUpdates(this);
	}

	@Override
	public void onProviderDisabled(String provider) { /* dummy */ }

	@Override
	public void onProviderEnabled(String provider) { /* dummy */ }

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A restart with a null intent, or an intent without an action, does nothing.
		if (intent == null || intent.getAction() == null) {
			return;
		}
		if (intent.getAction().equals("jp.co.telvitro.android.quake.service.START")) {
			// The interval is stored as a string of minutes; the default "0" and any unparsable
			// value both leave tracking off.
			String interval = preferences.getString("push_positioning_interval", "0");
			if (locationManager == null) {
				return;
			}
			int minutes = 0;
			try {
				minutes = Integer.parseInt(interval);
			} catch (Exception e) {
				minutes = 0;
			}
			if (minutes == 0) {
				return;
			}
			// For example "15" gives 15 * 60 * 1000 = 900000 ms, used both as the first delay and
			// as the repeat period.
			long millis = minutes * 60 * 1000;
			Intent serviceIntent = new Intent();
			serviceIntent.setClass(this, LocationService.class);
			serviceIntent.setAction("jp.co.telvitro.android.quake.service.TIMER");
			// Request code 0, flags 0 and the same class and action are used in the STOP branch
			// too, so its cancel matches this alarm.
			PendingIntent pendingIntent = PendingIntent.getService(this, 0, serviceIntent, 0);
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + millis, millis, pendingIntent);
		} else if (intent.getAction().equals("jp.co.telvitro.android.quake.service.STOP")) {
			Intent serviceIntent = new Intent();
			serviceIntent.setClass(this, LocationService.class);
			serviceIntent.setAction("jp.co.telvitro.android.quake.service.TIMER");
			PendingIntent pendingIntent = PendingIntent.getService(this, 0, serviceIntent, 0);
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			if (locationManager != null) {
				locationManager.removeUpdates(this);
			}
			stopSelf();
		} else if (intent.getAction().equals("jp.co.telvitro.android.quake.service.TIMER")) {
			Criteria criteria = new Criteria();
			criteria.setAltitudeRequired(false);
			criteria.setBearingRequired(false);
			criteria.setSpeedRequired(false);
			// Only enabled providers are considered; with none, this alarm tick is skipped and the
			// next one tries again.
			String provider = locationManager.getBestProvider(criteria, true);
			if (provider == null) {
				return;
			}
			// Asks for updates every 1000 ms with no minimum distance; onLocationChanged removes
			// them after the first.
			locationManager.requestLocationUpdates(provider, 1000, 0, this);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) { /* dummy */ }
}
