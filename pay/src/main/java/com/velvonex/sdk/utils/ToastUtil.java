/*
 * Posts a system notification on one fixed channel, creating or updating the channel on each call.
 */
package com.velvonex.sdk.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public class ToastUtil {
    private static final String CHANNEL_ID = "velvonex_pay";

    /**
     * Posts a notification under the given tag, so a later one with the same tag replaces it.
     */
    public static void showNotification(Context context, String title, String tag, String content) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Re-creating an existing channel only updates it, so each call gives the channel the
        // latest title as its name.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_DEFAULT));
        // Auto-cancel removes the notification when the user taps it.
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .build();
        // The tag together with the fixed id 0 identifies it.
        manager.notify(tag, 0, notification);
    }
}
