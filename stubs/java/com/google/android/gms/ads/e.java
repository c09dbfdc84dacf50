// Stand-in for the Play Services ad request builder (an ad service, not rebuilt here).
package com.google.android.gms.ads;

public final class e {
    /** Builds the request. */
    public c a() {
        return new c();
    }
}
