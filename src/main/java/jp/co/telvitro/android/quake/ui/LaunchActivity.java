/*
 * Sends each launch to exactly one screen and then finishes, so this activity does not stay on the
 * back stack. It first moves the old agreement flag in the default shared preferences into the
 * firsttime key. It then reads eula_version and firsttime to choose a main screen or a setup
 * screen. The main screen is map-based when AppEnvironment.isMapsAvailable returns true and
 * web-based otherwise.
 */
package jp.co.telvitro.android.quake.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import jp.co.telvitro.android.quake.AppEnvironment;

/**
 * 直接起動されるActivity
 */
public class LaunchActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    
        // 古いキーを削除し、利用規約・注意書き同意ステータスを移行
        if (prefs.contains("attention_agree")) {
            // 古いキーからの移行
            boolean isFirstTime = !prefs.getBoolean("attention_agree", false);
            SharedPreferences.Editor prefsEditor= prefs.edit();
            prefsEditor.putBoolean("firsttime", isFirstTime);
            prefsEditor.remove("attention_agree");
            // The change is committed synchronously before the check below reads firsttime from
            // the same preferences object.
            prefsEditor.commit();
        }

        // 利用規約に同意済みで初回起動でなければメイン画面へ。それ以外は同意画面を表示する。
        Intent intent;
        // Both conditions must hold: a missing or zero eula_version, or a missing firsttime (which
        // defaults to true), sends the user to setup.
        if (prefs.getInt("eula_version", 0) > 0 && !prefs.getBoolean("firsttime", true)) {
            // Google Mapsが使えるならMapViewに、そうでなければWebViewにする
            if (AppEnvironment.isMapsAvailable()) {
                intent = new Intent(this, MainMapViewActivity.class);
            } else {
                intent = new Intent(this, MainWebViewActivity.class);
            }
        } else {
            if (AppEnvironment.isFletsApp(this)) {
                intent = new Intent(this, SetupAttentionActivity.class);
            } else {
                intent = new Intent(this, SetupEulaActivity.class);
            }
        }
        startActivity(intent);
        finish();
    }
    
}
