// Stand-in for Play Services maps (a renderer, not rebuilt here): options the code sets.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    public boolean liteMode;
    public boolean zoomControls;

    /** Lite mode. */
    public GoogleMapOptions l() {
        liteMode = true;
        return this;
    }

    /** Zoom controls. */
    public GoogleMapOptions a(boolean enabled) {
        zoomControls = enabled;
        return this;
    }
}
