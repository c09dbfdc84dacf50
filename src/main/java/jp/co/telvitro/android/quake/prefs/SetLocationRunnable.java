/*
 * Carries a latitude and longitude and, when run, stores them in the activity's lat and lng
 * fields, which RadiusMarkerRunnable later sends to the page.
 */
package jp.co.telvitro.android.quake.prefs;

final class SetLocationRunnable implements Runnable {
	final PrefsDistanceWebViewActivity.JSBridge bridge;
	final double lat;
	final double lng;

	/**
	 * コンストラクタ
	 * 
	 * @param bridge
	 * @param lat
	 * @param lng
	 */
	SetLocationRunnable(PrefsDistanceWebViewActivity.JSBridge bridge,
			double lat, double lng) {
		this.bridge = bridge;
		this.lat = lat;
		this.lng = lng;
	}

	@Override
	public final void run() {
		bridge.activity.lat = lat;
		bridge.activity.lng = lng;
	}
}
