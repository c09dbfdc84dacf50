/*
 * Covers the settings screen and its sub screens. click calls onPreferenceTreeClick for a key and
 * returns the next started activity, or null when the click only shows a dialog. The service tests
 * read getNextStartedService in turn, so the asserted order is the order in which a screen sends
 * its intents on pause. The diagnostics test starts local push and auth stubs, a running
 * PushNotificationService and a simulated GPS fix. It binds the service for the diagnostics
 * screen, polls until the location summary resolves and then stops everything.
 */
package jp.co.telvitro.android.quake.prefs;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.zip.CRC32;

import jp.co.telvitro.android.quake.QuakeTestRunner;
import jp.co.telvitro.android.quake.model.vo.Quake;
import jp.co.telvitro.android.quake.push.LocationService;
import jp.co.telvitro.android.quake.push.PushNotificationService;
import jp.co.telvitro.android.quake.ui.WarningActivity;
import jp.co.telvitro.android.quake.util.StringCodec;
import jp.twiple.android.quake.R;
import stubs.AuthServer;
import stubs.PushServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, notification settings, advanced settings, diagnostics. */
@RunWith(QuakeTestRunner.class)
public class SettingsTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        QuakeTestRunner.signPackage(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private Intent click(PrefsActivity screen, String key) {
        screen.onPreferenceTreeClick(screen.getPreferenceScreen(), screen.findPreference(key));
        // Consumes the started intent, so the next click sees only what it started itself.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void settingsOpenLinksDialogsTestAndSubScreens() {
        PrefsActivity screen = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        Intent web = click(screen, "website");
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://app.example/", web.getDataString());

        // attention and eula open dialogs rather than activities; their text is read from the
        // latest alert dialog.
        assertNull(click(screen, "attention"));
        assertEquals(app.getString(R.string.attention_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(screen, "eula");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("License agreement"));

        // push_test starts the warning screen with a Quake extra, and the test checks that extra's
        // training type.
        Intent test = click(screen, "push_test");
        assertEquals(WarningActivity.class.getName(), test.getComponent().getClassName());
        assertEquals("99", ((Quake) test.getParcelableExtra("quake")).getTrainingType());

        assertEquals(PrefsNotificationActivity.class.getName(), click(screen, "push_notification").getComponent().getClassName());
        assertEquals(PrefsConditionActivity.class.getName(), click(screen, "push_condition").getComponent().getClassName());
        assertEquals(PrefsAdvancedActivity.class.getName(), click(screen, "push_advanced").getComponent().getClassName());
        assertEquals(PrefsDiagActivity.class.getName(), click(screen, "diag").getComponent().getClassName());
    }

    @Test
    public void leavingSettingsStartsOrStopsTheServices() {
        // With a positioning interval of 10 set, pausing is expected to start LocationService
        // right after the push service's START intent.
        prefs.edit().putString("push_positioning_interval", "10").commit();
        ActivityController<PrefsActivity> controller = Robolectric.buildActivity(PrefsActivity.class).setup();
        controller.pause();
        Intent push = shadowOf(app).getNextStartedService();
        assertEquals("jp.co.telvitro.android.quake.service.START", push.getAction());
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        prefs.edit().putBoolean("push_enabled", false).commit();
        // Resuming and pausing again with push off sends STOP to the push service and then a STOP
        // action to LocationService, in that order.
        controller.resume().pause();
        assertEquals("jp.co.telvitro.android.quake.service.STOP", shadowOf(app).getNextStartedService().getAction());
        Intent tracking = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), tracking.getComponent().getClassName());
        assertEquals("jp.co.telvitro.android.quake.service.STOP", tracking.getAction());
    }

    @Test
    public void notificationSettingsCheckDurationsAndSpeech() {
        // Speech is switched on before the screen opens, so the init callback below has a value to
        // switch off.
        prefs.edit().putBoolean("push_tts", true).commit();
        PrefsNotificationActivity screen = Robolectric.buildActivity(PrefsNotificationActivity.class).setup().get();
        assertEquals(app.getString(R.string.prefs_default), screen.findPreference("push_sound").getSummary().toString());
        Preference sound = screen.findPreference("push_sound");
        // An empty ringtone value is shown as silent.
        sound.getOnPreferenceChangeListener().onPreferenceChange(sound, "");
        assertEquals(app.getString(R.string.silent), sound.getSummary().toString());

        Preference duration = screen.findPreference("push_sound_duration");
        // 0 is accepted and 61 is refused with an error dialog; a vibration value that is not a
        // number is refused as well.
        assertTrue(duration.getOnPreferenceChangeListener().onPreferenceChange(duration, "0"));
        assertFalse(duration.getOnPreferenceChangeListener().onPreferenceChange(duration, "61"));
        assertEquals(app.getString(R.string.prefs_push_sound_duration_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Preference vibrate = screen.findPreference("push_vibrate_duration");
        assertFalse(vibrate.getOnPreferenceChangeListener().onPreferenceChange(vibrate, "x"));

        // no speech language is installed here
        shadowOf(screen.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // The init reports success, yet the screen unchecks the preference and writes false to
        // push_tts, because no language can be used.
        assertFalse(screen.ttsPreference.isChecked());
        assertFalse(prefs.getBoolean("push_tts", true));
    }

    @Test
    public void advancedSettingsCheckRangesAndSendOneActionEach() {
        ActivityController<PrefsAdvancedActivity> controller = Robolectric.buildActivity(PrefsAdvancedActivity.class).setup();
        PrefsAdvancedActivity screen = controller.get();
        EditTextPreference mobile = (EditTextPreference) screen.findPreference("push_mobile_keepalive");
        EditTextPreference wifi = (EditTextPreference) screen.findPreference("push_wifi_keepalive");
        EditTextPreference interval = (EditTextPreference) screen.findPreference("push_positioning_interval");
        // Keepalive summaries show minutes; the positioning interval reads disabled while it is
        // unset.
        assertEquals("29 min", mobile.getSummary().toString());
        assertEquals(app.getString(R.string.disabled), interval.getSummary().toString());

        // The mobile keepalive accepts 3 and refuses 61; the error dialog is titled with the
        // setting's own name.
        assertTrue(mobile.getOnPreferenceChangeListener().onPreferenceChange(mobile, "3"));
        assertFalse(mobile.getOnPreferenceChangeListener().onPreferenceChange(mobile, "61"));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.prefs_push_mobile_keep_alive), shadowOf(error).getTitle().toString());
        // The wifi keepalive refuses 2, and its dialog carries the wifi title, so each setting has
        // its own bounds and message.
        assertFalse(wifi.getOnPreferenceChangeListener().onPreferenceChange(wifi, "2"));
        assertEquals(app.getString(R.string.prefs_push_wifi_keep_alive),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // 1440 is accepted and 1441 refused, so 1440 minutes is the ceiling for the positioning
        // interval.
        assertTrue(interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "1440"));
        assertFalse(interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "1441"));

        // The keepalives, the interval, the wifi lock and the status type all change, so pause is
        // expected to send one update of each kind.
        mobile.setText("10");
        wifi.setText("5");
        interval.setText("30");
        assertEquals("30 min", interval.getSummary().toString());
        prefs.edit().putBoolean("push_wifi_lock", true).putString("push_status_type", "1").commit();
        // Pausing sends UPDATE_KEEPALIVE, UPDATE_WIFILOCK and UPDATE_STATUS in that order and
        // nothing more. Both keepalive changes share the single keepalive action.
        controller.pause();
        assertEquals("jp.co.telvitro.android.quake.action.UPDATE_KEEPALIVE", shadowOf(app).getNextStartedService().getAction());
        assertEquals("jp.co.telvitro.android.quake.action.UPDATE_WIFILOCK", shadowOf(app).getNextStartedService().getAction());
        assertEquals("jp.co.telvitro.android.quake.action.UPDATE_STATUS", shadowOf(app).getNextStartedService().getAction());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void diagnosticsShowTheServiceState() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.24);
        fix.setLongitude(140.90);
        // The fix is stamped five minutes in the past, so the summary reads "5 min ago".
        fix.setTime(System.currentTimeMillis() - 5 * 60 * 1000);
        shadowOf(lm).simulateLocation(fix);
        // AuthServer.start is given the push stub and a host name. diag_server is later expected
        // to show a checksum of that host name and the push stub's port.
        PushServer push = new PushServer("1.0");
        AuthServer auth = AuthServer.start(push, "push.feed.example");
        PushNotificationService service = Robolectric.buildService(PushNotificationService.class,
                new Intent("jp.co.telvitro.android.quake.service.START")).create().startCommand(0, 1).get();
        // The service connects on its own thread. The loop waits up to about 4 seconds (200 × 20
        // ms) and does not fail on timeout by itself.
        for (int i = 0; i < 200 && !service.isConnected(); i++) Thread.sleep(20);
        // Registering this service's binder makes the diagnostics screen's bindService reach the
        // running instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PushNotificationService.class), service.onBind(new Intent()));

        PrefsDiagActivity diag = Robolectric.buildActivity(PrefsDiagActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Preference location = diag.findPreference("diag_location");
        // The place name resolves asynchronously, so the loop idles the main looper until the
        // summary contains "ago", for at most about 2 seconds.
        for (int i = 0; i < 100 && !location.getSummary().toString().contains("ago"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("Wakabayashi-ku, Miyagi (5 min ago)", location.getSummary().toString());
        assertEquals("CONNECTED", diag.findPreference("diag_mobile").getSummary().toString());
        // The accelerometer row is expected to read unavailable in this environment.
        assertEquals(app.getString(R.string.unavailable), diag.findPreference("diag_accel").getSummary().toString());
        // The server summary is the CRC32 of host, colon and port, encoded by
        // StringCodec.toBase62. It therefore follows whatever port the push stub was given.
        CRC32 crc = new CRC32();
        crc.update(("push.feed.example:" + push.getPort()).getBytes());
        assertEquals(StringCodec.toBase62(crc.getValue()), diag.findPreference("diag_server").getSummary().toString());
        // The service is stopped before the stub servers it connected to.
        service.onDestroy();
        auth.stop();
        push.stop();
    }
}
