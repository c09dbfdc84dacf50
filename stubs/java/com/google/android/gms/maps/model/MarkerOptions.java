// Stand-in for Play Services maps (a renderer, not rebuilt here): where a marker stands.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    /**
     * Play Services keeps the position private behind getPosition(); this stub exposes it as a
     * public field.
     */
    public LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}
