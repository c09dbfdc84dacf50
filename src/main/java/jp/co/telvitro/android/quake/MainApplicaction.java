/*
 * Application subclass that caches the o from f.a(this).f() on first use and sends screen views
 * through it.
 */
package jp.co.telvitro.android.quake;

import android.app.Application;

import com.google.android.gms.analytics.f;
import com.google.android.gms.analytics.l;
import com.google.android.gms.analytics.o;

public class MainApplicaction extends Application {

    private o tracker;
    /**
     * Being synchronized, concurrent first calls still create only one instance.
     */
    private synchronized o getTracker() {
        if (tracker == null) {
            tracker = f.a( this ).f();
        }
        return tracker;
    }

    public final void sendScreenView( String scr_id ) {
        o t = getTracker();
        t.a( scr_id );
        t.a( new l().a() );
    }
}
