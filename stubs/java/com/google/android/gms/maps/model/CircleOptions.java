// Stand-in for Play Services maps (a renderer, not rebuilt here): a circle by centre and metres.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    public LatLng center;
    public double radius;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }
}
