/*
 * Shows one quake's details, received as the Parcelable extra quake, with a WebView map instead of
 * Google Maps. onCreate fills the same text views as the map-based detail screen. It then builds a
 * JavaScript-enabled WebView that loads the bundled map.html page and exposes a JSBridge named
 * bridge. When the page calls requestMarkers, an AddDetailMarkerRunnable is posted to this
 * activity's handler, so it runs on the thread that created the handler. The options menu, sharing
 * and screen tracking follow the same steps as the map-based detail screen.
 */
package jp.co.telvitro.android.quake.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.telvitro.android.quake.AppEnvironment;
import jp.co.telvitro.android.quake.MainApplicaction;
import jp.co.telvitro.android.quake.model.vo.Quake;
import jp.co.telvitro.android.quake.prefs.PrefsActivity;
import jp.co.telvitro.android.quake.util.AdBanner;
import jp.co.telvitro.android.quake.util.StringCodec;
import jp.twiple.android.quake.R;

/**
 * 地震詳細画面のActivity.
 */
public class QuakeDetailWebViewActivity extends Activity {

    // メニューID
    private static final int MENU_SHARE = 2;
    /**
     * Menu ids are matched in onOptionsItemSelected; a new item needs an id distinct from these
     * three.
     */
    private static final int MENU_RECORD = 3;
    private static final int MENU_SETTING = 4;
    
    // 震度情報
    Quake quake;

    // 地図表示用のWebView
    WebView webView;

    /**
     * Created while the activity is being built, so posted runnables run on that thread; JSBridge
     * reaches it through its activity field.
     */
    Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quake_detail);

        // Activityのパラメータに震度情報のオブジェクトを受け取る
        Intent intent = getIntent();
        // Every view below reads this object, so the starting intent must carry it under the key
        // quake.
        quake = intent.getParcelableExtra("quake");

        // 震度情報領域のレイアウトに震度情報をセット
        TextView date = (TextView) findViewById(R.id.date);
        date.setText(quake.formatTime("yyyy/MM/dd HH:mm:ss"));

        TextView epicenter = (TextView) findViewById(R.id.epicenter);
        epicenter.setText(quake.getLocationName(this));

        TextView depth = (TextView) findViewById(R.id.depth);
        // Depth uses a three-slash placeholder, while magnitude and scale use two slashes;
        // otherwise a depth value of 10 gives the text 10km.
        if (quake.getDepth().equals("///")) {
            // 情報不明
            depth.setText(R.string.unknown);
        } else {
            depth.setText(quake.getDepthValue() + "km");
        }

        TextView magnitude = (TextView) findViewById(R.id.magnitude);
        if (!quake.getMagnitude().equals("//")) {
            // Prefixed with M, so a magnitude value of 5.2 shows as M5.2.
            magnitude.setText("M" + quake.getMagnitudeValue());
        } else {
            magnitude.setText(R.string.unknown);
        }

        TextView shindo = (TextView) findViewById(R.id.shindo);
        if (!quake.getSeismicScale().equals("//")) {
            shindo.setText(quake.getSeismicScaleText(this));
        } else {
            shindo.setText(R.string.unknown);
        }

        // 地図領域初期化
        LinearLayout wrap = (LinearLayout) findViewById(R.id.wrap);
        webView = new WebView(this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(lp);
        WebSettings settings = webView.getSettings();
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        // Needed so map.html runs and can call bridge.requestMarkers.
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient());
        // DetailWebChromeClient receives this activity as its constructor argument.
        webView.setWebChromeClient(new DetailWebChromeClient(this));
        // The page sees this object as bridge, and requestMarkers is its only method callable from
        // JavaScript.
        webView.addJavascriptInterface(new JSBridge(this), "bridge");
        // No marker is placed from onCreate itself; the marker work is posted only from
        // requestMarkers.
        webView.loadUrl("file:///android_asset/map.html");
        wrap.addView(webView);

        // 広告オーバーレイ
        LinearLayout container = (LinearLayout) findViewById(R.id.container);
        // The banner goes into the container view, which is separate from the wrap view that holds
        // the WebView.
        if (! AppEnvironment.isFletsApp(this)) {
            AdBanner.addBanner(this, container);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!AppEnvironment.isFletsApp(this))
            menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, R.string.share).setIcon(
                android.R.drawable.ic_menu_share);
        menu.add(Menu.NONE, MENU_RECORD, Menu.NONE, R.string.record).setIcon(
            android.R.drawable.ic_menu_recent_history);
        menu.add(Menu.NONE, MENU_SETTING, Menu.NONE, R.string.menu_preference).setIcon(
            android.R.drawable.ic_menu_preferences);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Not guarded, because onCreate always creates webView.
        webView.destroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so each listed id reports handled; only unknown ids defer to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case MENU_SHARE:
                // 他アプリへの送信
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("text/plain");
                String url = "";
                // If the id does not parse as a long or encoding throws, url stays empty and the
                // text is still shared.
                try {
                    // 地震idからシェア用のURLを生成する
                    url = "http://quake-share.example/e/" + StringCodec.toBase62(Long.parseLong(quake.getQuakeId()));
                } catch (Exception e) {
                    url = "";
                }
                // Html.fromHtml turns the date message into plain text, followed by the url, which
                // may be empty, and a hashtag.
                share.putExtra(Intent.EXTRA_TEXT,
                    Html.fromHtml(quake.buildDateMessage(this)).toString() + " " + url + " #NamazuAlert");
                try {
                    // Any exception from starting the share target, such as no app handling the
                    // intent, is dropped.
                    startActivity(share);
                } catch (Exception e) {}
                break;
            case MENU_RECORD:
                // 記録画面
                Intent record = new Intent(this, QuakeRecordActivity.class);
                record.putExtra("quake", quake);
                startActivity(record);
                break;
            case MENU_SETTING:
                // 設定画面
                Intent setting = new Intent(this, PrefsActivity.class);
                try {
                    startActivity(setting);
                } catch (Exception e) {}
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Tracker
        MainApplicaction application = (MainApplicaction)getApplication();
        // Sends a screen view on every resume, with the quake id in the path so that each quake is
        // counted separately.
        application.sendScreenView("/QuakeDetailActivity/" + quake.getQuakeId());
    }

    static final class JSBridge {

        /**
         * Kept so requestMarkers can reach the owner's handler.
         */
        final QuakeDetailWebViewActivity activity;

        JSBridge(QuakeDetailWebViewActivity owner) {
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
            activity.handler.post(new AddDetailMarkerRunnable(this));
        }


    }
}
