/*
 * Static helpers about the running app: a user-agent string, map-class presence, screen-size
 * tests, package-name prefix checks, ad-free status and a signing-certificate check. Most results
 * are computed once and cached in static fields, so they reflect the first Context passed in for
 * the life of the process. The certificate check compares each package signature with
 * knownSignatures. When none match, it posts a notification pointing at the app's store page and
 * kills its own process.
 */
package jp.co.telvitro.android.quake;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

import jp.twiple.android.quake.R;

public final class AppEnvironment {

	/**
	 * Entries are tested in list order by findMatchingSignature.
	 */
	public static final ArrayList knownSignatures = new CertificateList();
	private static Boolean unusedFlag = null;
	private static Boolean fletsCache = null;
	private static Boolean fletsBundleCache = null;

	private static String userAgent = null;
	/**
	 * Built once per process, in the form packageName/versionName (Android/release; model
	 * Build/id). Any failure while reading package info caches the fixed string unknown instead.
	 */
	public static String getUserAgent(Context context) {
		if (userAgent == null) {
			PackageManager manager = context.getPackageManager();
			try {
				PackageInfo info = manager.getPackageInfo( context.getPackageName(), PackageManager.GET_META_DATA );
				userAgent = info.packageName + "/" + info.versionName + " (Android/" +
						Build.VERSION.RELEASE + "; " +
						Build.MODEL + " Build/" + Build.ID + ")";
			} catch (Exception e) {
				userAgent = "unknown";
			}
		}
		return userAgent;
	}


	public static boolean isMapsAvailable() {
		try {
			// Probing by class name lets the app run without the maps library present. Only the
			// class's existence is checked.
			Class.forName( "com.google.android.gms.maps.MapView" );
			return true;
		} catch ( ClassNotFoundException e )  {
			return false;
		}
	}

	public static boolean hasScreenLayout(final Context context, final int layout) {
		// Only the size bits of screenLayout are compared, so layout must be a SCREENLAYOUT_SIZE_
		// constant. For example, a LARGE screen matches LARGE but not XLARGE.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == layout;
	}

	public static boolean isSignatureVerified(final Context context) {

		CertificateEntry e = findMatchingSignature( context );
		// True only when a known entry matched and its getVersion() is 0. If no entry matches,
		// findMatchingSignature kills the process rather than letting this report false.
		if ( e == null || e.getVersion() != 0 ) {
			return false;
		}
		return true;
	}

	public static boolean isFletsApp(final Context context) {
		if (fletsCache == null) {
			String pname = context.getPackageName();
			// This prefix also matches the bundle package name, so whenever isFletsBundleApp is
			// true, this is true as well.
			if (pname.startsWith( "jp.co.telvitro.android.quake.flets" ) == true) {
				fletsCache = new Boolean( true );
			} else {
				fletsCache = new Boolean( false );
			}
		}
		return fletsCache;
	}

	public static boolean isFletsBundleApp(final Context context) {
		if (fletsBundleCache == null) {
			String pname = context.getPackageName();
			if (pname.startsWith( "jp.co.telvitro.android.quake.flets.bundle" ) == true) {
				fletsBundleCache = new Boolean( true );
			} else {
				fletsBundleCache = new Boolean( false );
			}
		}
		return fletsBundleCache;
	}

	/**
	 * No ads for the flets edition, or after a verified premium purchase.
	 */
	public static boolean isAdFreeEdition(final Context context) {
		// The purchase preference is read on every call, not cached, so a purchase takes effect
		// immediately.
		return isFletsApp( context ) || PreferenceManager.getDefaultSharedPreferences( context ).getBoolean( "premium_purchased", false );
	}

	public static boolean isTablet(final Context context) {
		// Small and normal layouts both return false.
		if (hasScreenLayout( context, Configuration.SCREENLAYOUT_SIZE_LARGE ) == true ||
				hasScreenLayout( context, Configuration.SCREENLAYOUT_SIZE_XLARGE ) == true) {
			return true;
		}
		return false;
	}

	private static CertificateEntry matchedSignature = null;
	/**
	 * Only a successful match is cached. With no match the process is killed, so there is nothing
	 * to retry.
	 */
	private static CertificateEntry findMatchingSignature(final Context context) {
		if (matchedSignature == null) {
			Signature[] sigs = null;
			try {
				PackageManager pm = context.getPackageManager();
				PackageInfo pkgInfo = pm.getPackageInfo( context.getPackageName(), PackageManager.GET_SIGNATURES );
				sigs = pkgInfo.signatures;
				for (Signature x : sigs) {
					String y = x.toCharsString();

					int size = knownSignatures.size();
					for (int i=0;i<size;i++) {
						CertificateEntry e = (CertificateEntry)knownSignatures.get( i );
						// The break leaves only the certificate loop, and the outer loop goes on.
						// Once a match exists, the non-null check below stops after the first list
						// entry. Later signatures are therefore tested against that entry alone,
						// and a hit replaces the match.
						if (e.matchesSignature( y ) == true) {
							matchedSignature = e;
							break;
						}
						if (matchedSignature != null) {
							break;
						}
					}
				}
			} catch ( Exception e ) {
				// Failures are only printed, so matchedSignature stays null and the alert path
				// below runs.
				e.printStackTrace();
			}

			if (matchedSignature == null) {
				// Application Alert
				for (Signature x : sigs) {
					Log.d( "ApplicationInfo", "Sig: " + x.toCharsString() );
				}

				CharSequence text = context.getString( R.string.invalid_signature );
				long when = System.currentTimeMillis();
				// Auto-cancel removes the notification when tapped. Its pending intent opens the
				// store listing for this exact package name.
				Notification noti = new Notification( R.drawable.icon, text, when );
				noti.flags = Notification.FLAG_AUTO_CANCEL;
				NotificationManager mNM = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
				CharSequence title = context.getString( R.string.app_name );
				CharSequence details = text;
				Uri uri = Uri.parse( "market://details?id="+context.getPackageName() );
				PendingIntent ci = PendingIntent.getActivity( context, 0, new Intent( Intent.ACTION_VIEW, uri ), PendingIntent.FLAG_UPDATE_CURRENT );
				noti.setLatestEventInfo( context, title, details, ci );
				if (mNM != null) {
					// With notification id 0, a repeated alert replaces the earlier one.
					mNM.notify( 0, noti );
				}

				// Ends the process right after posting, so callers never continue past a failed
				// check.
				android.os.Process.killProcess( android.os.Process.myPid() );
			}
		}
		return matchedSignature;
	}

}
