/*
 * Exercises the quake list screens against a FeedServer that serves a temporary file. Tests
 * rewrite that file in place to change what the next fetch returns. loadMain opens
 * MainMapViewActivity and waits until the list has rows or the empty view shows. From there, menu
 * items and list clicks start the detail, share, record and map screens, and each started intent
 * is fed into a new activity. Because the list and its load time are static in
 * QuakeListController, setUp clears them so every test fetches afresh.
 */
package jp.co.telvitro.android.quake.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.o;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import jp.co.telvitro.android.quake.QuakeTestRunner;
import jp.co.telvitro.android.quake.model.vo.Quake;
import jp.co.telvitro.android.quake.util.StringCodec;
import jp.twiple.android.quake.R;
import stubs.FeedServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** List, detail, share, records, quake map, banners and screen views. */
@RunWith(QuakeTestRunner.class)
public class QuakeListTest {
    /**
     * Four lines, two sharing the id 20261215093012. The tests expect one row for that id built
     * from the second line's values, one row for 20261214181500, and none for 20261213120000.
     */
    private static final String FEED =
            "20261215093012 1765791012 1 1 1765791020 00 287 38.3 142.1 40 55 03\n"
            + "20261215093012 1765791012 2 9 1765791060 00 287 38.3 142.1 50 61 04\n"
            + "20261214181500 1765703700 1 9 1765703710 0 350 35.7 139.7 /// // //\n"
            + "20261213120000 1765627200 1 9 1765627210 01 300 36.5 140.4 10 40 02\n";
    private Application app;
    private File input;
    private FeedServer feed;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        QuakeTestRunner.signPackage(app);
        // Tests rewrite this file while the server runs, and a later fetch returns the new
        // content.
        input = File.createTempFile("feed", ".txt");
        Files.write(input.toPath(), FEED.getBytes("UTF-8"));
        feed = FeedServer.start(input);
        o.sent.clear();
        // The list and its load time are kept across screens for ten minutes.
        QuakeListController.quakes = null;
        Field last = QuakeListController.class.getDeclaredField("lastLoadTime");
        last.setAccessible(true);
        // A zero load time puts the last load far in the past, so the first screen fetches instead
        // of reusing a list.
        last.setLong(null, 0);
    }

    @After
    public void tearDown() {
        // feed is null here if errorTextWhenTheFeedIsDownOrEmpty failed before restarting the
        // server.
        if (feed != null) feed.stop();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about five seconds, idling the main looper so fetch results
        // posted from background work are applied; a timeout shows up only in the next assertion.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainMapViewActivity loadMain() throws InterruptedException {
        MainMapViewActivity main = Robolectric.buildActivity(MainMapViewActivity.class).setup().get();
        TextView error = main.findViewById(android.R.id.empty);
        ListView list = main.findViewById(android.R.id.list);
        // Either outcome ends the wait, so the same helper serves both a loaded and a failed feed.
        waitFor(() -> list.getAdapter().getCount() > 0 || error.getVisibility() == View.VISIBLE);
        return main;
    }

    private static GoogleMap mapOf(MapView view) {
        // The map arrives in a callback run on the main looper; the one-slot array lets the lambda
        // store it, and null comes back if the idle did not deliver it.
        GoogleMap[] map = new GoogleMap[1];
        view.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void listKeepsTrainingTypesZeroOnlyAndReloads() throws Exception {
        MainMapViewActivity main = loadMain();
        ListView list = main.findViewById(android.R.id.list);
        // Two rows from four lines: the repeated id collapses to one row. The 20261213120000 line,
        // with 01 before its 300 where the kept line has 0 before 350, is left out.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("20261215093012", ((Quake) list.getAdapter().getItem(0)).getQuakeId());
        assertEquals("20261214181500", ((Quake) list.getAdapter().getItem(1)).getQuakeId());

        Files.write(input.toPath(), FEED.replace(" 0 350 ", " 01 350 ").getBytes("UTF-8"));
        // Menu item 2 reloads and fetches again within the ten-minute window; with 01 now before
        // 350, the 20261214181500 line is dropped too.
        main.onOptionsItemSelected(new RoboMenuItem(2));
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void errorTextWhenTheFeedIsDownOrEmpty() throws Exception {
        // With the server down the fetch fails, and the empty view shows the list_error text.
        feed.stop();
        feed = null;
        MainMapViewActivity main = loadMain();
        assertEquals(app.getString(R.string.list_error), text(main, android.R.id.empty));

        feed = FeedServer.start(input);
        // A lone line with 01 in the same field as the dropped lines leaves no rows to show.
        Files.write(input.toPath(), "1 1765627200 1 9 1765627210 01 300 36.5 140.4 10 40 02\n".getBytes("UTF-8"));
        TextView error = main.findViewById(android.R.id.empty);
        // Hidden by hand so the wait below can tell the reload's result from the earlier error.
        error.setVisibility(View.GONE);
        main.onOptionsItemSelected(new RoboMenuItem(2));
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    @Test
    public void tapOpensDetailThatSharesAndShowsRecords() throws Exception {
        MainMapViewActivity main = loadMain();
        ListView list = main.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(QuakeDetailMapViewActivity.class.getName(), intent.getComponent().getClassName());

        QuakeDetailMapViewActivity detail = Robolectric.buildActivity(QuakeDetailMapViewActivity.class, intent).setup().get();
        // Depth 50km and M6.1 match the 50 and 61 of the second feed line for this id, not the 40
        // and 55 of the first.
        assertEquals("Off the Coast of Miyagi", text(detail, R.id.epicenter));
        assertEquals("50km", text(detail, R.id.depth));
        assertEquals("M6.1", text(detail, R.id.magnitude));
        assertEquals("Intensity 4", text(detail, R.id.shindo));
        // The MapView is the first child of the wrap view; its single marker sits at the feed's
        // 38.3 latitude.
        GoogleMap map = mapOf((MapView) ((ViewGroup) detail.findViewById(R.id.wrap)).getChildAt(0));
        assertEquals(1, map.markers.size());
        assertEquals(38.3, map.markers.get(0).position.latitude, 1e-9);
        assertTrue(o.sent.contains("/QuakeDetailActivity/20261215093012"));

        detail.onOptionsItemSelected(new RoboMenuItem(2));
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String sent = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(sent, sent.contains("Off the Coast of Miyagi, depth 50km, M6.1. Intensity 4."));
        // The shared text holds the quake id in base 62 as the path segment after /e/, followed by
        // a space.
        assertTrue(sent, sent.contains("/e/" + StringCodec.toBase62(20261215093012L) + " "));

        detail.onOptionsItemSelected(new RoboMenuItem(3));
        Intent record = shadowOf(app).getNextStartedActivity();
        QuakeRecordActivity records = Robolectric.buildActivity(QuakeRecordActivity.class, record).setup().get();
        TableLayout table = records.findViewById(R.id.recordRow);
        waitFor(() -> table.getChildCount() > 0);
        // Two rows, matching the two feed lines for this id; the first is labelled 1 and the last
        // with the record_last string.
        assertEquals(2, table.getChildCount());
        assertEquals("1", ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(0)).getText().toString());
        assertEquals(app.getString(R.string.record_last),
                ((TextView) ((TableRow) table.getChildAt(1)).getChildAt(0)).getText().toString());
    }

    @Test
    public void loadsLeftByAClosedScreenFinishOnItsSuccessor() throws Exception {
        // the fetches wait until the test lets them run
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask work is routed to this executor, so no fetch runs until runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<MainMapViewActivity> first = Robolectric.buildActivity(MainMapViewActivity.class).setup();
        first.get().finish();
        // The first screen is destroyed while its fetch is still queued; runAll must then fill the
        // list of the screen opened after it.
        first.pause().stop().destroy();
        MainMapViewActivity main = Robolectric.buildActivity(MainMapViewActivity.class).setup().get();
        // Read before runAll, while the second screen's fetch is still waiting.
        boolean loadingShown = ShadowDialog.getLatestDialog().isShowing();
        background.runAll();
        waitFor(() -> ((ListView) main.findViewById(android.R.id.list)).getAdapter().getCount() > 0);

        Intent intent = new Intent(app, QuakeRecordActivity.class).putExtra("quake",
                (Quake) ((ListView) main.findViewById(android.R.id.list)).getAdapter().getItem(0));
        ActivityController<QuakeRecordActivity> closed = Robolectric.buildActivity(QuakeRecordActivity.class, intent).setup();
        closed.get().finish();
        closed.pause().stop().destroy();
        // The same sequence for the records screen: the closed screen's queued load must end up in
        // its replacement's table.
        QuakeRecordActivity records = Robolectric.buildActivity(QuakeRecordActivity.class, intent).setup().get();
        background.runAll();
        TableLayout table = records.findViewById(R.id.recordRow);
        waitFor(() -> table.getChildCount() > 0);
        assertEquals(2, table.getChildCount());
        assertTrue(loadingShown);
    }

    @Test
    public void unknownValuesShowAsUnknown() throws Exception {
        MainMapViewActivity main = loadMain();
        // Row 1 is the 20261214181500 line, whose last three fields are slashes, so depth,
        // magnitude and intensity show the unknown string.
        shadowOf((ListView) main.findViewById(android.R.id.list)).performItemClick(1);
        QuakeDetailMapViewActivity detail = Robolectric.buildActivity(QuakeDetailMapViewActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        String unknown = app.getString(R.string.unknown);
        assertEquals(unknown, text(detail, R.id.depth));
        assertEquals(unknown, text(detail, R.id.magnitude));
        assertEquals(unknown, text(detail, R.id.shindo));
    }

    @Test
    public void quakeMapHasOneMarkerPerQuakeAndBannersShow() throws Exception {
        MainMapViewActivity main = loadMain();
        ViewGroup container = main.findViewById(R.id.container);
        AdView banner = (AdView) container.getChildAt(container.getChildCount() - 1);
        assertEquals("ca-app-pub-3940256099942544/6300978111", banner.unitId);   // the test id while unverified
        assertTrue(o.sent.contains("/MainActivity"));

        // Menu item 5 opens the quake map, which places one marker per list row, two here.
        main.onOptionsItemSelected(new RoboMenuItem(5));
        Intent intent = shadowOf(app).getNextStartedActivity();
        QuakeMapMapViewActivity quakeMap = Robolectric.buildActivity(QuakeMapMapViewActivity.class, intent).setup().get();
        GoogleMap map = mapOf((MapView) ((ViewGroup) quakeMap.findViewById(R.id.wrap)).getChildAt(0));
        assertEquals(2, map.markers.size());
    }

    @Test
    public void webVariantsDrawMarkersThroughTheBridge() throws Exception {
        MainMapViewActivity main = loadMain();
        main.onOptionsItemSelected(new RoboMenuItem(5));
        // setClass reuses the map intent and its extras for the WebView variant of the same
        // screen.
        Intent intent = shadowOf(app).getNextStartedActivity().setClass(app, QuakeMapWebViewActivity.class);
        Robolectric.buildActivity(QuakeMapWebViewActivity.class, intent).setup();
        // webView is static on QuakeMapWebViewActivity. requestMarkers, called through the bridge
        // name the page uses, posts its work to the main looper; after the idle, the last loaded
        // URL is the addMarker call for the second row.
        WebView web = QuakeMapWebViewActivity.webView;
        ((QuakeMapWebViewActivity.JSBridge) shadowOf(web).getJavascriptInterface("bridge")).requestMarkers();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript: addMarker(35.7,139.7);", shadowOf(web).getLastLoadedUrl());

        shadowOf((ListView) main.findViewById(android.R.id.list)).performItemClick(0);
        // The detail screen takes the same route; its single marker is the 38.3, 142.1 of the
        // tapped quake.
        Intent detailIntent = shadowOf(app).getNextStartedActivity().setClass(app, QuakeDetailWebViewActivity.class);
        QuakeDetailWebViewActivity detail = Robolectric.buildActivity(QuakeDetailWebViewActivity.class, detailIntent).setup().get();
        ((QuakeDetailWebViewActivity.JSBridge) shadowOf(detail.webView).getJavascriptInterface("bridge")).requestMarkers();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript: addMarker(38.3,142.1);", shadowOf(detail.webView).getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenShowsTheFirstQuakeBesideTheList() throws Exception {
        MainMapViewActivity main = loadMain();
        // The large qualifier puts the detail pane beside the list and fills it with the first
        // row's quake without a tap.
        assertEquals(View.VISIBLE, main.findViewById(R.id.detailpane).getVisibility());
        assertEquals("Off the Coast of Miyagi", text(main, R.id.epicenter));
        assertEquals("M6.1", text(main, R.id.magnitude));
        // the banner lands below the list column and the detail pane, which keep their share
        ViewGroup container = main.findViewById(R.id.container);
        View banner = container.getChildAt(container.getChildCount() - 1);
        View list = main.findViewById(android.R.id.list);
        assertTrue(banner instanceof AdView);
        // The pane gets twice the list's width, and the list takes the container's height less the
        // banner's.
        assertEquals(2 * list.getWidth(), main.findViewById(R.id.detailpane).getWidth());
        assertEquals(container.getHeight() - banner.getHeight(), list.getHeight());
    }
}
