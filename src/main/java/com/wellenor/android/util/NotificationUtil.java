/*
 * Shows and cancels a single app notification that opens MainActivity when tapped.
 * showMainNotification builds the PendingIntent and passes it to showNotification, which builds
 * the notification and posts it. Posting and cancelMainNotification use the same fixed ID, so a
 * new notification replaces any one already shown and cancel removes it. One shared instance is
 * reached through getInstance.
 */
package com.wellenor.android.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.wellenor.android.R;
import com.wellenor.android.activity.MainActivity;

import java.util.Random;

public class NotificationUtil {

    /**
     * The one ID shared by posting and cancelling.
     */
    private final int MAIN_NOTIFICATION_ID = 1001;

    private static NotificationUtil instance;

    private NotificationUtil() {

    }

    public static NotificationUtil getInstance() {
        if (instance == null) {
            instance = new NotificationUtil();
        }
        return instance;
    }

    public void showMainNotification(Context context, String title, String message) {
        // A random request code keeps this PendingIntent from matching an existing one built from
        // an equal Intent.
        final PendingIntent contentIntent = PendingIntent.getActivity(context,
                new Random().nextInt(), new Intent(context, MainActivity.class), 0);
        showNotification(context, title, message, contentIntent);
    }

    private void showNotification(Context context, String title, String message, PendingIntent contentIntent) {
        // The big-text style lets a long message expand past one line. The lights blink in the
        // accent colour, 1000 ms on and 1000 ms off, and the default notification sound plays.
        NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setLights(context.getResources().getColor(R.color.color_accent), 1000, 1000)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setContentTitle(title)
                .setContentText(message)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        mBuilder.setContentIntent(contentIntent);

        Notification mNotification = mBuilder.build();
        // Sets the time shown on the notification to the moment it is posted.
        mNotification.when = System.currentTimeMillis();
        // Added to the flags the builder set, such as the lights. Auto-cancel dismisses the
        // notification when it is tapped.
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager mNotificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        mNotificationManager.notify(MAIN_NOTIFICATION_ID, mNotification);
    }

    public void cancelMainNotification(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(MAIN_NOTIFICATION_ID);
    }
}
