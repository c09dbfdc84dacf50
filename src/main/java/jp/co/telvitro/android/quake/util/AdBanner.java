/*
 * Builds an ad view for the activity and picks an ad unit ID based on whether the app signature is
 * verified. It adds the view to the given layout and only then hands it an object built by e.
 */
package jp.co.telvitro.android.quake.util;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.e;
import com.google.android.gms.ads.f;

import jp.co.telvitro.android.quake.AppEnvironment;

/** バナー広告 */
public final class AdBanner {

	/**
	 * 広告バナーを追加する
	 * 
	 * @param activity
	 * @param target_layout
	 */
	public static void addBanner(Activity activity,
			LinearLayout target_layout) {

		AdView adView = new AdView(activity);
		adView.a(f.a);

		// --- AdMob ID
		String admob_id;
		if (AppEnvironment.isSignatureVerified(activity.getApplicationContext())) {
			// 実運用用 ID
			admob_id = "ca-app-pub-0000000000000000/0000000000";
		} else {
			// テスト用 ID
			admob_id = "ca-app-pub-3940256099942544/6300978111";
		}
		adView.a(admob_id);

		target_layout.addView(adView);
		adView.a(new e().a());
	}
}
