// Stand-in for Play Services analytics (a tracking service, not rebuilt here): the tracker logs
// each hit with the current screen name and keeps the list of hits sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class o {
    /** Every screen name sent, in order, by any tracker. */
    public static final List<String> sent = new ArrayList<String>();
    private String screen;

    /** Sets the screen name. */
    public void a(String screenName) {
        screen = screenName;
    }

    /** Sends a hit. */
    public void a(Map<String, String> hit) {
        Log.d("Analytics", hit.get("t") + " " + screen);
        sent.add(screen);
    }
}
