/*
 * Feeds push intents straight into PushReceiver.onReceive and checks what it starts or posts. Each
 * test signs the package, places the device with a simulated GPS fix and uses the default shared
 * preferences. The receive helper returns the next activity started, or null when nothing was
 * started; null is how a dropped warning shows up. onlyCondition rewrites condition 1 so that its
 * thresholds are the only ones in play.
 */
package jp.co.telvitro.android.quake;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import jp.co.telvitro.android.quake.model.ConditionRepository;
import jp.co.telvitro.android.quake.model.vo.Condition;
import jp.co.telvitro.android.quake.ui.WarningActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Warning rules and announcements. */
@RunWith(QuakeTestRunner.class)
public class PushReceiverTest {
    // M6.5, intensity 5+ (scale 6), epicenter 38.3, 142.1 off Miyagi
    static final String EEW = "ND20261215093012 261215093012 01 00 287 383 1421 040 65 5+";
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The unverified signature applied here is what lets the EEWDEV channel be accepted in the
        // dev channel test.
        QuakeTestRunner.signPackage(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        locate(38.27, 140.87); // Sendai, about 110 km away
    }

    private void locate(double lat, double lng) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled before the fix is simulated, so the receiver has a current
        // position for its distance check.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        shadowOf(lm).simulateLocation(location);
    }

    private Intent receive(String channel, String payload) {
        Intent push = new Intent("jp.co.telvitro.android.quake.action.PUSH_RECEIVED");
        push.putExtra("channel", channel);
        push.putExtra("payload", payload);
        new PushReceiver().onReceive(app, push);
        // getNextStartedActivity consumes the started intent, so each receive sees only what its
        // own onReceive started; null means nothing was started.
        return shadowOf(app).getNextStartedActivity();
    }

    /** Replaces the default condition with one of the given thresholds. */
    private int onlyCondition(String magnitude, String intensity, String distance) {
        ConditionRepository repo = new ConditionRepository(app);
        // Condition 1 is read, changed and saved back in place. Its id stays 1, and each call
        // overwrites the previous thresholds rather than adding another condition.
        Condition c = repo.getCondition(1);
        c.magnitude = magnitude;
        c.intensity = intensity;
        c.maxDistance = distance;
        repo.saveCondition(c);
        repo.close();
        return c.conditionId;
    }

    @Test
    public void matchingWarningOpensWithItsConditionAndTheLastIdIsSkipped() {
        Intent warning = receive("EEW", EEW);
        assertEquals(WarningActivity.class.getName(), warning.getComponent().getClassName());
        // The conditionId extra names the condition that matched; with only the default condition
        // present it is 1.
        assertEquals(1, warning.getIntExtra("conditionId", 0));

        // Storing the warning's own id as the last one handled makes the receiver ignore the same
        // payload the second time.
        prefs.edit().putString("push_last_eq_id", "20261215093012").commit();
        assertNull(receive("EEW", EEW));
    }

    @Test
    public void conditionsMatchByMagnitudeOrIntensityWithinTheDistance() {
        onlyCondition("7", "7", "500");            // M6.5 and scale 6 are both below
        assertNull(receive("EEW", EEW));
        onlyCondition("7", "6", "500");            // the intensity reaches it
        assertEquals(1, receive("EEW", EEW).getIntExtra("conditionId", 0));
        onlyCondition("6", "9", "100");            // the magnitude reaches it, 110 km is too far
        assertNull(receive("EEW", EEW));
        onlyCondition("6", "9", "0");              // distance 0 turns the distance test off
        assertEquals(1, receive("EEW", EEW).getIntExtra("conditionId", 0));
    }

    @Test
    public void devChannelCountsOnlyWhileUnverifiedAndPushOffDropsAll() {
        assertEquals(WarningActivity.class.getName(), receive("EEWDEV", EEW).getComponent().getClassName());
        // With push turned off, the same payload on the production channel is dropped as well.
        prefs.edit().putBoolean("push_enabled", false).commit();
        assertNull(receive("EEW", EEW));
    }

    @Test
    public void announcementPostsANoticeThatOpensThePayload() {
        receive("EEWINFO", "http://app.example/news/1");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Announcements are expected under notification id 10, apart from the signature notice at
        // id 0.
        Notification notice = shadowOf(nm).getNotification(10);
        // The pending intent's saved intent shows what tapping the notice opens: a view action on
        // the payload string.
        Intent open = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("http://app.example/news/1", open.getDataString());
    }
}
