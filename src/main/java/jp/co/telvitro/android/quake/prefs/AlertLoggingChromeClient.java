/*
 * Sends JavaScript alert() calls from the distance WebView screen to the debug log instead of
 * showing a dialog.
 */
package jp.co.telvitro.android.quake.prefs;

import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class AlertLoggingChromeClient extends WebChromeClient {
	final PrefsDistanceWebViewActivity activity;

	/**
	 * コンストラクタ
	 * 
	 * @param activity
	 */
	AlertLoggingChromeClient(PrefsDistanceWebViewActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final boolean onJsAlert(WebView view, String url, String message,
			JsResult result) {

		// JavaScriptのalert()はダイアログを出さずにログへ出力する。
		Log.d("TwipleQuake", message);
		// Confirming the result and returning true marks the alert as handled, so the page's
		// script resumes and no default dialog appears.
		result.confirm();
		return true;
	}
}
