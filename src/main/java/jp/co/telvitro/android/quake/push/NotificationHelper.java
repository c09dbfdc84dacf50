/*
 * Builds and removes the app's status-bar notifications. The waiting notification uses id 1; it is
 * ongoing, cannot be dismissed, and its visibility follows the push_status_type preference. The
 * update notice uses id 3 and opens the app's store page. Every method is synchronized on the
 * helper, so concurrent callers such as the connection thread cannot interleave posting and
 * cancelling.
 */
package jp.co.telvitro.android.quake.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.RemoteViews;

import jp.co.telvitro.android.quake.ui.LaunchActivity;
import jp.twiple.android.quake.R;

public final class NotificationHelper {
    private Context                context;
    private NotificationManager    notificationManager;
    private SharedPreferences    preferences;
    
    public NotificationHelper(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    /**
     * 地震情報受信待機中のステータスバーに表示するNotificationを生成します。
     */
    public synchronized void showConnectedNotification() {
        // オプションの設定で通知を無効にしているのなら、この通知を取り消します。
        if (preferences.getString("push_status_type", "2").equals("1")) {
            // A stored value of "1" removes any waiting notification already posted, rather than
            // only skipping the post; the default "2" shows it.
            notificationManager.cancel(1);
        } else {
            String tickerText = context.getString(R.string.service_connected);
            long when = System.currentTimeMillis();
            final RemoteViews customViews = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
            customViews.setImageViewResource(R.id.image, R.drawable.icon);
            SpannableString titleText = new SpannableString(context.getString(R.string.app_name));
            SpannableString contentText = new SpannableString(context.getString(R.string.service_waiting));
            
            // Samsung 端末 (API 10) では文字色を明示的に指定します
            if (android.os.Build.MANUFACTURER.equals("samsung") && android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD_MR1) {
                // Each span covers the whole string, from 0 to its length, so every character of
                // the title and the text gets the explicit color.
                titleText.setSpan(new ForegroundColorSpan(Color.WHITE), 0, titleText.length(), 0);
                contentText.setSpan(new ForegroundColorSpan(0xffb6cad6), 0, contentText.length(), 0);
            }
            customViews.setTextViewText(R.id.title, titleText);
            customViews.setTextViewText(R.id.text, contentText);
            Intent notificationIntent = new Intent(context, LaunchActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls update one matching
            // PendingIntent instead of adding another.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            
            int icon = R.drawable.status_icon_on;
            // From API 20 onward the plain status_icon replaces status_icon_on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                icon = R.drawable.status_icon;
            }
            Notification notification = new Notification(icon, tickerText, when);
            notification.contentIntent = contentIntent;
            // setLatestEventInfo builds the standard view; contentView, assigned on the next line,
            // then replaces it with the custom layout.
            notification.setLatestEventInfo(context, titleText, contentText, contentIntent);
            notification.contentView = customViews;
            // Together these flags keep the notification pinned until id 1 is cancelled by
            // clearStatusNotification or by the preference branch above.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            // Reusing id 1 updates an existing waiting notification in place instead of stacking a
            // second one.
            notificationManager.notify(1, notification);
        }
    }
    
    /**
     * ステータスバーから、地震情報受信待機中のNotificationを取り消します。
     */
    public synchronized void clearStatusNotification() {
        // Shares id 1 with showConnectedNotification; cancelling when nothing is posted has no
        // effect.
        notificationManager.cancel(1);
    }
    
    /**
     * アップデートが必要であることを通知します。
     */
    public synchronized void showUpdateRequiredNotification() {
        String tickerText = context.getString(R.string.service_update_required);
        long when = System.currentTimeMillis();
        Notification notification = new Notification(R.drawable.icon, tickerText, when);
        
        CharSequence contentTitle = context.getString(R.string.app_name);
        CharSequence contentText = context.getString(R.string.service_update_required);
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW, uri);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        // Id 3 differs from the waiting notification, so clearStatusNotification leaves it in
        // place; no flags are set, so the user can dismiss it.
        notificationManager.notify(3, notification);
    }
}
