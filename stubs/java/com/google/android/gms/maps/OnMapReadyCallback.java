// Stand-in for Play Services maps (a renderer, not rebuilt here): told when the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
