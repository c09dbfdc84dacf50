/*
 * Tests ConditionRepository against a condition.db that is new, migrated from old settings or
 * upgraded from an older schema. The only helper opens a repository, asserts there is exactly one
 * condition row and loads it into a Condition. It closes the cursor and the repository each time,
 * so every call reads committed state afresh. upgradeFrom builds an older schema by hand and
 * stamps its version, then lets a repository open it. Finally it saves and rereads the row to show
 * the newer columns can be written.
 */
package jp.co.telvitro.android.quake.model;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import jp.co.telvitro.android.quake.QuakeTestRunner;
import jp.co.telvitro.android.quake.model.vo.Condition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Condition database: creation, migration of the old settings, upgrades. */
@RunWith(QuakeTestRunner.class)
public class ConditionDatabaseTest {
    /**
     * Each test gets a new instance, so the application and preferences are looked up again for
     * every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private Condition only() {
        ConditionRepository repo = new ConditionRepository(app);
        Cursor cursor = repo.getAllConditions();
        // Fails the test if opening the database produced no row or more than one.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        Condition c = new Condition();
        c.loadFromCursor(cursor);
        cursor.close();
        repo.close();
        return c;
    }

    @Test
    public void newDatabaseHoldsTheDefaultCondition() {
        // Only the magnitude key is set. The test expects the partial old setting to be ignored,
        // the default condition to be created and the key to be left untouched.
        prefs.edit().putString("push_condition_magnitude", "5").commit();   // one of three is not enough
        Condition c = only();
        assertEquals("Default", c.label);
        assertEquals("6", c.magnitude);
        assertEquals("500", c.maxDistance);
        assertTrue(prefs.contains("push_condition_magnitude"));
    }

    @Test
    public void oldSettingsBecomeOneConditionAndAreRemoved() {
        // All six old keys are present, so they are expected to become the fields of the single
        // condition and then be deleted.
        prefs.edit().putString("push_condition_magnitude", "4").putString("push_condition_seismic_scale_max", "3")
                .putString("push_condition_distance", "200").putBoolean("push_condition_last_known_location", false)
                .putFloat("push_condition_location_lat", 35.5f).putFloat("push_condition_location_lng", 139.5f).commit();
        Condition c = only();
        assertEquals("4", c.magnitude);
        assertEquals("3", c.intensity);
        assertEquals("200", c.maxDistance);
        assertFalse(c.useLastKnownLocation);
        assertEquals(35.5, c.latitude, 1e-6);
        assertFalse(prefs.contains("push_condition_magnitude"));
        assertFalse(prefs.contains("push_condition_location_lat"));
    }

    private void upgradeFrom(int version, String columns) {
        // The file is created directly, before any repository touches it. A repository opened
        // afterwards then finds an existing database at the given version instead of creating a
        // new one.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("condition.db"), null);
        db.execSQL("CREATE TABLE conditions(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, magnitude TEXT,"
                + " intensity TEXT, distance INTEGER, lat REAL, lng REAL, lastknown INTEGER, priority INTEGER" + columns + ")");
        // Only name, magnitude, intensity and distance are filled, so the upgrade has to supply
        // the rest; the enabled check below expects true.
        db.execSQL("INSERT INTO conditions(name, magnitude, intensity, distance) VALUES ('old', '5', '4', 300)");
        db.setVersion(version);
        db.close();
        Condition c = only();
        assertEquals("old", c.label);
        assertEquals("5", c.magnitude);
        assertTrue(c.enabled);
        // Writing the override and enabled fields after the upgrade shows that those columns exist
        // and round-trip.
        c.notificationOverride = true;
        c.enabled = false;
        ConditionRepository repo = new ConditionRepository(app);
        repo.saveCondition(c);
        repo.close();
        assertTrue(only().notificationOverride);
        assertFalse(only().enabled);
    }

    @Test
    public void versionOneUpgrades() {
        upgradeFrom(1, "");
    }

    @Test
    public void versionTwoUpgrades() {
        // Version 2 already has the notification columns, so the upgrade from it has to cope with
        // them being present.
        upgradeFrom(2, ", notification_override INTEGER, notification_ringtone TEXT, notification_duration TEXT,"
                + " notification_volume TEXT, notification_vibrate TEXT");
    }
}
