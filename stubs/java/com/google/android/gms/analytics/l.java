// Stand-in for Play Services analytics (a tracking service, not rebuilt here): a screen-view hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public final class l {
    /** Builds the hit. */
    public Map<String, String> a() {
        Map<String, String> hit = new HashMap<String, String>();
        hit.put("t", "screenview");
        return hit;
    }
}
