/*
 * Checks the first-run flow with Robolectric: which screen LaunchActivity opens for a given set of
 * default shared preferences, what the EULA screen's agree and disagree buttons store and start,
 * and where the attention screen leads. Each test seeds the preferences it needs and builds the
 * activity with setup(), which runs it through create, start and resume. It then reads the intent
 * the app queued through nextStarted().
 */
package jp.co.telvitro.android.quake.ui;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.co.telvitro.android.quake.QuakeTestRunner;
import jp.co.telvitro.android.quake.push.PushNotificationService;
import jp.twiple.android.quake.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch routing, EULA, attention notes. */
@RunWith(QuakeTestRunner.class)
public class SetupFlowTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        QuakeTestRunner.signPackage(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Pops the oldest activity intent the app started from the shadow application's queue, so a
     * second call returns the next one; returns null once none is left.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void freshInstallGoesToEula() {
        // Nothing is stored in the preferences yet, so the launch screen sends the user to the
        // EULA and finishes itself.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(SetupEulaActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(launch.isFinishing());
    }

    @Test
    public void agreedUserGoesToMain() {
        // An accepted EULA version of 1 together with firsttime false routes straight to the main
        // map.
        prefs.edit().putInt("eula_version", 1).putBoolean("firsttime", false).commit();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        assertEquals(MainMapViewActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void oldAttentionKeyIsMigratedOnce() {
        // This seeds the older attention_agree flag with no firsttime key: launching must remove
        // that flag, write firsttime as false and still route to the main map.
        prefs.edit().putInt("eula_version", 1).putBoolean("attention_agree", true).commit();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        assertFalse(prefs.contains("attention_agree"));
        assertFalse(prefs.getBoolean("firsttime", true));
        assertEquals(MainMapViewActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void agreeingStoresVersionAndGoesToAttention() {
        SetupEulaActivity eula = Robolectric.buildActivity(SetupEulaActivity.class).setup().get();
        String text = ((TextView) eula.findViewById(R.id.text)).getText().toString();
        // The text itself is the failure message, so a mismatch shows what the screen held.
        assertTrue(text, text.startsWith("License agreement"));
        eula.findViewById(R.id.agree).performClick();
        assertEquals(1, prefs.getInt("eula_version", 0));
        assertEquals(SetupAttentionActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(eula.isFinishing());
    }

    @Test
    public void disagreeingTurnsPushOffAndStopsTheService() {
        // Version 1 is stored first so that the check below can see the disagree button write 0
        // back.
        prefs.edit().putInt("eula_version", 1).commit();
        SetupEulaActivity eula = Robolectric.buildActivity(SetupEulaActivity.class).setup().get();
        eula.findViewById(R.id.disagree).performClick();
        // The fallbacks here (1 and true) are the opposite of the expected values, so each check
        // passes only if the key was actually written.
        assertEquals(0, prefs.getInt("eula_version", 1));
        assertFalse(prefs.getBoolean("push_enabled", true));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PushNotificationService.class.getName(), service.getComponent().getClassName());
        assertEquals("jp.co.telvitro.android.quake.service.STOP", service.getAction());
        assertTrue(eula.isFinishing());
        // Disagreeing starts no further screen; the only intent sent is the STOP action to the
        // push service.
        assertEquals(null, nextStarted());
    }

    @Test
    public void attentionAgreeGoesToLocationSetup() {
        SetupAttentionActivity attention = Robolectric.buildActivity(SetupAttentionActivity.class).setup().get();
        assertEquals(app.getString(R.string.attention_message),
                ((TextView) attention.findViewById(R.id.text)).getText().toString());
        attention.findViewById(R.id.agree).performClick();
        assertEquals(SetupLocationActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
