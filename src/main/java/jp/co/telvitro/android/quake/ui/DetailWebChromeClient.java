package jp.co.telvitro.android.quake.ui;

import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * {@link WebChromeClient} class to set in {@link WebView} from this Activity.
 */
final class DetailWebChromeClient extends WebChromeClient {

	/** Instance of Activity */
	final QuakeDetailWebViewActivity activity;

	/**
	 * Constructor
	 * 
	 * @param detailActivity
	 *            Instance of Activity
	 */
	DetailWebChromeClient(final QuakeDetailWebViewActivity detailActivity) {
		activity = detailActivity;
	}

	/**
	 * Page alerts go to the log instead of a dialog. Confirming the result and returning true lets
	 * the script continue without any user action.
	 */
	@Override
	public final boolean onJsAlert(final WebView view, final String url,
			final String message, final JsResult result) {
		Log.d("TwipleQuake", message);
		result.confirm();
		return true;
	}
}
