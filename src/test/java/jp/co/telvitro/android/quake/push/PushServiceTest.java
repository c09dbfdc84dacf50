/*
 * Runs PushNotificationService against a PushServer and AuthServer pair. Every command intent is
 * paired with waitFor, which pumps the main looper until the server or a shadow shows the expected
 * effect. start() sends START and returns once the server counts an EEWDEV subscriber. From there
 * the tests publish messages, drop clients, and change the active network and preferences. They
 * send the service's other action intents through the same controller, then read back
 * notifications by id, started activities, scheduled alarms and the lines the server received.
 */
package jp.co.telvitro.android.quake.push;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import jp.co.telvitro.android.quake.QuakeTestRunner;
import jp.co.telvitro.android.quake.model.vo.Quake;
import jp.co.telvitro.android.quake.ui.WarningActivity;
import stubs.AuthServer;
import stubs.PushServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push connection and EEW warnings, through the push and https stand-ins. */
@RunWith(QuakeTestRunner.class)
public class PushServiceTest {
    /**
     * Published verbatim on the EEW channel; the first test expects the resulting Quake id to be
     * the digits that follow its leading ND.
     */
    static final String EEW = "ND20261215093012 261215093012 01 00 287 383 1421 040 65 5+";
    private Application app;
    private PushServer push;
    private AuthServer auth;
    private ServiceController<PushNotificationService> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        QuakeTestRunner.signPackage(app);
        // Each test starts with eula_version 1, the same value BackgroundTest stores before boot
        // starts anything.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("eula_version", 1).commit();
        push = new PushServer("1.0");
        auth = AuthServer.start(push, "push.feed.example");
    }

    @After
    public void tearDown() throws Exception {
        // Only tests that built a controller have a service to destroy, and it goes first, before
        // the servers it is connected to stop.
        if (controller != null) controller.destroy();
        auth.stop();
        push.stop();
    }

    /**
     * Polls up to 200 times with 25 ms sleeps, about five seconds, idling the main looper each
     * round so callbacks posted by background threads run. It never fails on its own, leaving that
     * to the assertion after it, and idles once more for work posted just as the condition came
     * true.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PushNotificationService start() throws InterruptedException {
        controller = Robolectric.buildService(PushNotificationService.class,
                new Intent("jp.co.telvitro.android.quake.service.START")).create().startCommand(0, 1);
        // The server counting an EEWDEV subscriber is taken as the sign that connecting and
        // subscribing are done.
        waitFor(() -> push.subscribers("EEWDEV") > 0);
        return controller.get();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static void setLocation(Context context, double lat, double lng) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // The fix carries the current time rather than the default time of zero.
        location.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(location);
    }

    @Test
    public void publishedWarningOpensTheWarningScreen() throws Exception {
        setLocation(app, 38.27, 140.87);
        PushNotificationService service = start();
        // The first line the server got must be the VER line with the client name and version 1.0;
        // the line itself is the failure message.
        assertTrue(push.received.get(0), push.received.get(0).startsWith("VER 1 jp.twiple.android.quake/1.0 "));
        assertTrue(push.received.contains("SUB EEWDEV"));
        // Notification 1 is the waiting notice that push_status_type 1 hides in a later test; it
        // appears once the connection is up.
        waitFor(() -> shadowOf(notifications()).getNotification(1) != null);
        assertNotNull(shadowOf(notifications()).getNotification(1));
        assertTrue(service.isConnected());

        assertEquals(1, push.publish("EEW", EEW));
        // The warning arrives over the connection off the main thread, so the started activity
        // appears only after waitFor has pumped the main looper.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent warning = shadowOf(app).getNextStartedActivity();
        assertEquals(WarningActivity.class.getName(), warning.getComponent().getClassName());
        assertEquals("20261215093012", ((Quake) warning.getParcelableExtra("quake")).getQuakeId());
        assertTrue(warning.getIntExtra("conditionId", 0) > 0);
    }

    @Test
    public void oldClientGetsTheUpdateNoticeAndStops() throws Exception {
        // Both servers are replaced because AuthServer.start is tied to one PushServer; the new
        // one reports 9.0, above the 1.0 the client sends in its VER line.
        push.stop();
        push = new PushServer("9.0");
        auth.stop();
        auth = AuthServer.start(push, "push.feed.example");
        controller = Robolectric.buildService(PushNotificationService.class,
                new Intent("jp.co.telvitro.android.quake.service.START")).create().startCommand(0, 1);
        // The service is expected to stop itself and leave notification 3, so waiting on
        // isStoppedBySelf ends the wait as soon as that happens.
        waitFor(() -> shadowOf(controller.get()).isStoppedBySelf());
        assertNotNull(shadowOf(notifications()).getNotification(3));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void keepaliveFollowsTheNetworkType() throws Exception {
        PushNotificationService service = start();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm ping = shadowOf(alarms).getNextScheduledAlarm();
        // Before the network is switched, the keepalive alarm repeats every 29 × 60 × 1000 =
        // 1740000 ms.
        assertEquals(29 * 60 * 1000, ping.getIntervalMs());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // UPDATE_KEEPALIVE re-reads the active network; on Wi-Fi the interval drops to 4 × 60 ×
        // 1000 = 240000 ms.
        controller.withIntent(new Intent("jp.co.telvitro.android.quake.action.UPDATE_KEEPALIVE")).startCommand(0, 2);
        assertEquals(4 * 60 * 1000, shadowOf(alarms).getNextScheduledAlarm().getIntervalMs());

        // A PING command makes the service write PING to the server, and the connection stays up.
        controller.withIntent(new Intent("jp.co.telvitro.android.quake.service.PING")).startCommand(0, 3);
        waitFor(() -> push.received.contains("PING"));
        assertTrue(push.received.contains("PING"));
        assertTrue(service.isConnected());
    }

    @Test
    public void notifyPayloadKeepsCharactersSplitAcrossReads() throws Exception {
        start();
        // "NOTIFY EEWINFO 1008\r\n" is 21 bytes, so the three bytes of the first kanji straddle the 1024-byte read
        String payload = "http://info.example/" + "a".repeat(981) + "\u5730\u9707.html";
        assertEquals(1, push.publish("EEWINFO", payload));
        waitFor(() -> shadowOf(notifications()).getNotification(10) != null);
        Notification notice = shadowOf(notifications()).getNotification(10);
        // The notification's content intent must carry the payload unchanged as its data, so the
        // kanji bytes split between reads are joined before decoding.
        assertEquals(payload, shadowOf(notice.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void wifiLockUpdateKeepsTheLockWhileTheSettingAsks() throws Exception {
        PushNotificationService service = start();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // wifiLock is private; the lock object is read once and checked across all three updates,
        // so it must be the very instance the service acquires and releases.
        Field field = PushNotificationService.class.getDeclaredField("wifiLock");
        field.setAccessible(true);
        WifiManager.WifiLock lock = (WifiManager.WifiLock) field.get(service);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("push_wifi_lock", true).commit();
        Intent update = new Intent("jp.co.telvitro.android.quake.action.UPDATE_WIFILOCK");
        controller.withIntent(update).startCommand(0, 2);
        assertTrue(lock.isHeld());
        // the advanced settings send the update again each time they close
        controller.withIntent(update).startCommand(0, 3);
        assertTrue(lock.isHeld());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("push_wifi_lock", false).commit();
        // One update with the setting off must release the lock, so the two earlier updates must
        // not have left two holds on it.
        controller.withIntent(update).startCommand(0, 4);
        assertFalse(lock.isHeld());
    }

    private static boolean isReconnect(ShadowAlarmManager.ScheduledAlarm alarm) {
        // Recognises reconnect alarms by the action of the intent saved in their PendingIntent.
        return "jp.co.telvitro.android.quake.service.RECONNECT".equals(shadowOf(alarm.operation).getSavedIntent().getAction());
    }

    @Test
    public void droppedConnectionIsRescheduledWithBackoff() throws Exception {
        PushNotificationService service = start();
        push.dropClients();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        waitFor(() -> shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> isReconnect(a)));
        assertTrue(isReconnect(shadowOf(alarms).getNextScheduledAlarm()));
        assertTrue(!service.isConnected());
        // the stored interval grows by four while attempts keep failing fast, up to 30 s
        long now = System.currentTimeMillis();
        // Calls passing the current time grow the stored push_service_retry_interval, and three in
        // a row reach the 30000 ms cap.
        service.scheduleReconnect(now);
        service.scheduleReconnect(now);
        service.scheduleReconnect(now);
        assertEquals(30000, PreferenceManager.getDefaultSharedPreferences(app).getLong("push_service_retry_interval", 0));
        // A time one minute in the past puts the interval back to 1000 ms instead.
        service.scheduleReconnect(now - 60000);
        assertEquals(1000, PreferenceManager.getDefaultSharedPreferences(app).getLong("push_service_retry_interval", 0));

        // RECONNECT connects once: a count of 1 and a single EEW subscription show that the alarm
        // and the direct calls above did not open extra connections.
        controller.withIntent(new Intent("jp.co.telvitro.android.quake.service.RECONNECT")).startCommand(0, 2);
        waitFor(() -> push.subscribers("EEW") > 0);
        assertEquals(1, service.getReconnectCount());
        assertEquals(1, push.subscribers("EEW"));
    }

    @Test
    public void statusTypeOneHidesTheWaitingNotice() throws Exception {
        start();
        waitFor(() -> shadowOf(notifications()).getNotification(1) != null);
        assertNotNull(shadowOf(notifications()).getNotification(1));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("push_status_type", "1").commit();
        // UPDATE_STATUS makes the service re-read push_status_type; with "1" it cancels
        // notification 1 at once, with no waiting.
        controller.withIntent(new Intent("jp.co.telvitro.android.quake.action.UPDATE_STATUS")).startCommand(0, 2);
        assertNull(shadowOf(notifications()).getNotification(1));
    }

    @Test
    public void stopAndForceReconnect() throws Exception {
        PushNotificationService service = start();
        // FORCE_RECONNECT must subscribe again on a new connection while the old one goes away, so
        // the server sees SUB EEWDEV twice yet counts one subscriber.
        controller.withIntent(new Intent("jp.co.telvitro.android.quake.service.FORCE_RECONNECT")).startCommand(0, 2);
        waitFor(() -> push.received.stream().filter(l -> l.equals("SUB EEWDEV")).count() == 2 && push.subscribers("EEWDEV") == 1);
        assertEquals(1, push.subscribers("EEW"));
        controller.withIntent(new Intent("jp.co.telvitro.android.quake.service.STOP")).startCommand(0, 3);
        // STOP closes the connection, so the EEW subscription leaves the server, and the service
        // stops itself.
        waitFor(() -> push.subscribers("EEW") == 0);
        assertEquals(0, push.subscribers("EEW"));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void connectivityLossDropsTheRetryAndItsReturnReconnects() throws Exception {
        PushNotificationService service = start();
        push.dropClients();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        waitFor(() -> shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> isReconnect(a)));

        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
        // The broadcast is delivered on the main looper, hence the idle; losing the network must
        // cancel the pending RECONNECT alarm rather than retry with no network.
        app.sendBroadcast(lost);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().noneMatch(a -> isReconnect(a)));

        Intent back = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // When the network returns, the service reconnects without waiting for any alarm, and this
        // counts as one reconnect.
        app.sendBroadcast(back);
        waitFor(() -> push.subscribers("EEWDEV") > 0);
        assertEquals(1, service.getReconnectCount());
        assertEquals(1, push.subscribers("EEWDEV"));
    }
}
