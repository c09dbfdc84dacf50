/*
 * Shows a list of quakes, received as the Parcelable array-list extra quakes, as markers on one
 * Google Maps view with a fixed starting camera. onCreate stores the list in a static field,
 * creates the map view and requests the map. onMapReady then adds one marker for each entry. The
 * menu holds only a settings entry, and each resume sends a fixed screen-view path.
 */
package jp.co.telvitro.android.quake.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import jp.co.telvitro.android.quake.AppEnvironment;
import jp.co.telvitro.android.quake.MainApplicaction;
import jp.co.telvitro.android.quake.model.vo.Quake;
import jp.co.telvitro.android.quake.prefs.PrefsActivity;
import jp.co.telvitro.android.quake.util.AdBanner;
import jp.twiple.android.quake.R;

/**
 * Each lifecycle callback uses mapView without a guard, because onCreate always creates it.
 */
public class QuakeMapMapViewActivity extends Activity implements OnMapReadyCallback {

    // メニューID
    private static final int MENU_SETTING = 2;

    /**
     * Static and raw-typed, so one list is shared by every instance and each onCreate replaces it;
     * entries are cast to Quake when read.
     */
    private static ArrayList quakes;

    // Google Mapのコントローラ
    private GoogleMap googleMap;
    private MapView mapView;

    // コールバック
    @Override
    public final void onMapReady(GoogleMap map){
        googleMap = map;
        // The camera starts at fixed coordinates, latitude 35.7 and longitude 136.9 at zoom 6, and
        // not on any of the quakes.
        googleMap.a(CameraUpdateFactory.newLatLngZoom(new LatLng(35.7, 136.9), 6));

        // One marker per list entry: an empty list leaves only the camera, and two quakes at the
        // same coordinates give two overlapping markers.
        for (int i = 0; i < quakes.size(); i++) {
            Quake quake = (Quake)quakes.get(i);

            // 各地震の位置にマーカーを追加
            MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(quake.getLatitude(), quake.getLongitude()));
            googleMap.addMarker(options);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map);
        LinearLayout wrap = (LinearLayout) findViewById(R.id.wrap);
        // getExtras must be non-null and carry quakes, and the list must be set before the map is
        // requested below, because onMapReady reads it.
        quakes = getIntent().getExtras().getParcelableArrayList("quakes");

        // 地図領域初期化
        GoogleMapOptions options = new GoogleMapOptions();
        options.l();
        options.a(true);
        mapView = new MapView(this, options);
        mapView.setClickable(true);
        // onMapReady runs later with the map and reads the quakes list set above.
        mapView.getMapAsync(this);
        wrap.addView(mapView);
        mapView.a(savedInstanceState);

        // 広告オーバーレイ
        LinearLayout container = (LinearLayout) findViewById(R.id.container);
        // The banner goes into the container view, which is separate from the wrap view that holds
        // the map.
        if (! AppEnvironment.isFletsApp(this)) {
            AdBanner.addBanner(this, container);
        }
    }

    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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
        // Starts true so the settings id reports handled; any other id defers to the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case MENU_SETTING:
                // 設定画面
                startActivity(new Intent(this, PrefsActivity.class));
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
        // A fixed path for every resume, with no quake id in it.
        application.sendScreenView("/QuakeMapActivity");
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
