/*
 * Drives the condition screens: the list of conditions, the editor for one condition, and two
 * distance pickers, one on a map view and one on a web view. Changes made on a screen are checked
 * through the stored helper, which opens a ConditionRepository and closes it before returning, so
 * each read sees committed state. idle flushes the main looper, so dialogs, list refreshes and map
 * callbacks posted by the screens run before the next assertion.
 */
package jp.co.telvitro.android.quake.prefs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.co.telvitro.android.quake.QuakeTestRunner;
import jp.co.telvitro.android.quake.model.ConditionRepository;
import jp.co.telvitro.android.quake.model.vo.Condition;
import jp.twiple.android.quake.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Conditions list, condition editor, distance screens. */
@RunWith(QuakeTestRunner.class)
public class ConditionScreensTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        QuakeTestRunner.signPackage(app);
    }

    /**
     * The delete test relies on this returning a Condition whose conditionId is -1 when the id is
     * no longer stored.
     */
    private Condition stored(int id) {
        ConditionRepository repo = new ConditionRepository(app);
        Condition c = repo.getCondition(id);
        repo.close();
        return c;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsRowsByStateAddsOpensAndDeletes() {
        ConditionRepository repo = new ConditionRepository(app);
        // A second, disabled condition lets the list show both row states next to the default one.
        Condition off = new Condition();
        off.label = "Off";
        off.enabled = false;
        repo.saveCondition(off);
        repo.close();

        PrefsConditionActivity screen = Robolectric.buildActivity(PrefsConditionActivity.class).setup().get();
        ListView list = screen.getListView();
        // populateItems lays out the rows so that getChildAt can return them.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        assertEquals("Off", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
        // Row 0 is the enabled default and row 1 the disabled condition; each state is expected to
        // paint the status view in its own colour.
        assertEquals(0xff80df00, ((ColorDrawable) list.getChildAt(0).findViewById(R.id.status).getBackground()).getColor());
        assertEquals(0xff595959, ((ColorDrawable) list.getChildAt(1).findViewById(R.id.status).getBackground()).getColor());

        screen.findViewById(R.id.add).performClick();
        Intent add = shadowOf(app).getNextStartedActivity();
        assertEquals(PrefsCondEditActivity.class.getName(), add.getComponent().getClassName());
        // Adding passes id -1 to the editor, so the editor opens without a stored condition.
        assertEquals(-1, add.getIntExtra("id", -1));
        shadowOf(list).performItemClick(1);
        // Clicking a row passes that row's condition id, here the id assigned when off was saved.
        assertEquals(off.conditionId, shadowOf(app).getNextStartedActivity().getIntExtra("id", -1));

        // Deleting takes two confirmations. The positive button of the long-click dialog opens a
        // second dialog, whose positive button removes the row. The idle calls let each dialog and
        // the list refresh appear before the next step.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        shadowOf(list).populateItems();
        assertEquals(1, list.getAdapter().getCount());
        // The deleted id now loads as -1, meaning no stored row is left.
        assertEquals(-1, stored(off.conditionId).conditionId);
    }

    @Test
    public void editorLoadsChecksAndSaves() {
        Intent open = new Intent(app, PrefsCondEditActivity.class).putExtra("id", 1);
        PrefsCondEditActivity editor = Robolectric.buildActivity(PrefsCondEditActivity.class, open).setup().get();
        // Condition 1 is the default created with the database, so the summaries show the default
        // thresholds and no configured location.
        assertEquals("Default", editor.namePref.getSummary().toString());
        assertEquals("Intensity 5- or over", editor.intensityPref.getSummary().toString());
        assertEquals("500km or under", editor.findPreference("condition_distance").getSummary().toString());
        assertEquals(app.getString(R.string.not_configured), editor.findPreference("condition_location").getSummary().toString());
        assertFalse(editor.durationPref.isEnabled());

        // The change listener is called directly to check validation. 61 is refused with an error
        // dialog and 60 is accepted, so 60 is the upper bound for the duration. A negative
        // vibration value is refused as well.
        assertFalse(editor.durationPref.getOnPreferenceChangeListener().onPreferenceChange(editor.durationPref, "61"));
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(editor.durationPref.getOnPreferenceChangeListener().onPreferenceChange(editor.durationPref, "60"));
        assertFalse(editor.vibratePref.getOnPreferenceChangeListener().onPreferenceChange(editor.vibratePref, "-1"));

        Preference location = editor.findPreference("condition_location");
        editor.onPreferenceTreeClick(editor.getPreferenceScreen(), location);
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(PrefsAddressActivity.class.getName(), pick.getComponent().getClassName());
        // The result carries only lat and lng, and the editor keeps them until save.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("lat", 26.2).putExtra("lng", 127.7));

        editor.onPreferenceTreeClick(editor.getPreferenceScreen(), editor.findPreference("condition_distance"));
        Intent distance = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The editor hands the current distance to the picker as a string extra, while the picker
        // returns an int.
        assertEquals("500", distance.getStringExtra("distance"));
        // A returned distance of 0 is shown as disabled, in line with the receiver tests where 0
        // turns the distance check off.
        shadowOf(editor).receiveResult(distance, Activity.RESULT_OK, new Intent().putExtra("distance", 0));
        assertEquals(app.getString(R.string.disabled), editor.findPreference("condition_distance").getSummary().toString());

        editor.magnitudePref.setValue("7");
        // Saving writes magnitude 7, distance 0 and the picked latitude together; the repository
        // read below confirms all three.
        editor.findViewById(R.id.save).performClick();
        assertTrue(editor.isFinishing());
        Condition saved = stored(1);
        assertEquals("7", saved.magnitude);
        assertEquals("0", saved.maxDistance);
        assertEquals(26.2, saved.latitude, 1e-9);

        editor = Robolectric.buildActivity(PrefsCondEditActivity.class, open).setup().get();
        editor.magnitudePref.setValue("3");
        // Cancel finishes without writing, so the stored magnitude stays at 7 from the save above.
        editor.findViewById(R.id.cancel).performClick();
        assertEquals("7", stored(1).magnitude);
    }

    @Test
    public void distanceScreensShowTheRadiusAndReturnTheChoice() {
        Intent open = new Intent(app, PrefsDistanceMapViewActivity.class)
                .putExtra("distance", "100").putExtra("lat", 35.0).putExtra("lng", 135.0);
        // The map screen receives the distance as a string and the centre as doubles.
        PrefsDistanceMapViewActivity map = Robolectric.buildActivity(PrefsDistanceMapViewActivity.class, open).setup().get();
        idle();
        GoogleMap[] google = new GoogleMap[1];
        ((MapView) ((android.view.ViewGroup) map.findViewById(R.id.wrap)).getChildAt(0)).getMapAsync(m -> google[0] = m);
        idle();
        assertEquals(1, google[0].markers.size());
        // The circle radius is in metres: a distance of 100 gives 100 × 1000 = 100000.
        assertEquals(100000, google[0].circles.get(0).radius, 1e-9);
        ((Spinner) map.findViewById(R.id.distance)).setSelection(5);
        idle();
        // Spinner position 5 selects 500, so once idle runs the redraw the circle radius becomes
        // 500 × 1000 = 500000.
        assertEquals(500000, google[0].circles.get(0).radius, 1e-9);
        map.findViewById(R.id.ok).performClick();
        // OK returns the chosen distance in kilometres as an int extra.
        assertEquals(500, shadowOf(map).getResultIntent().getIntExtra("distance", 0));

        // The same intent is reused for the web screen, so that screen starts from a distance of
        // 100 too.
        open.setClass(app, PrefsDistanceWebViewActivity.class);
        PrefsDistanceWebViewActivity web = Robolectric.buildActivity(PrefsDistanceWebViewActivity.class, open).setup().get();
        PrefsDistanceWebViewActivity.JSBridge bridge =
                (PrefsDistanceWebViewActivity.JSBridge) shadowOf(web.webView).getJavascriptInterface("bridge");
        // A location from the page's bridge is answered by loading a setMarker script into the web
        // view once the main looper runs.
        bridge.setLocation(36.0, 138.0);
        idle();
        assertEquals("javascript: setMarker(36.0,138.0);", shadowOf(web.webView).getLastLoadedUrl());
        web.findViewById(R.id.ok).performClick();
        // Moving the marker does not change the distance, so OK still returns 100.
        assertEquals(100, shadowOf(web).getResultIntent().getIntExtra("distance", 0));
    }
}
