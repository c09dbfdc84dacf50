/*
 * Walks the app screen by screen in one test. Each started activity is built, settled, drawn and
 * printed; the services it started are run, and the next started activity becomes the next screen.
 * One controller per service class is kept in services, so repeated start intents reach the same
 * running instance. When a screen starts nothing further and the push service has subscribed to
 * EEW, a single warning is published and the activity it opens is fed back into the loop.
 * Afterwards the test waits out the warning's self-close, prints the notifications, and stops the
 * services and servers.
 */
package jp.co.telvitro.android.quake;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import jp.co.telvitro.android.quake.ui.LaunchActivity;
import stubs.AuthServer;
import stubs.FeedServer;
import stubs.PushServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric from LaunchActivity, as a fresh install would, or with
 * -Dstart.agreed=true as a user who agreed, with the feed stand-in serving stubs/feed-sample.txt and the
 * push stand-in sending a warning once the app is connected. Each screen reached is saved as target/start-N-Name.png
 * and printed with the texts it shows. Run through the README's start command, not the tests.
 */
@RunWith(QuakeTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    /**
     * Walks the view tree depth first. A view that is not VISIBLE is skipped along with all its
     * children, and empty texts are left out. Buttons are TextViews, so their labels are printed
     * too.
     */
    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  | ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Each call lasts about 3 s: 30 rounds of idling the main looper, each followed by a 100 ms
     * sleep so that background threads can post their results.
     */
    private static void settle() throws InterruptedException {
        // Lets background tasks finish and their results reach the main thread.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    /** A warning the push stand-in sends once the app is connected: M6.5 off Miyagi. */
    private static final String SAMPLE_EEW = "ND20261215093012 261215093012 01 00 287 383 1421 040 65 5+";

    /**
     * The class name of the push service, matched against the keys of services to tell whether it
     * has been started.
     */
    private static final String PUSH = "jp.co.telvitro.android.quake.push.PushNotificationService";

    private final Map<String, ServiceController> services = new HashMap<String, ServiceController>();

    /** Runs the services the app started, as the system would. */
    private void runStartedServices(Application app) throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController controller = services.get(name);
            if (controller == null) {
                // The first intent for a class also creates the service; later ones, such as a
                // STOP action, go to that same instance.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, controller);
            }
            // Every intent, start or stop, is delivered as a start command with flags 0 and start
            // id 1.
            controller.withIntent(intent).startCommand(0, 1);
            System.out.println("-- service " + name + " " + intent.getAction());
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        QuakeTestRunner.signPackage(app);
        // Boolean.getBoolean reads the start.agreed system property; these are the same values
        // that route the launch screen straight to the main map in SetupFlowTest.
        if (Boolean.getBoolean("start.agreed")) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putInt("eula_version", 1).putBoolean("firsttime", false).commit();
        }
        FeedServer feed = FeedServer.start(new File(System.getProperty("stubs.dir", "stubs"), "feed-sample.txt"));
        PushServer push = new PushServer("1.0");
        AuthServer auth = AuthServer.start(push, "push.feed.example");
        // the warning closes itself after 3 s here, so that its notification shows
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("push_sleep", "3").commit();
        boolean warned = false;
        Intent intent = new Intent(app, LaunchActivity.class);
        // At most five screens are shot; the loop also ends once a screen starts no further
        // activity and no warning follows.
        for (int n = 1; intent != null && n <= 5; n++) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            Activity activity = (Activity) Robolectric.buildActivity((Class) cls, intent).setup().get();
            settle();
            View root = activity.getWindow().getDecorView();
            // The view is measured and laid out at exactly the bitmap's 480x800, so the draw fills
            // it.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File(System.getProperty("start.out", "target"), "start-" + n + "-" + cls.getSimpleName() + ".png");
            FileOutputStream out = new FileOutputStream(png);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            StringBuilder texts = new StringBuilder();
            collectTexts(root, texts);
            System.out.println("== " + cls.getName() + " (" + png + ")\n" + texts);
            // Services are run before the next screen is taken, so a service started by this
            // screen is already up for the subscriber wait below.
            runStartedServices(app);
            intent = shadowOf(app).getNextStartedActivity();
            // Once the push service is running, this waits up to 5 s (50 × 100 ms) for it to
            // subscribe to EEW.
            for (int i = 0; i < 50 && services.containsKey(PUSH) && push.subscribers("EEW") == 0; i++) {
                Thread.sleep(100);
            }
            // The warning is published once only, when this screen started nothing and a
            // subscriber exists. Up to 50 settles (about 150 s) then poll for the activity it
            // opens, which becomes the next screen unless five were already shot.
            if (intent == null && !warned && push.subscribers("EEW") > 0) {
                warned = true;
                System.out.println("-- push stand-in publishes EEW " + SAMPLE_EEW);
                push.publish("EEW", SAMPLE_EEW);
                for (int i = 0; i < 50 && intent == null; i++) {
                    settle();
                    intent = shadowOf(app).getNextStartedActivity();
                }
            }
        }
        // 3.5 s outlasts the push_sleep of 3 set above, so the warning has closed itself and
        // posted its notification before the list is printed.
        Thread.sleep(3500);
        settle();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            System.out.println("-- notification: " + n.tickerText);
        }
        for (ServiceController controller : services.values()) controller.destroy();
        auth.stop();
        push.stop();
        feed.stop();
    }
}
