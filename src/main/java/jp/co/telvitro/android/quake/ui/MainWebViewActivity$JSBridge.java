package jp.co.telvitro.android.quake.ui;

/**
 * Holds its activity for as long as the WebView keeps this interface.
 */
final class MainWebViewActivity$JSBridge {

    final MainWebViewActivity activity;

    MainWebViewActivity$JSBridge(MainWebViewActivity owner) {
        activity = owner;
    }

    /**
     * マーカーのリクエストを受け取った場合にはJavaScriptのAPIを呼び出す。
     * JavaScriptのスレッドとGUIのスレッドが別であるため、Handler.postを使用する。
     * @see android.webkit.WebView.addJavascriptInterface()
     */
    public final void requestMarkers() {
        // handler was created along with the activity, so the posted runnable runs on that
        // thread's looper.
        activity.handler.post(new MoveMarkerRunnable(this));
    }

}
