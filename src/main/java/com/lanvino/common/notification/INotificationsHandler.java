package com.lanvino.common.notification;

import android.app.Service;
import android.content.Intent;
import android.support.annotation.NonNull;

/**
 * What the app's service asks of the notifications.
 */
public interface INotificationsHandler {

    void destroy();

    /**
     * Hands over the running service; the service passed in is never null.
     */
    void notifyServiceAvailable(@NonNull Service service);

    void setupNotifications();

    void onLocaleChanged();

    void onOwnerChanged();

    /**
     * Handles an action chosen on a notification, as the service received it.
     */
    void handleActions(Intent intent);
}
