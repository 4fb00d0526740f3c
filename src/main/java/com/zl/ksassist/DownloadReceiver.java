/*
 * Turns download-progress broadcasts into a single status-bar notification: each ACTION_PROGRESS
 * intent carries a percentage that either updates the notification text or, at 100, removes it.
 * Posting and cancelling both use the app_name string resource as the id, so each update replaces
 * the previous one.
 */
package com.zl.ksassist;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class DownloadReceiver extends BroadcastReceiver {

    public static final String APK_NAM = "zkzx.apk";
    /**
     * A sender must set this action for onReceive to act; any other action is ignored.
     */
    public final static String ACTION_PROGRESS = DownloadReceiver.class.getName() + ".action_progess";
    public final static String EXTRA_PROGRESS = "EXTRA_PROGRESS";
    public final static String CHANNEL_ID = "ZK_CHANNEL";
    private static final String CHANNEL_NAME = "ZK_CHANNEL_NAME";
    private static final String CHANNEL_DESCRIPTION = "ZK_CHANNEL_DESCRIPTION";
    /**
     * Fetched lazily in onReceive and reused while this receiver instance lives.
     */
    private NotificationManager nm = null;


    @Override
    public void onReceive(Context context, Intent intent) {
        if (DownloadReceiver.ACTION_PROGRESS.equals(intent.getAction())) {
            if (nm == null) {
                nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            if (nm == null) {
                return;
            }
            // A missing extra reads as 0, so it shows as 0% rather than being skipped.
            int progress = intent.getIntExtra(EXTRA_PROGRESS, 0);

            // Only exactly 100 clears the notification; 101 would still be shown as 下载进度101%....
            if (progress == 100) {
                nm.cancel(R.string.app_name);
            } else {
                String text = "下载进度" + progress + "%...";
                String title = context.getString(R.string.app_name);


                NotificationCompat.Builder builder;

                // Android 8.0 (API 26) and later need a channel; recreating an existing channel id
                // changes nothing, so doing it on each update is harmless.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setDescription(CHANNEL_DESCRIPTION);
                    nm.createNotificationChannel(notificationChannel);

                    builder = new NotificationCompat.Builder(context, CHANNEL_ID);
                } else {
                    // Before Android 8.0 there are no channels, so null is passed as the channel
                    // id.
                    builder = new NotificationCompat.Builder(context, null);
                }
                Notification notification = builder.setAutoCancel(true)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.ic_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_icon))
                        .build();
                nm.notify(R.string.app_name, notification);
            }
        }
    }
}
