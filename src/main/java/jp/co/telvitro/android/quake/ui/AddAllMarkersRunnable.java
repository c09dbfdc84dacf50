/*
 * Adds a map marker for each quake in the map activity's static quake list by running one
 * addMarker JavaScript call per quake in its static web view.
 */
package jp.co.telvitro.android.quake.ui;

import jp.co.telvitro.android.quake.model.vo.Quake;

/**
 * Runner for adding marker locations.
 */
final class AddAllMarkersRunnable implements Runnable {

	/** Instance of Bridge */
	final QuakeMapWebViewActivity.JSBridge bridge;

	AddAllMarkersRunnable(final QuakeMapWebViewActivity.JSBridge jsBridge) {
		bridge = jsBridge;
	}

	@Override
	public final void run() {
		for (int i = 0; i < QuakeMapWebViewActivity.quakes.size(); i++) {
			// The coordinates are joined as Java doubles, so latitude 35.6 and longitude 139.7
			// give "javascript: addMarker(35.6,139.7);".
			QuakeMapWebViewActivity.webView
					.loadUrl("javascript: addMarker("
							+ ((Quake) QuakeMapWebViewActivity.quakes.get(i))
									.getLatitude()
							+ ","
							+ ((Quake) QuakeMapWebViewActivity.quakes.get(i))
									.getLongitude() + ");");
		}
	}
}
