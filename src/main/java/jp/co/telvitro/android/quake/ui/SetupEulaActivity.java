/*
 * Shows the license text from the asset eula.txt and records whether the user accepts it. Agreeing
 * stores eula_version 1 and opens the next screen: SetupAttentionActivity while "firsttime" is
 * unset or true, otherwise the map or web main screen, depending on whether maps are available.
 * Disagreeing stores eula_version 0, turns push_enabled off, stops the push service and closes
 * without opening another screen. If the asset cannot be read or closed, the activity finishes
 * without recording a choice.
 */
package jp.co.telvitro.android.quake.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.telvitro.android.quake.AppEnvironment;
import jp.co.telvitro.android.quake.push.PushNotificationService;
import jp.twiple.android.quake.R;

public class SetupEulaActivity extends Activity implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        if (v.getId() == R.id.agree) {
            // commit writes synchronously, so the accepted version is stored before the next
            // activity starts.
            editor.putInt("eula_version", 1);
            editor.commit();

            Intent intent;
            // "firsttime" defaults to true, so a fresh install goes to the attention screen;
            // SetupLocationActivity is what later sets it to false.
            if (preferences.getBoolean("firsttime", true)) {
                intent = new Intent(this, SetupAttentionActivity.class);
            } else {
                if (AppEnvironment.isMapsAvailable()) {
                    intent = new Intent(this, MainMapViewActivity.class);
                } else {
                    intent = new Intent(this, MainWebViewActivity.class);
                }
            }
            this.startActivity(intent);
            finish();
        } else if (v.getId() == R.id.disagree) {
            editor.putInt("eula_version", 0);
            editor.putBoolean("push_enabled", false);
            editor.commit();

            // Stops the push service after push_enabled has been turned off in the preferences.
            PushNotificationService.stop(this);

            finish();
        }
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setup_eula);
        Button button = (Button) findViewById(R.id.agree);
        button.setOnClickListener(this);
        button = (Button) findViewById(R.id.disagree);
        button.setOnClickListener(this);

        TextView text = (TextView) findViewById(R.id.text);
        AssetManager as = getResources().getAssets();
        InputStream is = null;
        InputStreamReader inReader = null;
        BufferedReader bufReader = null;
        try {
            is = as.open("eula.txt");
            inReader = new InputStreamReader(is);
            bufReader = new BufferedReader(inReader);

            StringBuilder builder = new StringBuilder();
            String line = null;
            // readLine drops line breaks, so the lines are joined with no separator; the layout of
            // the text comes from its HTML markup, not from newlines.
            while ((line = bufReader.readLine()) != null) {
                builder.append(line);
            }

            text.setText(Html.fromHtml(builder.toString()));
        } catch (Exception e) {
            // If the license cannot be read, the screen closes and no eula_version is written.
            finish();
        } finally {
            // Runs on success and on failure, closing whichever streams were opened; a failure
            // while closing also finishes the activity.
            try {
                if (bufReader != null) {
                    bufReader.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                finish();
            }
        }
    }
}
