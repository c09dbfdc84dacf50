/*
 * Puts a single marker for the detail activity's quake on its web page by calling the addMarker
 * JavaScript function with the quake's latitude and longitude.
 */
package jp.co.telvitro.android.quake.ui;

import android.util.Log;

/**
 * Runner for adding marker locations.
 */
final class AddDetailMarkerRunnable implements Runnable {

	/** Instance of Bridge */
	final QuakeDetailWebViewActivity.JSBridge bridge;

	AddDetailMarkerRunnable(final QuakeDetailWebViewActivity.JSBridge jsBridge) {
		bridge = jsBridge;
	}

	@Override
	public final void run() {
		// Logs the web view's current width and height before the marker is added.
		Log.d("TwipleQuake", "Size=" + bridge.activity.webView.getWidth() + ","
				+ bridge.activity.webView.getHeight());
		bridge.activity.webView.loadUrl("javascript: addMarker("
				+ bridge.activity.quake.getLatitude() + ","
				+ bridge.activity.quake.getLongitude() + ");");
	}
}
