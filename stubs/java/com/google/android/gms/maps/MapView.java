// Stand-in for Play Services maps (a renderer, not rebuilt here): a plain view holding one
// GoogleMap; it draws no tiles. The lifecycle calls a() to f() are accepted and do nothing.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class MapView extends View {
    private final GoogleMap map = new GoogleMap();

    /**
     * The options are ignored here, whereas the Play Services view applies them, for example lite
     * mode.
     */
    public MapView(Context context, GoogleMapOptions options) {
        super(context);
        setBackgroundColor(Color.rgb(170, 211, 223));
        setMinimumHeight(200);
    }

    /** Hands the map to the callback on the main thread, as the real view does once ready. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    public void a(Bundle savedState) { }
    public void a() { }
    public void b() { }
    public void b(Bundle outState) { }
    public void c() { }
    public void d() { }
    public void e() { }
    public void f() { }
}
