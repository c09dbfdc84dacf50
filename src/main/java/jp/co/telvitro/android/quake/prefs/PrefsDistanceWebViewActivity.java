/*
 * Does the same as the map version, but map.html draws the marker and radius in a WebView and
 * calls back through JSBridge, registered as "bridge". The page calls requestMarkers when it has
 * loaded and setLocation when the centre moves. Android runs JavascriptInterface methods on a
 * WebView background thread, so the bridge never touches the activity directly. It posts runnables
 * to a Handler made on the main thread, and the spinner path posts the same way. Because lat, lng
 * and distance are package-visible, those runnables can read and change them.
 */
package jp.co.telvitro.android.quake.prefs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.Arrays;

import jp.twiple.android.quake.R;

/**
 * 距離設定画面 (WebView). The bundled map.html shows the marker and the radius; the chosen km
 * comes back as the "distance" extra.
 */
public class PrefsDistanceWebViewActivity extends Activity
        implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    /**
     * The Handler is created when the activity is constructed on the main thread, so posted
     * runnables run there.
     */
    Handler handler = new Handler();
    WebView webView;
    int distance;
    double lat;
    double lng;
    private String[] values;
    private final JSBridge bridge = new JSBridge(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.distance);
        Intent intent = getIntent();
        lat = intent.getDoubleExtra("lat", 0);
        // A missing lat or lng extra defaults to 0.
        lng = intent.getDoubleExtra("lng", 0);
        try {
            // A missing or non-numeric distance extra, including a null from parseInt(null), falls
            // back to 0.
            distance = Integer.parseInt(intent.getStringExtra("distance"));
        } catch (Exception e) {
            distance = 0;
        }

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the page's map and for its calls into the bridge.
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new AlertLoggingChromeClient(this));
        // The page calls the interface by the name "bridge", so the two names must match.
        webView.addJavascriptInterface(bridge, "bridge");
        webView.loadUrl("file:///android_asset/map.html");
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1.0f));
        ((LinearLayout)findViewById(R.id.wrap)).addView(webView);

        values = getResources().getStringArray(R.array.distance_values);
        Spinner spinner = (Spinner)findViewById(R.id.distance);
        // The stored km is matched against the spinner strings, and an unknown value selects the
        // first entry.
        int index = Arrays.asList(values).indexOf(String.valueOf(distance));
        spinner.setSelection(index < 0 ? 0 : index);
        spinner.setOnItemSelectedListener(this);
        ((Button)findViewById(R.id.ok)).setOnClickListener(this);
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Each distance_values entry must be an integer string, or parseInt throws.
        distance = Integer.parseInt(values[position]);
        // The redraw is posted rather than run directly, so it uses the same path as the page's
        // requests.
        handler.post(new RadiusMarkerRunnable(bridge));
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }

    @Override
    public void onClick(View v) {
        Intent data = new Intent();
        // The distance is returned as an int extra, although it arrived as a string.
        data.putExtra("distance", distance);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed here; nothing else releases it.
        webView.destroy();
    }

    // Called from the page's JavaScript as "bridge"
    static final class JSBridge {
        /**
         * The nested class is static and keeps an explicit reference to the activity.
         */
        final PrefsDistanceWebViewActivity activity;

        JSBridge(PrefsDistanceWebViewActivity parent) {
            this.activity = parent;
        }

        /** The page has loaded: draw the radius and the marker. */
        @JavascriptInterface
        public final void requestMarkers() {
            activity.handler.post(new RadiusMarkerRunnable(this));
        }

        /** The page moved the centre. */
        @JavascriptInterface
        public final void setLocation(double lat, double lng) {
            // The Handler runs posts in order, so the redraw that follows sees the new centre.
            activity.handler.post(new SetLocationRunnable(this, lat, lng));
            activity.handler.post(new RadiusMarkerRunnable(this));
        }
    }
}
