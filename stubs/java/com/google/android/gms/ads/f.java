// Stand-in for the Play Services ad size (an ad service, not rebuilt here).
package com.google.android.gms.ads;

public final class f {
    /** The standard banner, 320x50. */
    public static final f a = new f(320, 50);

    public final int width;
    public final int height;

    f(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
