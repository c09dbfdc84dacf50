/*
 * Reads the centre and a km radius from the intent, then places a MapView built in code under the
 * layout's spinner. The marker and circle are redrawn when the map becomes ready and whenever the
 * spinner changes; before the map is ready, drawing is skipped. The map view's own calls are made
 * from the activity's create, resume, pause and destroy methods. OK returns the chosen km and
 * closes the screen.
 */
package jp.co.telvitro.android.quake.prefs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Arrays;

import jp.twiple.android.quake.R;

/**
 * 距離設定画面 (Google Maps). A marker at the condition's place with a circle of the chosen km;
 * the km comes back as the "distance" extra.
 */
public class PrefsDistanceMapViewActivity extends Activity
        implements OnMapReadyCallback, AdapterView.OnItemSelectedListener, View.OnClickListener {
    private GoogleMap googleMap;
    private MapView mapView;
    /**
     * This is in km. It is 0 when the extra is missing or not a number.
     */
    private int distance;
    private double lat;
    private double lng;
    private String[] values;

    private void showRadius() {
        // The spinner can fire before getMapAsync delivers the map. onMapReady draws afterwards
        // with the latest distance, so nothing is lost.
        if (googleMap == null) return;
        googleMap.a();
        LatLng center = new LatLng(lat, lng);
        // The zoom is fixed at 6 whatever the radius.
        googleMap.a(CameraUpdateFactory.newLatLngZoom(center, 6));
        googleMap.addMarker(new MarkerOptions().position(center));
        // The circle radius is in metres, so the km value is multiplied by 1000; for example, 50
        // km gives 50000.
        googleMap.addCircle(new CircleOptions().center(center).radius(distance * 1000));
    }

    @Override
    public final void onMapReady(GoogleMap map) {
        googleMap = map;
        showRadius();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.distance);
        Intent intent = getIntent();
        // A missing lat or lng extra defaults to 0.
        lat = intent.getDoubleExtra("lat", 0);
        lng = intent.getDoubleExtra("lng", 0);
        try {
            // The distance arrives as a string. A missing extra makes parseInt(null) throw
            // NumberFormatException, which also gives 0.
            distance = Integer.parseInt(intent.getStringExtra("distance"));
        } catch (Exception e) {
            distance = 0;
        }

        GoogleMapOptions options = new GoogleMapOptions();
        mapView = new MapView(this, options);
        mapView.getMapAsync(this);
        // A height of 0 with weight 1 lets the map take the space that the other views leave.
        mapView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, 0, 1.0f));
        ((LinearLayout)findViewById(R.id.wrap)).addView(mapView);
        mapView.a(savedInstanceState);

        values = getResources().getStringArray(R.array.distance_values);
        Spinner spinner = (Spinner)findViewById(R.id.distance);
        // The comparison is by string. For example, 30 matches "30"; a value not in the array,
        // such as 0, selects the first entry instead.
        int index = Arrays.asList(values).indexOf(String.valueOf(distance));
        spinner.setSelection(index < 0 ? 0 : index);
        // The listener is attached after setSelection, which is called with the restored index.
        spinner.setOnItemSelectedListener(this);
        ((Button)findViewById(R.id.ok)).setOnClickListener(this);
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Each distance_values entry must be an integer string, or parseInt throws.
        distance = Integer.parseInt(values[position]);
        showRadius();
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
    }

    @Override
    public void onClick(View v) {
        Intent data = new Intent();
        // The distance is returned as an int extra, although it was read as a string extra.
        data.putExtra("distance", distance);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.a();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.b();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.e();
    }
}
