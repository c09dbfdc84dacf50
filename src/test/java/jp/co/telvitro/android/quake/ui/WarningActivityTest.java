/*
 * Drives WarningActivity through Robolectric with quakes built from one-line reports, and checks
 * what the screen shows, how it sounds the alarm and what it leaves behind. The alarm state is
 * read from the static WarningActivity.mediaPlayer, which outlives any single activity instance.
 * The tests also read the shadow audio, vibrator, power and notification managers and the default
 * shared preferences. setUp makes every media source one second long, so the timing tests can use
 * real Thread.sleep calls that run past that length.
 */
package jp.co.telvitro.android.quake.ui;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import jp.co.telvitro.android.quake.QuakeTestRunner;
import jp.co.telvitro.android.quake.model.ConditionRepository;
import jp.co.telvitro.android.quake.model.vo.Condition;
import jp.co.telvitro.android.quake.model.vo.Quake;
import jp.twiple.android.quake.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The warning screen. */
@RunWith(QuakeTestRunner.class)
public class WarningActivityTest {
    private Application app;
    private SharedPreferences prefs;
    private AudioManager audio;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        QuakeTestRunner.signPackage(app);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // every sound the screen plays lasts a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * Parses a fixed report line with only the type and id spliced in. Comparing it with the
     * update test's line shows that "02" gives the title Report #2 and "65" shows as M6.5. The id
     * after ND comes back from getQuakeId.
     */
    static Quake quake(String type, String id) throws Exception {
        Quake quake = new Quake();
        quake.parseLine("ND" + id + " 261215093012 02 " + type + " 287 383 1421 040 65 5+");
        return quake;
    }

    /**
     * A conditionId of 0 or less puts no extra at all, so the activity gets no condition; setup()
     * runs it through create, start and resume.
     */
    private ActivityController<WarningActivity> open(Quake quake, int conditionId) {
        Intent intent = new Intent(app, WarningActivity.class).putExtra("quake", quake);
        if (conditionId > 0) intent.putExtra("conditionId", conditionId);
        return Robolectric.buildActivity(WarningActivity.class, intent).setup();
    }

    private static String text(WarningActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheQuakeAndSoundsTheAlarmUntilOk() throws Exception {
        // The ringer starts silent so the test can see the alarm switch it to normal and, after
        // closing, restore silent.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        prefs.edit().putString("push_sound_volume", "3").commit();
        ActivityController<WarningActivity> controller = open(quake("00", "1"), 0);
        WarningActivity warning = controller.get();
        assertEquals("M6.5", text(warning, R.id.warning_magnitude_message));
        assertEquals("Intensity 5+", text(warning, R.id.warning_seismic_message));
        assertEquals("Off the Coast of Miyagi", text(warning, R.id.warning_location_message));
        assertEquals("40km", text(warning, R.id.warning_depth_message));
        assertEquals("Earthquake Early Warning (Report #2)", warning.getTitle().toString());

        assertTrue(WarningActivity.mediaPlayer.isPlaying());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // With no condition the vibrator runs for 1000 ms; compare the condition test, where a
        // vibrate value of "0" leaves 0 ms.
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
        PowerManager.WakeLock lock = shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).getLatestWakeLock();
        assertTrue(lock.isHeld());
        // While the warning is shown, its quake id is stored as push_current_eq_id; after closing,
        // it is stored as push_last_eq_id.
        assertEquals("1", prefs.getString("push_current_eq_id", ""));

        // The player is kept here because the static field is cleared on stop, and the released
        // player must still be checked for the END state.
        MediaPlayer player = WarningActivity.mediaPlayer;
        warning.findViewById(R.id.ok).performClick();
        assertTrue(warning.isFinishing());
        // In Robolectric, finish() only sets the finishing flag, so pause and stop are driven here
        // before checking that sound, ringer and wake lock were released.
        controller.pause().stop();
        assertNull(WarningActivity.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertFalse(lock.isHeld());
        assertEquals("1", prefs.getString("push_last_eq_id", ""));
    }

    @Test
    public void titleTellsTrainingAndTest() throws Exception {
        // Report type "01" is titled Training and "99" Test, while "00" shows the report number.
        assertEquals("Earthquake Early Warning (Training)", open(quake("01", "2"), 0).get().getTitle().toString());
        assertEquals("Earthquake Early Warning (Test)", open(quake("99", "3"), 0).get().getTitle().toString());
    }

    @Test
    public void conditionOverridesTheSoundAndALoopStopsInTime() throws Exception {
        // Condition 1 is saved with its own notification settings and the repository is closed
        // before the activity opens, so the activity reads the stored values.
        ConditionRepository repo = new ConditionRepository(app);
        Condition condition = repo.getCondition(1);
        condition.notificationOverride = true;
        condition.notificationDuration = "1";
        condition.notificationVolume = "5";
        condition.notificationVibrate = "0";
        repo.saveCondition(condition);
        repo.close();
        prefs.edit().putBoolean("push_tts", true).commit();

        open(quake("00", "4"), 1);
        assertTrue(WarningActivity.mediaPlayer.isLooping());
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(0, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        // Real time passes here: 1.5 s is beyond the condition's duration of "1" with one-second
        // media, and by then the looping player must be gone.
        Thread.sleep(1500);
        assertNull(WarningActivity.mediaPlayer);
    }

    @Test
    public void sleepTimerClosesAndPostsTheDetailNotice() throws Exception {
        // A push_sleep of "1" makes the warning close itself about a second after it opens.
        prefs.edit().putString("push_sleep", "1").commit();
        WarningActivity warning = open(quake("00", "5"), 0).get();
        Thread.sleep(1500);
        // Runs whatever was left queued on the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(warning.isFinishing());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice posted under id 11 opens the detail map for the same quake, with id "5"
        // coming from quake("00", "5").
        Notification notice = shadowOf(nm).getNotification(11);
        Intent detail = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(QuakeDetailMapViewActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("5", ((Quake) detail.getParcelableExtra("quake")).getQuakeId());
    }

    @Test
    public void detailButtonOpensTheDetail() throws Exception {
        WarningActivity warning = open(quake("00", "6"), 0).get();
        warning.findViewById(R.id.detail).performClick();
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(QuakeDetailMapViewActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(warning.isFinishing());
    }

    @Test
    public void updateOutOfConditionStopsTheAlarm() throws Exception {
        // With push_stop_when_out_condition on, an update that no longer meets the condition
        // silences the alarm while the same screen refreshes.
        prefs.edit().putBoolean("push_stop_when_out_condition", true).commit();
        ActivityController<WarningActivity> controller = open(quake("00", "7"), 0);
        MediaPlayer player = WarningActivity.mediaPlayer;
        assertNotNull(player);
        // This is the same id 7 with report 03, magnitude 30 and intensity field 01. Delivered
        // through newIntent, it updates the open activity instead of building a new one, so the
        // title moves to Report #3 and the magnitude to M3.0.
        Quake weak = new Quake();
        weak.parseLine("ND7 261215093012 03 00 287 383 1421 040 30 01");
        controller.newIntent(new Intent(app, WarningActivity.class).putExtra("quake", weak));
        assertEquals("M3.0", text(controller.get(), R.id.warning_magnitude_message));
        assertEquals("Earthquake Early Warning (Report #3)", controller.get().getTitle().toString());
        assertNull(WarningActivity.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
