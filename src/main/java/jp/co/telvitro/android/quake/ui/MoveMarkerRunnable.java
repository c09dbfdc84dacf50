package jp.co.telvitro.android.quake.ui;

/**
 * Runner for moving the marker location whenever the quake location changes.
 */
final class MoveMarkerRunnable implements Runnable {

	/** Instance of Bridge */
	final MainWebViewActivity.JSBridge bridge;

	MoveMarkerRunnable(final MainWebViewActivity.JSBridge jsBridge) {
		bridge = jsBridge;
	}

	@Override
	public final void run() {
		// Nothing is sent to the page while no quake is set. Otherwise the marker moves to its
		// latitude and longitude.
		if (bridge.activity.quake != null) {
			bridge.activity.webView.loadUrl("javascript: moveMarker("
					+ bridge.activity.quake.getLatitude() + ","
					+ bridge.activity.quake.getLongitude() + ");");
		}
	}
}
