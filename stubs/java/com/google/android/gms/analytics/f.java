// Stand-in for Play Services analytics (a tracking service, not rebuilt here): hands out the tracker.
package com.google.android.gms.analytics;

import android.content.Context;

public final class f {
    private static f instance;

    /** The analytics instance for the app. */
    public static synchronized f a(Context context) {
        if (instance == null) {
            instance = new f();
        }
        return instance;
    }

    /** A new tracker. */
    public o f() {
        return new o();
    }
}
