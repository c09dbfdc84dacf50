/*
 * Builds the top-level settings screen from R.xml.prefs and sends taps on its entries to browser
 * links, dialogs, a sample warning screen or the sub-screens for notification, condition, advanced
 * and diagnostic settings. onCreate fills in the version title and removes the advanced push entry
 * when AppEnvironment.isFletsApp is true. onPause reads the stored push_enabled and
 * push_positioning_interval values and starts or stops PushNotificationService and LocationService
 * to match. The services therefore follow whatever the settings hold at the moment this activity
 * leaves the foreground, including when it opens one of its own sub-screens.
 */
package jp.co.telvitro.android.quake.prefs;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.Html;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.co.telvitro.android.quake.AppEnvironment;
import jp.co.telvitro.android.quake.model.vo.Quake;
import jp.co.telvitro.android.quake.push.LocationService;
import jp.co.telvitro.android.quake.push.PushNotificationService;
import jp.co.telvitro.android.quake.ui.WarningActivity;
import jp.twiple.android.quake.R;

public class PrefsActivity extends PreferenceActivity {
    /**
     * Default shared preferences, assigned in onCreate and read in onPause to decide which
     * services run.
     */
    private SharedPreferences prefs;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		addPreferencesFromResource(R.xml.prefs);
		
        PackageManager pm = getPackageManager();
        PackageInfo info = null;
        // Looks up this app's own package; any exception leaves info null, and the version title
        // then stays as the XML defines it.
        try {
            info = pm.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch(Exception e) {}

		if (info != null) {		    
		    Preference pref = findPreference("version");
		    String version = info.versionName;
		    // The suffixes stack in this order. For example, version 1.0 on a build where
		    // isFletsApp and isFletsBundleApp are true and the signature check fails becomes
		    // 1.0-flets-bundle-dev.
		    if (AppEnvironment.isFletsApp(this)) version += "-flets";
		    if (AppEnvironment.isFletsBundleApp(this)) version += "-bundle";
		    if (!AppEnvironment.isSignatureVerified(this)) version += "-dev";
		    // R.string.prefs_version is used as a format pattern, with the assembled version
		    // string as its only argument.
		    pref.setTitle(String.format(getResources().getText(R.string.prefs_version).toString(), version));
		}
		
		PreferenceCategory pushCategory = (PreferenceCategory)findPreference("push_category");
		// In isFletsApp builds the advanced push entry is removed from its category, so
		// PrefsAdvancedActivity cannot be opened from this screen.
		if (AppEnvironment.isFletsApp(this)) {
		    Preference pushAdvanced = findPreference("push_advanced");
		    pushCategory.removePreference(pushAdvanced);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// push_enabled defaults to false, so push and location tracking stay off until the user
		// turns them on.
		if (prefs.getBoolean("push_enabled", false)) {
			PushNotificationService.start(this);
			// The interval is stored as text. Exactly "0", which is also the default when the key
			// is unset, stops tracking; any other text starts it, so "00" counts as on.
			if (!prefs.getString("push_positioning_interval", "0").equals("0")) {
			    LocationService.startTracking(this);
			} else {
			    LocationService.stopTracking(this);
			}
		} else {
			// When push is disabled, both services are stopped whatever the interval says.
			PushNotificationService.stop(this);
			LocationService.stopTracking(this);
		}
	}
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
	    String key = preference.getKey();
	    // Entries without a key skip all branches and go straight to the superclass.
	    if (key != null) {
	        if (key.equals("website")) {
	            Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setData(Uri.parse("http://app.example/"));
	            startActivity(intent);
	        } else if (key.equals("forum")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://forum.example/forum/"));
                startActivity(intent);
	        } else if (key.equals("knowledge")) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://app.example/pages/knowledge_earthquake"));
                startActivity(intent);
	        } else if (key.equals("attention")) {
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		    builder.setMessage(R.string.attention_message);
    		    builder.show();	
	        } else if (key.equals("eula")) {
	            // eula reads the license asset line by line into one string and shows it as HTML
	            // in a dialog.
	            BufferedReader in = null;
	            InputStream is = null;
	            boolean failed = false;
    			AlertDialog.Builder builder = new AlertDialog.Builder(this);
    			AssetManager assets = getResources().getAssets();
    			try {
    			    // Which asset is read depends on isFletsApp.
    			    if (AppEnvironment.isFletsApp(this)) {
    			        is = assets.open("eula_flets.txt");
    			    } else {
    			        is = assets.open("eula.txt");
    			    }
    			    in = new BufferedReader(new InputStreamReader(is));
    			    StringBuilder sb = new StringBuilder();
    			    String line;
    			    while((line = in.readLine()) != null) {
    			        // readLine drops line terminators and nothing is inserted between lines,
    			        // so layout in the dialog comes only from HTML tags in the asset.
    			        sb.append(line);
    			    }
    			    builder.setMessage(Html.fromHtml(sb.toString()));
    			} catch(Exception e) {
    			    failed = true;
    			} finally {
    			    try {
    			        if (in != null) in.close();
    			        if (is != null) is.close();
    			    } catch(Exception e) {
    			        failed = true;
    			    }
    			}
    			// Reading or closing the license text failed
    			if (failed) {
    			    // If the read or a close throws, this whole settings screen finishes instead
    			    // of showing a dialog; a close failure after a good read also ends up here.
    			    finish();
    			} else {
    			    builder.show();
    			}
    		} else if (key.equals("push_test")) {
	            // push_test parses a fixed sample record into a Quake and opens WarningActivity
	            // with it. If parsing throws, the tap is reported as handled and nothing opens.
	            Quake quake = new Quake();
	            try {
                    quake.parseLine(
                    		"00000000000000 110319201738 01 99 300 368 1406 010 33 02"
                    );
	            } catch(Exception e) {
	                return true;
	            }
    	   		Intent intent = new Intent(this, WarningActivity.class);
    	   		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	   		// putExtra only accepts Serializable or Parcelable objects, so Quake has to be one
    	   		// of those.
    	   		intent.putExtra("quake", quake);
    	   		startActivity(intent);
	        } else if (key.equals("push_notification")) {
	            startActivity(new Intent(this, PrefsNotificationActivity.class));
	        } else if (key.equals("push_condition")) {
	            startActivity(new Intent(this, PrefsConditionActivity.class));
	        } else if (key.equals("push_advanced")) {
	            startActivity(new Intent(this, PrefsAdvancedActivity.class));
	        } else if (key.equals("diag")) {
	            startActivity(new Intent(this, PrefsDiagActivity.class));
	        }
	    }
	    // Handled keys also reach the superclass, which still opens nested PreferenceScreens as
	    // usual.
	    return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
}
