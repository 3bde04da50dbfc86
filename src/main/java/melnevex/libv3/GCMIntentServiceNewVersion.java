/*
 * Handles push messages handed over by GcmBroadcastReceiver under a wake lock and turns each into
 * a status-bar notification that opens NotificationActivity. onHandleIntent asks
 * GoogleCloudMessaging for the message type, stores the message's link in a field and calls
 * showNotification, which passes that link on as an extra of the tap intent. The wake lock is
 * released once handling finishes.
 */
package melnevex.libv3;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.List;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import melnevex.libv3.ui.base.NotificationActivity;

public class GCMIntentServiceNewVersion extends IntentService {
    private NotificationManager notificationManager;
    /**
     * Written only for "gcm" messages and read by showNotification; error and deleted-messages
     * notifications carry whatever link is still held from an earlier message, null at first.
     */
    private String link = null;

    public GCMIntentServiceNewVersion() {
        // The string names the worker thread; IntentService runs onHandleIntent calls one at a
        // time on it.
        super("GcmIntentService");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging
                .getInstance(this);
        // An empty extras bundle skips all handling but still reaches the wake-lock release below.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            // Filter messages based on message type.
            if ("send_error"
                    .equals(messageType)) {
                showNotification("Send error: " + extras.toString());
            } else if ("deleted_messages"
                    .equals(messageType)) {
                showNotification("Deleted messages on server: "
                        + extras.toString());
            } else if ("gcm"
                    .equals(messageType)) {
                Log.i("ShelfyGCM",
                        "Completed work @ " + SystemClock.elapsedRealtime());
                // Either extra may be absent: a missing message shows as "Received: null" and a
                // missing link stores null.
                String msg = extras.getString("message");
                link = extras.getString("link");
                showNotification("Received: " + msg);

                Log.i("ShelfyGCM", "Received: "
                        + extras.toString() + " Scheme: " + link);
            }
        }
        // Must run on every path, including unmatched message types, or the wake lock taken by
        // startWakefulService stays held.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void showNotification(String message) {
        ActivityManager am = (ActivityManager) this
                .getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        ComponentName cn = tasks.isEmpty() ? null : tasks.get(0).topActivity;

        notificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, NotificationActivity.class);

        // MAIN with LAUNCHER makes the tap start NotificationActivity the way a launcher start
        // would.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        intent.putExtra("scheme_open_app", link);

        // Updates the extras of the pending intent that an earlier notification left, so a tap opens this link.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // BigTextStyle lets long messages expand, and setAutoCancel removes the notification once
        // it is tapped.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setSmallIcon(R.drawable.icon)
                .setContentTitle("Shelfy Notification")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentText(message);

        mBuilder.setContentIntent(contentIntent).setAutoCancel(true);

        mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        // Fixed id 1 means each new notification replaces the one before instead of stacking.
        notificationManager.notify(1, mBuilder.build());
    }

}
