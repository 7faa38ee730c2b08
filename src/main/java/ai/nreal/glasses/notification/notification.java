/*
 * Creates the notification channel and builds a low-importance notification for a running service.
 * createNotificationChannel is called on every getNotification. If the channel already exists it
 * is not created again, and the user's settings for it are kept. NotificationChannel needs API 26.
 */
package ai.nreal.glasses.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The notification a foreground service shows while it runs, on a channel created on first use.
 */
public class notification {
    private static final String CHANNEL_ID = "ai.nreal.glasses.notification";
    /**
     * Posting again with the same id replaces the shown notification rather than adding a second
     * one.
     */
    private static final int NOTIFICATION_ID = 1;

    public static int getNotificationId() {
        return NOTIFICATION_ID;
    }

    public static Notification getNotification(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Glasses service", NotificationManager.IMPORTANCE_LOW));
        return new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Glasses service is running")
                .build();
    }
}
