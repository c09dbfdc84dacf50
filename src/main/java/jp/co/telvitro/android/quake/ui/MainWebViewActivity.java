/*
 * Hosts the quake list screen with a WebView map instead of Google Maps, acting as the
 * QuakeListHost for a QuakeListController created in onCreate. attachMap builds the WebView, loads
 * the bundled map.html page and exposes a JSBridge under the name bridge. showQuake moves the
 * page's marker by loading a javascript: URL. The page can call requestMarkers, which posts a
 * MoveMarkerRunnable to the activity's handler so that the work runs on the thread that created
 * the handler.
 */
package jp.co.telvitro.android.quake.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.telvitro.android.quake.model.vo.Quake;

public class MainWebViewActivity extends Activity implements QuakeListHost {
    
    // コントローラ
    private QuakeListController helper;
    
    // 地図
    WebView webView;
    /**
     * Holds the last quake passed to showQuake.
     */
    Quake quake;
    
    // JavaScriptイベントを処理するハンドラ
    Handler handler = new Handler();

    // QuakeListHostのメソッド: 地図用WebViewを配置
    @Override
    public final void attachMap(ViewGroup container) {
        webView = new WebView(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(lp);
        WebSettings settings = webView.getSettings();
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        // JavaScript must be on both for map.html and for the javascript: URLs that showQuake
        // loads.
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient());
        // The page sees this object as bridge, and requestMarkers is its only method marked
        // callable from JavaScript.
        webView.addJavascriptInterface(new JSBridge(this), "bridge");
        webView.loadUrl("file:///android_asset/map.html");
        container.addView(webView);
        
    }
    
    // QuakeListHostのメソッド: 震度情報を表示
    @Override
    public final void showQuake(Quake quake) {
        // webView exists only after attachMap has run, so this must not be called earlier.
        // The coordinates are joined as Java decimal strings, e.g. moveMarker(35.7,139.7).
        this.quake = quake;
        // JavaScriptを使ってマーカーを移動
        webView.loadUrl("javascript: moveMarker(" + quake.getLatitude() + "," + quake.getLongitude() + ");");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The controller gets this activity as its host; webView stays null until attachMap runs.
        helper = new QuakeListController(this);
        helper.initView(savedInstanceState);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return helper.createOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            // webView is created only in attachMap, so it can still be null here.
            webView.destroy();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return helper.handleMenuItem(item);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate.
        helper.startBackgroundServices();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only controller state is saved here; nothing is saved for the WebView page.
        helper.saveState(outState);
    }

    static final class JSBridge {

        /**
         * Kept so requestMarkers can reach the owner's handler.
         */
        final MainWebViewActivity activity;

        JSBridge(MainWebViewActivity owner) {
            activity = owner;
        }

        /**
         * マーカーのリクエストを受け取った場合にはJavaScriptのAPIを呼び出す。
         * JavaScriptのスレッドとGUIのスレッドが別であるため、Handler.postを使用する。
         * @see android.webkit.WebView.addJavascriptInterface()
         */
        @JavascriptInterface
        public final void requestMarkers() {
            // Passes the bridge itself, whose activity field links back to the owning activity.
            activity.handler.post(new MoveMarkerRunnable(this));
        }

    }
}
