/*
 * Covers navigation in the area picker and the first-run location screen. The picker test walks
 * down from the top list by item clicks and climbs back with the back key. It then checks that
 * choosing an entry with no children finishes with RESULT_OK, the id and the coordinates. The
 * setup test feeds a picked result into SetupLocationActivity and waits for the location text to
 * resolve. It then checks that finishing stores the coordinates in condition 1 while skipping does
 * not.
 */
package jp.co.telvitro.android.quake.prefs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import jp.co.telvitro.android.quake.QuakeTestRunner;
import jp.co.telvitro.android.quake.model.ConditionRepository;
import jp.co.telvitro.android.quake.model.vo.Condition;
import jp.co.telvitro.android.quake.ui.MainMapViewActivity;
import jp.co.telvitro.android.quake.ui.SetupLocationActivity;
import jp.twiple.android.quake.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Area picker and first-run location. */
@RunWith(QuakeTestRunner.class)
public class AreaPickerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        QuakeTestRunner.signPackage(app);
    }

    @Test
    public void pickerDescendsClimbsBackAndReturnsTheLeaf() {
        PrefsAddressActivity picker = Robolectric.buildActivity(PrefsAddressActivity.class).setup().get();
        ListView list = picker.getListView();
        // The top level lists 47 entries; clicking position 3 below opens the single entry checked
        // next.
        assertEquals(47, list.getAdapter().getCount());
        shadowOf(list).performItemClick(3);                       // Miyagi
        assertEquals(1, list.getAdapter().getCount());
        // Column 5 of the row cursor holds the display name the test compares.
        assertEquals("Sendai", ((android.database.Cursor) list.getAdapter().getItem(0)).getString(5));
        shadowOf(list).performItemClick(0);                       // Sendai has wards
        assertEquals(5, list.getAdapter().getCount());
        // The back key goes up one level instead of closing the picker, which the count of 1
        // confirms.
        picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, list.getAdapter().getCount());
        // Clicking 0 descends again into the five entries, so the next click at position 4 comes
        // from that list.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(4);                       // Izumi-ku, a leaf
        // An entry with no children finishes the activity with a result instead of descending
        // further.
        assertTrue(picker.isFinishing());
        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(4105, shadow.getResultIntent().getIntExtra("id", 0));
        assertEquals(38.322, shadow.getResultIntent().getDoubleExtra("lat", 0), 1e-9);

    }

    @Test
    public void firstRunLocationIsStoredOnFinishAndNotOnSkip() throws Exception {
        SetupLocationActivity setup = Robolectric.buildActivity(SetupLocationActivity.class).setup().get();
        setup.findViewById(R.id.setup_location_button).performClick();
        // The setup button has to launch the picker for a result; its intent is kept and reused
        // below to deliver results.
        Intent pick = shadowOf(setup).getNextStartedActivityForResult().intent;
        assertEquals(PrefsAddressActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(setup).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("lat", 38.24).putExtra("lng", 140.90));
        TextView location = setup.findViewById(R.id.location);
        // The place name is filled in asynchronously. The loop idles the main looper and sleeps,
        // for at most about 2 seconds (100 × 20 ms), until the text appears. A timeout shows up as
        // a mismatch in the assertion that follows.
        for (int i = 0; i < 100 && !location.getText().toString().contains("Wakabayashi"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("Location: Wakabayashi-ku, Miyagi", location.getText().toString());
        setup.findViewById(R.id.finish_button).performClick();
        assertEquals(MainMapViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ConditionRepository repo = new ConditionRepository(app);
        Condition stored = repo.getCondition(1);
        assertEquals(38.24, stored.latitude, 1e-9);
        // Resets condition 1 to 0,0 so the skip case below can show that the coordinates stayed
        // unchanged.
        repo.updateLocation(0, 0);

        // a location picked and then skipped is not stored
        setup = Robolectric.buildActivity(SetupLocationActivity.class).setup().get();
        // Reuses the earlier picker intent to deliver a different location to the new screen
        // without clicking its button.
        shadowOf(setup).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("lat", 35.68).putExtra("lng", 139.76));
        setup.findViewById(R.id.skip_button).performClick();
        assertEquals(MainMapViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, repo.getCondition(1).latitude, 1e-9);
        repo.close();
        // Reading with a default of true means a missing firsttime key would fail here; only a
        // stored false passes.
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(app).getBoolean("firsttime", true));
    }
}
