/*
 * Shows a list of past quakes on a map drawn by a bundled HTML page inside a WebView. onCreate
 * copies the parcelable list "quakes" from the launching intent into a static field, builds the
 * WebView with JavaScript enabled, exposes a JSBridge to the page as "bridge" and loads the asset
 * page. When the page's script calls bridge.requestMarkers, the call is posted to the activity's
 * Handler, so an AddAllMarkersRunnable runs on the thread that created the activity. The static
 * webView and quakes fields are shared by every instance, and each onCreate replaces them.
 */
package jp.co.telvitro.android.quake.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.ArrayList;

import jp.co.telvitro.android.quake.AppEnvironment;
import jp.co.telvitro.android.quake.MainApplicaction;
import jp.co.telvitro.android.quake.prefs.PrefsActivity;
import jp.co.telvitro.android.quake.util.AdBanner;
import jp.twiple.android.quake.R;

/**
 * 過去の地震Webマッピング画面
 */
public class QuakeMapWebViewActivity extends Activity {
    /**
     * Created during construction, so it posts to the looper of the thread that builds the
     * activity; requestMarkers relies on this to leave the WebView's JavaScript thread.
     */
    Handler handler = new Handler();

    /**
     * Static, so it is shared by all instances; onCreate replaces it and onDestroy destroys
     * whatever instance it holds at that moment.
     */
    static WebView webView;

    /**
     * Raw list of the parcelables passed under "quakes"; it is replaced on every onCreate.
     */
    static ArrayList quakes;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        setContentView(R.layout.map);
        LinearLayout wrap = (LinearLayout) findViewById(R.id.wrap);

        // The launching intent must carry extras holding a parcelable list under "quakes", because
        // the result of getExtras is used without a check.
        quakes = intent.getExtras().getParcelableArrayList(
                "quakes");

        webView = new WebView(this);

        WebSettings settings = webView.getSettings();
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        // JavaScript must be on, or the page could never call the "bridge" object to ask for
        // markers.
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing URLs
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView
                .addJavascriptInterface(new JSBridge(this), "bridge");
        webView.loadUrl("file:///android_asset/map.html");

        // A height of 0 with weight 1.0 makes the WebView fill whatever vertical space remains in
        // the wrap layout.
        webView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, 0, 1.0f));
        wrap.addView(webView);

        LinearLayout container = (LinearLayout) findViewById(R.id.container);
        // The ad banner is added only when AppEnvironment.isFletsApp returns false.
        if (!AppEnvironment.isFletsApp(this)) {
            AdBanner.addBanner(this, container);
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 2 must match the case in onOptionsItemSelected, which opens the preferences
        // screen.
        menu
                .add(Menu.NONE, 2,
                        Menu.NONE, R.string.menu_preference)
                .setIcon(android.R.drawable.ic_menu_preferences);

        return super.onCreateOptionsMenu(menu);
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the WebView held in the static field to release its resources when the activity
        // goes away.
        webView.destroy();
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
        case 2:
            Intent intent = new Intent(this, PrefsActivity.class);
            this.startActivity(intent);
            break;
        default:
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApplicaction application = (MainApplicaction) getApplication();
        // Reports a screen view under a fixed path each time the activity comes to the foreground.
        application.sendScreenView("/QuakeMapActivity");
    }

    // Called from the page's JavaScript as "bridge"
    static final class JSBridge {
        final QuakeMapWebViewActivity activity;

        JSBridge(QuakeMapWebViewActivity parent) {
            this.activity = parent;
        }

        /**
         * Methods called from page script run on a WebView background thread, not the UI thread,
         * so the work is posted to the activity's Handler instead of being done here.
         */
        @JavascriptInterface
        public final void requestMarkers() {
            activity.handler
                .post(new AddAllMarkersRunnable(this));
        }
    }
}
