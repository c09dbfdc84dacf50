/*
 * Hosts the quake list screen with a Google Maps view, acting as the QuakeListHost for a
 * QuakeListController created in onCreate with this activity as host. The map arrives
 * asynchronously. showQuake always records the quake but draws only once googleMap is set, and
 * onMapReady replays the last recorded quake. Each lifecycle callback passes on to the map view
 * only when it exists. The started flag lets attachMap make, on a view created after onStart, the
 * same call that onStart makes.
 */
package jp.co.telvitro.android.quake.ui;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import jp.co.telvitro.android.quake.model.vo.Quake;

/**
 * The map view is created in attachMap, not in onCreate. Until then mapView is null, so
 * every lifecycle call below checks it.
 */
public class MainMapViewActivity extends Activity implements OnMapReadyCallback, QuakeListHost {
    
    // コントローラ
    private QuakeListController helper;
    /**
     * Set before the controller is created, so it is already there whenever attachMap
     * passes it to the map view.
     */
    private Bundle savedState;
    
    // 地図
    private GoogleMap googleMap;
    private MapView mapView;
    private Quake quake;
    /**
     * Becomes true in the first onStart and is never reset, so every later attachMap call repeats
     * the onStart call on its new view.
     */
    private boolean started = false;
    

    // QuakeListHostのメソッド: 地図ビューを配置
    @Override
    public final void attachMap(ViewGroup container) {
        GoogleMapOptions options = new GoogleMapOptions();
        options.l();
        options.a(true);
        mapView = new MapView(this, options);
        mapView.setClickable(true);
        // onMapReady receives the map later; until then googleMap stays null and showQuake only
        // stores its argument.
        mapView.getMapAsync(this);
        // savedState is the bundle kept in onCreate, which is null on a fresh start.
        mapView.a(savedState);
        container.addView(mapView);
        if (started) {
            mapView.c();
        }
    }

    // コールバック
    @Override
    public final void onMapReady(GoogleMap map){
        googleMap = map;

        // マップ準備後に改めてアプリの状態を復元
        if (quake != null) {
            // Replays a quake that was stored while the map was still loading, so it is not lost.
            showQuake(quake);
        }
    }
    
    // QuakeListHostのメソッド: 震度情報の表示
    @Override
    public final void showQuake(Quake quake) {
        // Stored even when the map is not ready, so onMapReady can draw it later.
        this.quake = quake;
        if (googleMap != null) {
            googleMap.a();
            double lat = quake.getLatitude();
            double lon = quake.getLongitude();
            // Centres the camera on the epicentre at zoom level 6, then adds one marker at the
            // same point.
            googleMap.a(CameraUpdateFactory.newLatLngZoom(new LatLng(lat,lon), 6));
            
            MarkerOptions options = new MarkerOptions();
            options.position(new LatLng(lat, lon));
            googleMap.addMarker(options);
        }
    }

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // MapView生成時に渡すため保存
        savedState = savedInstanceState;

        Log.d("TwipleQuake", "MainMapView.onCreate");
        // The controller gets this activity as its host; savedState is already set, so it is
        // available before initView runs.
        helper = new QuakeListController(this);
        helper.initView(savedInstanceState);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return helper.createOptionsMenu(menu);
    }
    
    @Override
    protected void onDestroy() {
        Log.d("TwipleQuake", "MainMapView.onDestory");
        super.onDestroy();
        if (mapView != null) {
            mapView.e();
        }
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.f();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return helper.handleMenuItem(item);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // A static call on the controller class, not on helper.
        QuakeListController.cancelPendingLoad();
        if (mapView != null) {
            mapView.b();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate.
        helper.startBackgroundServices();
        
        if (mapView != null) {
            mapView.a();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Controller state goes into the same bundle that a later onCreate passes back to
        // initView.
        helper.saveState(outState);
        if (mapView != null) {
            mapView.b(outState);
        }
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.c();
        }
        // Set after the forward above, so the replay in attachMap covers only views
        // attached later.
        started = true;
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        if (mapView != null) {
            mapView.d();
        }
    }

}
