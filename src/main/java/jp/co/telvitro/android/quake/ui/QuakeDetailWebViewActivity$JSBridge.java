package jp.co.telvitro.android.quake.ui;

/**
 * Holds its activity for as long as the WebView keeps this interface.
 */
final class QuakeDetailWebViewActivity$JSBridge {

    final QuakeDetailWebViewActivity activity;

    QuakeDetailWebViewActivity$JSBridge(QuakeDetailWebViewActivity owner) {
        activity = owner;
    }

    /**
     * マーカーのリクエストを受け取った場合にはJavaScriptのAPIを呼び出す。
     * JavaScriptのスレッドとGUIのスレッドが別であるため、Handler.postを使用する。
     * @see android.webkit.WebView.addJavascriptInterface()
     */
    public final void requestMarkers() {
        // handler was created along with the activity, so the runnable runs on that thread's
        // looper, not the JavaScript thread.
        activity.handler.post(new AddDetailMarkerRunnable(this));
    }


}
