/*
 * Checks the background pieces that run without a screen. BootReceiver gets a boot-completed
 * intent, and the test reads the services it started, in start order, from the application shadow.
 * LocationService is driven by START, TIMER and STOP intents through one ServiceController, so one
 * instance sees every command. PushAuthenticator runs against a live AuthServer and PushServer
 * pair. Preferences are written with commit, which finishes before returning, so the next call
 * sees them.
 */
package jp.co.telvitro.android.quake.push;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import jp.co.telvitro.android.quake.BootReceiver;
import jp.co.telvitro.android.quake.QuakeTestRunner;
import stubs.AuthServer;
import stubs.PushServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Boot, location tracking, flets token and servers. */
@RunWith(QuakeTestRunner.class)
public class BackgroundTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Calls onReceive directly, as the system would after boot; every service it starts is queued
     * on the application shadow.
     */
    private void boot() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    @Test
    public void bootStartsPushAndTrackingOnlyWhenAgreed() {
        boot();
        // With no eula_version stored, boot starts nothing at all.
        assertNull(shadowOf(app).getNextStartedService());

        prefs.edit().putInt("eula_version", 1).putString("push_positioning_interval", "15").commit();
        boot();
        // getNextStartedService takes intents off the queue in start order, so push must come
        // before location, and the queue is empty again before the third boot.
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals(PushNotificationService.class.getName(), push.getComponent().getClassName());
        assertEquals("jp.co.telvitro.android.quake.service.START", push.getAction());
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        prefs.edit().putBoolean("push_enabled", false).commit();
        boot();
        // With push_enabled off, the location service stays stopped as well as the push service,
        // since the queue stays empty.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void trackingArmsTheTimerTakesOneFixAndStops() {
        prefs.edit().putString("push_positioning_interval", "15").commit();
        ServiceController<LocationService> controller = Robolectric.buildService(LocationService.class,
                new Intent("jp.co.telvitro.android.quake.service.START")).create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm timer = shadowOf(alarms).getNextScheduledAlarm();
        // The interval preference is a string of minutes: "15" becomes 15 × 60 × 1000 = 900000 ms.
        assertEquals(15 * 60 * 1000, timer.getIntervalMs());
        assertEquals("jp.co.telvitro.android.quake.service.TIMER", shadowOf(timer.operation).getSavedIntent().getAction());

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // startId climbs 1, 2, 3 because the same controller and service instance receive every
        // command.
        controller.withIntent(new Intent("jp.co.telvitro.android.quake.service.TIMER")).startCommand(0, 2);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        shadowOf(lm).simulateLocation(fix);
        // The fix is handed over on the main looper; idling it lets the service take the one fix
        // and drop its listener.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());

        controller.withIntent(new Intent("jp.co.telvitro.android.quake.service.STOP")).startCommand(0, 3);
        // STOP cancels the repeating TIMER alarm as well as stopping the service.
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void fletsTokenAndServerComeFromTheDispatch() throws Exception {
        PushServer push = new PushServer("1.0");
        AuthServer auth = AuthServer.start(push, "push.feed.example");
        try {
            PushAuthenticator authenticator = new PushAuthenticator(app);
            // getToken and pickServer share the argument 4. The returned server is the host given
            // to AuthServer.start joined to PushServer's port with a colon, while 9 yields no
            // server.
            String token = authenticator.getToken(4);
            assertNotNull(token);
            assertEquals(2, token.split(" ").length);
            assertEquals("push.feed.example:" + push.getPort(), authenticator.pickServer(4));
            assertNull(authenticator.pickServer(9));
        } finally {
            // Both servers are stopped in finally, so a failed assertion does not leave them
            // running into later tests.
            auth.stop();
            push.stop();
        }
    }
}
