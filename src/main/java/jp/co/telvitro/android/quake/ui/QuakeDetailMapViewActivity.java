/*
 * Shows one quake's details, received as the Parcelable extra quake, with a Google Maps view of
 * its epicentre. onCreate fills the date, epicentre, depth, magnitude and seismic-scale text
 * views, showing slash placeholder values as unknown. It then creates the map view and adds an ad
 * banner unless AppEnvironment.isFletsApp is true. The options menu offers a record screen and
 * settings, and also sharing in that non-isFletsApp case. mapView is created unconditionally in
 * onCreate, so every later lifecycle method uses it without a null check.
 */
package jp.co.telvitro.android.quake.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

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
public class QuakeDetailMapViewActivity extends Activity implements OnMapReadyCallback {

    // メニューID
    private static final int MENU_SHARE = 2;
    /**
     * Menu ids are matched in onOptionsItemSelected; a new item needs an id distinct from these
     * three.
     */
    private static final int MENU_RECORD = 3;
    private static final int MENU_SETTING = 4;
    
    // 震度情報
    private Quake quake;

    // Google Mapのコントローラ
    private GoogleMap googleMap;
    /**
     * Created in onCreate and used without a guard by every later lifecycle callback.
     */
    private MapView mapView;

    
    // コールバック
    @Override
    public final void onMapReady(GoogleMap map){
        googleMap = map;
        // quake was set from the intent before the map was requested, so it is present here; the
        // camera centres on the epicentre at zoom 6 and one marker is added there.
        googleMap.a(CameraUpdateFactory.newLatLngZoom(new LatLng(quake.getLatitude(), quake.getLongitude()), 6));
        MarkerOptions options = new MarkerOptions();
        options.position(new LatLng(quake.getLatitude(), quake.getLongitude()));
        googleMap.addMarker(options);
    }

    @SuppressWarnings("deprecation")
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
        // Depth uses a three-slash placeholder, while magnitude and scale use two slashes; any
        // other value is shown, for example a depth value of 10 gives the text 10km.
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
        GoogleMapOptions options = new GoogleMapOptions();
        options.l();
        options.a(true);
        mapView = new MapView(this, options);
        mapView.setClickable(true);
        // The map is requested before the view joins the layout; onMapReady draws the camera and
        // marker when the map arrives.
        mapView.getMapAsync(this);
        wrap.addView(mapView);
        // Receives the bundle from onCreate, which is null on a first launch.
        mapView.a(savedInstanceState);
        Log.d("TwipleQuake", "QuakeDetailMApViewActivity");
        
        // 広告オーバーレイ
        LinearLayout container = (LinearLayout) findViewById(R.id.container);
        // The banner goes into the container view, which is separate from the wrap view that holds
        // the map.
        if (!AppEnvironment.isFletsApp(this)) {
            AdBanner.addBanner(this, container);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is added only when isFletsApp is false; record and settings are always added.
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
        mapView.e();
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.f();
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
                // share still goes out with only the date message and the tag.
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
                // Any exception from starting the share target, such as no app handling the
                // intent, is dropped.
                try {
                    startActivity(share);
                } catch (Exception e) {}
                break;
            case MENU_RECORD:
                // 記録画面
                Intent record = new Intent(this, QuakeRecordActivity.class);
                // The same quake object is forwarded to the record screen under the same key.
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
    protected void onPause() {
        super.onPause();
        mapView.b();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.a();
        // Tracker
        MainApplicaction application = (MainApplicaction)getApplication();
        // Sends a screen view on every resume, with the quake id in the path so that each quake is
        // counted separately.
        application.sendScreenView("/QuakeDetailActivity/" + quake.getQuakeId());     
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.b(outState);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        mapView.c();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mapView.d();
    }

}
