/*
 * Pushes the activity's current radius and marker position into the WebView page by calling its
 * setRadius and then its setMarker JavaScript functions.
 */
package jp.co.telvitro.android.quake.prefs;

final class RadiusMarkerRunnable implements Runnable {
	final PrefsDistanceWebViewActivity.JSBridge bridge;

	/**
	 * コンストラクタ
	 * 
	 * @param bridge
	 */
	RadiusMarkerRunnable(PrefsDistanceWebViewActivity.JSBridge bridge) {
		this.bridge = bridge;
	}

	@Override
	public final void run() {
		// The distance is multiplied by 1000 before it is sent; for example, 5 reaches setRadius
		// as 5000.
		bridge.activity.webView.loadUrl(
			"javascript: setRadius("
			+ String.valueOf(bridge.activity.distance * 1000)
			+ ");"
		);
		bridge.activity.webView.loadUrl(
			"javascript: setMarker("
			+ bridge.activity.lat + ","
			+ bridge.activity.lng + ");"
		);
	}
}
