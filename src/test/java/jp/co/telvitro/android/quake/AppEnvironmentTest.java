/*
 * Checks that a package signed with an unknown certificate counts as a development build. The
 * settings screen's version title gets a -dev suffix, a notice carrying the invalid-signature text
 * is posted, and both the signature check and the ad-free check report false. The signature is
 * replaced before the activity is set up, so the screen reads the new one.
 */
package jp.co.telvitro.android.quake;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import jp.co.telvitro.android.quake.prefs.PrefsActivity;
import jp.twiple.android.quake.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** An unknown signature stays unverified everywhere it is checked. */
@RunWith(QuakeTestRunner.class)
public class AppEnvironmentTest {

    @Test
    public void unknownSignatureIsDevAndPostsTheNotice() {
        Application app = RuntimeEnvironment.getApplication();
        QuakeTestRunner.signPackage(app);
        PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        Preference version = prefs.findPreference("version");
        assertEquals("Version 1.0-dev", version.getTitle().toString());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 is where the test expects the signature notice to be posted.
        Notification notice = shadowOf(nm).getNotification(0);
        assertEquals(app.getString(R.string.invalid_signature), notice.tickerText.toString());
        assertFalse(AppEnvironment.isSignatureVerified(app));
        assertFalse(AppEnvironment.isAdFreeEdition(app));
    }
}
