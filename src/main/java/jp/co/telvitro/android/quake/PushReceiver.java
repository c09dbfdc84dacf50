/*
 * Handles push broadcasts by their channel extra. Quake payloads are parsed into a Quake and
 * filtered by the stored last and current quake ids and by a location-based condition match.
 * Surviving quakes are shown in WarningActivity. Announcement payloads post a notification that
 * opens the payload as a URI, and any other channel is ignored.
 */
package jp.co.telvitro.android.quake;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import jp.co.telvitro.android.quake.model.vo.Quake;
import jp.co.telvitro.android.quake.ui.WarningActivity;
import jp.twiple.android.quake.R;

public class PushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

        String channel = intent.getExtras().getString("channel");
		String payload = intent.getExtras().getString("payload");
		Log.d("TwipleQuake","Channel="+channel);
		Log.d("TwipleQuake","Payload="+payload);

        // EEWDEV is accepted only when isSignatureVerified is false. Builds whose matched
        // certificate has version 0 react to EEW alone.
        if (channel.equals("EEW") || (AppEnvironment.isSignatureVerified(context) == false && channel.equals("EEWDEV") == true)) {

			Quake q = new Quake();
			try {
				// A payload that fails to parse drops the message without any notice.
				q.parseLine(payload);
			} catch (Exception e) {
				return;
			}

            String lastEqId, curEqId;

			// check push setting
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

			// With push disabled, the message is dropped after parsing.
			if (settings.getBoolean("push_enabled", true)) {
                lastEqId = settings.getString("push_last_eq_id", "");
                curEqId = settings.getString("push_current_eq_id", "");

                Log.d("TwipleQuake","LastEqId="+lastEqId+",CurrentEqId="+q.getQuakeId());

				// A quake whose id equals push_last_eq_id is ignored entirely, before any location
				// lookup.
				if (lastEqId.equals( q.getQuakeId() )) {
					Log.d("TwipleQuake", "match LastEqId");
					return;
				}

				// get the current location
				Location loc = null;
				// Uses the best enabled provider, ignoring altitude, bearing and speed. loc stays
				// null when there is no provider or no last fix.
				LocationManager lm = (LocationManager)context.getSystemService( Context.LOCATION_SERVICE );
				if (lm != null) {
					Criteria criteria = new Criteria();
					criteria.setAltitudeRequired( false );
					criteria.setBearingRequired( false );
					criteria.setSpeedRequired( false );
					String prov = lm.getBestProvider( criteria, true );
					if (prov != null) {
						loc = lm.getLastKnownLocation( prov );
					}
				}

                int conditionId = -1;
                // For a new quake id, the location must match a condition with id above 0. If the
                // id equals push_current_eq_id, matching is skipped and conditionId stays -1.
                if (curEqId.equals( q.getQuakeId() ) == false) {
                    // XXX : find matching condition for current earthquake.
                    conditionId = q.findMatchingCondition( context, loc );
                    if (conditionId <= 0) {
                        // XXX : This earthquake is not matched
                        return;
                    }
                }

                // start WarningActivity
                intent = new Intent( context, WarningActivity.class );
                // Starting an activity from a receiver's context requires a new task.
                intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                // The Quake travels as an extra, so it must be Serializable or Parcelable.
                intent.putExtra( "quake", q );
                // Added only when a match ran and succeeded, so -1 never reaches the activity.
                if (conditionId > 0) {
                    intent.putExtra( "conditionId", conditionId );
                }
                context.startActivity( intent );
            }
        } else
		if (channel.equals("EEWINFO")) {
            CharSequence text = context.getString( R.string.new_announcement );
            long when = System.currentTimeMillis();
            Notification noti = new Notification( R.drawable.icon, text, when );

            noti.flags = Notification.FLAG_AUTO_CANCEL;

            NotificationManager mNM = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
            CharSequence title = context.getString( R.string.app_name );
            CharSequence details = context.getString( R.string.new_announcement );
            // On this channel the payload is taken as a URI to view.
            Uri uri = Uri.parse( payload );
            PendingIntent ci = PendingIntent.getActivity( context, 0, new Intent( Intent.ACTION_VIEW, uri ), PendingIntent.FLAG_UPDATE_CURRENT );
            noti.setLatestEventInfo( context, title, details, ci );

            // Id 10 differs from the signature alert's id 0, so each kind of notification replaces
            // only its own kind.
            mNM.notify( 10, noti );
		}
	}
}
