// Stand-in for Play Services maps (a renderer, not rebuilt here): the map keeps the camera,
// markers and circles it was given and draws no tiles.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public CameraUpdate camera;
    public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    public final List<CircleOptions> circles = new ArrayList<CircleOptions>();

    /** Clears markers and circles. */
    public void a() {
        markers.clear();
        circles.clear();
    }

    /** Moves the camera. */
    public void a(CameraUpdate update) {
        camera = update;
    }

    /**
     * These return nothing here, unlike Play Services, where addMarker and addCircle return the
     * Marker or Circle they add.
     */
    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void addCircle(CircleOptions options) {
        circles.add(options);
    }
}
