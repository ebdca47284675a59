/*
 * Declares the package-private lifecycle steps a notification type implements: setting up,
 * creating its channel, building and posting, adding action buttons, handling actions, and tearing
 * down.
 */
package com.lanvino.common.notification;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public abstract class AbstractNotification {
     abstract void setupNotification();

     abstract void addActionButtons(NotificationCompat.Builder builder);

     abstract void destroy();

     abstract void createNotificationChannel();

     abstract void handleAction(Intent intent);

     abstract NotificationCompat.Builder createNotificationBuilder();

     abstract void createNotification(NotificationCompat.Builder builder);
}
