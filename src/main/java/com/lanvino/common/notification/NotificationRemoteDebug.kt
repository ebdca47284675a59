/*
 * Shows or removes one status-bar notification that reports whether remote debugging is connected.
 * Status messages from the remote debug controller drive updateRemoteDebugNotification. That
 * method either fills NotificationHelper's shared parameters and posts a notification, or cancels
 * it. A settings observer keeps a cached enable flag current, and clearing the flag removes any
 * notification already shown. Filling and posting both go through the shared parameter object, so
 * they run together under one lock.
 */
package com.lanvino.common.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat

import com.lanvino.common.R
import com.lanvino.common.controller.Controller
import com.lanvino.common.controller.notifications.NotificationParams
import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver
import com.lanvino.common.controller.remotedebug.RemoteDebugController
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph

class NotificationRemoteDebug(
    val mAppContext: Context,
    val mController: Controller,
    val mNotificationManager: NotificationManagerCompat
) : AbstractNotification(), IRemoteDebugCtrlObserver {
    private val TAG = "NotificationRemoteDebug"
    /**
     * Used only by destroy to detach the settings observer; destroy skips detaching when this is
     * null.
     */
    private var mSettings: Settings?
    private var mSettingsObserver: ISettingsObserver
    /**
     * Cached copy of the enable setting, read on every update and refreshed by the observer below.
     */
    private var mNotificationsRemoteDebugEnabled: Boolean

    init {
        RemoteDebugController.getInstance().observable.attachWeakObserver(this)
        mSettings = Settings.get(mAppContext)
        mNotificationsRemoteDebugEnabled = BriaGraph.settings.getBool(ESetting.NotificationsRemoteDebugEnabled)
        // Kept in a field so destroy can pass the same instance when detaching.
        mSettingsObserver = object : ISettingsObserver {
            override fun onOwnerChanged() {}
            override fun onSettingsChanged(changedSettings: Set<ESetting>) {
                if (changedSettings.contains(ESetting.NotificationsRemoteDebugEnabled)) {
                    mNotificationsRemoteDebugEnabled = BriaGraph.settings.getBool(ESetting.NotificationsRemoteDebugEnabled)
                    if (!mNotificationsRemoteDebugEnabled) {
                        // Turning the setting off hides a shown notification right away. Turning
                        // it back on shows nothing until the next remote-debug status message
                        // arrives.
                        mNotificationManager.cancel(NotificationParams.ENotificationType.RemoteDebug.ordinal)
                    }
                }
            }
        }
        BriaGraph.settings.attachWeakObserver(mSettingsObserver, setOf(ESetting.NotificationsRemoteDebugEnabled))
        // Creates a notification channel
        createNotificationChannel()
    }

    override fun createNotification(builder: NotificationCompat.Builder) {
        val notification = builder.build()

        // OR keeps any flags the builder already set and adds the ones from the shared parameters.
        notification.flags = notification.flags or NotificationHelper.mNotificationParams.flags

        // The notification is recorded in the active map only when posting reports success.
        if (NotificationHelper.postNotification(NotificationHelper.mNotificationParams.notificationID, notification, mNotificationManager)) {
            NotificationHelper.addToActiveMap()
        }
    }

    override fun createNotificationChannel() {
        val notificationManager = mAppContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android O onward, so older versions post without
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = mAppContext.getString(R.string.tNotificationChannelServiceMessagesTitle)
            val description = mAppContext.getString(R.string.tNotificationChannelServiceMessagesDescription)
            // Minimum importance and no badge keep this service message unobtrusive.
            val notificationChannel = NotificationChannel("service_messages_channel_id", name, NotificationManager.IMPORTANCE_MIN)
            notificationChannel.description = description
            notificationChannel.setShowBadge(false)
            // Creates notification channel
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    /**
     * Empty because updateRemoteDebugNotification fills the shared parameters right before
     * posting.
     */
    override fun setupNotification() {
    }

    override fun destroy() {
        RemoteDebugController.getInstance().observable.detachObserver(this)
        if (mSettings != null) {
            mSettings!!.detachObserver(mSettingsObserver)
        }
    }

    override fun createNotificationBuilder(): NotificationCompat.Builder {
        return NotificationHelper.createNotificationBuilder(mAppContext, mController)
    }

    override fun handleAction(intent: Intent?) {
        // not used
    }

    override fun addActionButtons(builder: NotificationCompat.Builder?) {
        // not used
    }

    /**
     * Messages of any other category are ignored, and the connection status argument is not read.
     */
    override fun onStatusChanged(remoteDebugStatusMessage: RemoteDebugStatusMessage, status: EHdaConnectionStatus) {
        if (remoteDebugStatusMessage.getCategory() == RemoteDebugStatusMessage.ECategory.REMOTE_DEBUG) {
            updateRemoteDebugNotification(remoteDebugStatusMessage.getNotifBar())
        }
    }

    /**
     * When show is false, or remote-debug notifications are turned off, the notification is
     * cancelled by the same ID it was posted under.
     */
    fun updateRemoteDebugNotification(show: Boolean) {
        if (show && mNotificationsRemoteDebugEnabled) {
            // The lock spans both writing the shared parameters and building and posting from
            // them. Without it, another notification could overwrite the ID or flags in between.
            synchronized(NotificationHelper.mNotificationParams) {
                NotificationHelper.updateNotificationParams(NotificationParams.ENotificationType.RemoteDebug.ordinal, R.drawable.ic_stat_raw_icons_remote_debugging_remote_debugging, null,
                        mAppContext.getString(R.string.tRemoteDebug), mAppContext.getString(R.string.tRemoteDebugIsConnected), null, 0, "NOTIFICATION_HDA", NotificationParams.ENotificationType.RemoteDebug, null, false, 0, System.currentTimeMillis())
                createNotification(createNotificationBuilder())
            }
        } else {
            // Reached when show is false or the setting is off. For example, show true with the
            // setting off still cancels.
            mNotificationManager.cancel(NotificationParams.ENotificationType.RemoteDebug.ordinal)
        }
    }
}
