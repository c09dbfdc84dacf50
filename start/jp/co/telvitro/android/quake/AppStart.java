package jp.co.telvitro.android.quake;

import android.app.Activity;
import android.app.Application;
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
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import jp.co.telvitro.android.quake.ui.LaunchActivity;
import stubs.FeedServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric from LaunchActivity, as a fresh install would, or with
 * -Dstart.agreed=true as a user who agreed, with the feed stand-in serving stubs/feed-sample.txt. Each screen reached is saved as target/start-N-Name.png
 * and printed with the texts it shows. Run through the README's start command, not the tests.
 */
@RunWith(QuakeTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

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

    private static void settle() throws InterruptedException {
        // Lets background tasks finish and their results reach the main thread.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        QuakeTestRunner.signPackage(app);
        if (Boolean.getBoolean("start.agreed")) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putInt("eula_version", 1).putBoolean("firsttime", false).commit();
        }
        FeedServer feed = FeedServer.start(new File(System.getProperty("stubs.dir", "stubs"), "feed-sample.txt"));
        Intent intent = new Intent(app, LaunchActivity.class);
        for (int n = 1; intent != null && n <= 5; n++) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            Activity activity = (Activity) Robolectric.buildActivity((Class) cls, intent).setup().get();
            settle();
            View root = activity.getWindow().getDecorView();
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
            intent = shadowOf(app).getNextStartedActivity();
        }
        feed.stop();
    }
}
