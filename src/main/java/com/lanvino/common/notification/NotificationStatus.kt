/*
 * Keeps one ongoing, low-priority status notification in step with account registration state and,
 * on API 26+, attaches it to a foreground service. Account controller callbacks and a settings
 * observer all lead to updateAccountNotification. That method works out an icon, a message and an
 * action from account counts, stores them in the shared NotificationHelper.mNotificationParams
 * under that object's lock, then builds and shows the notification from those params.
 * setController must run before setupNotification, destroy or any account callback, and setService
 * before any path that reaches getService, because those lateinit fields throw if read unset.
 */
package com.lanvino.common.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import com.lanvino.common.R
import com.lanvino.common.controller.IController
import com.lanvino.common.controller.accounts.Account
import com.lanvino.common.controller.accounts.AccountsChangeInfo
import com.lanvino.common.controller.accounts.AccountsFilter
import com.lanvino.common.controller.accounts.EAccountStatus
import com.lanvino.common.controller.accounts.IAccountsCtrlActions
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver
import com.lanvino.common.controller.accounts.VoiceMail
import com.lanvino.common.controller.notifications.NotificationParams
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.ModuleClassFinder
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.util.Log
import java.lang.ref.WeakReference

/**
 * Property initializers and the init block run in textual order, so mSettings and
 * mNotificationsStatusEnabled already hold values when init attaches the settings observer.
 */
class NotificationStatus(val mAppContext: Context, val mNotificationManager: NotificationManagerCompat) : AbstractNotification(), IAccountsCtrlObserver {
    private val TAG: String = "NotificationStatus"

    private lateinit var mController: IController

    private val mSettings = Settings.get(mAppContext)
    private lateinit var mAccountsC: IAccountsCtrlActions
    /**
     * String.hashCode is fixed by the Java spec, so this id is the same on every run. It is passed
     * to updateNotificationParams and also used directly by cancel when the setting is turned off.
     */
    private val SERVICE_NOTIFICATION_ID: Int = "SERVICE_NOTIFICATION_ID".hashCode()

    /**
     * Read once at construction and afterwards refreshed only by the settings observer; while
     * false, updateAccountNotification returns without touching the notification.
     */
    private var mNotificationsStatusEnabled: Boolean = mSettings.getBool(ESetting.NotificationsStatusEnabled)

    /**
     * A weak reference, so get() can return null once the service is gone; callers then skip
     * startForeground and stopForeground.
     */
    private lateinit var mServiceInstance: WeakReference<Service>
    /**
     * Kept in a field so a strong reference to the anonymous observer lives as long as this
     * object.
     */
    private val mSettingsObserver: ISettingsObserver

    init {
        // Runs before any notification can be posted; on API below 26 it does nothing.
        createNotificationChannel()

        mSettingsObserver = object : ISettingsObserver {
            override fun onSettingsChanged(setToObservedChanges: Set<ESetting>) {
                if (setToObservedChanges.contains(ESetting.NotificationsStatusEnabled)) {
                    mNotificationsStatusEnabled = mSettings.getBool(ESetting.NotificationsStatusEnabled)

                    // Turning the setting back on rebuilds the notification at once from the
                    // current account state instead of waiting for the next account event.
                    if (mNotificationsStatusEnabled) updateAccountNotification()
                    else {
                        val service = getService()
                        // On API 26+ with a live service, stopForeground(true) also removes the
                        // notification. Otherwise, including API 26+ with a collected service, it
                        // is cancelled by id.
                        if (service != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            service.stopForeground(true)
                        else mNotificationManager.cancel(SERVICE_NOTIFICATION_ID)
                    }
                }
            }

            override fun onOwnerChanged() {}
        }
        // Subscribes only to this one setting; the contains check above still filters the
        // delivered set.
        BriaGraph.settings.attachWeakObserver(mSettingsObserver, setOf(ESetting.NotificationsStatusEnabled))
    }

    /**
     * Sets up mAccountsC, which updateAccountNotification reads, and subscribes this object to
     * account events, so the order is: construct, then setController, then anything that updates
     * the status.
     */
    fun setController(controller: IController) {
        mController = controller
        mAccountsC = mController.accountsCtrl.events
        mController.accountsCtrl.observable.attachWeakObserver(this)
    }

    /**
     * Every value comes from the shared NotificationHelper.mNotificationParams, so callers hold
     * its lock (both callers here do) to avoid reading half-updated params.
     */
    override fun createNotificationBuilder(): NotificationCompat.Builder {
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(mAppContext, NotificationHelper.mNotificationParams.channelId)
        val intent = Intent(mAppContext, ModuleClassFinder.getInstance().mainActivityClass)
        intent.action = NotificationHelper.mNotificationParams.intentAction
        // Request code 0 with FLAG_CANCEL_CURRENT cancels the previous PendingIntent and makes a
        // fresh one, so the tap action always matches the latest intentAction.
        builder.setContentIntent(PendingIntent.getActivity(mAppContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
        builder.setSmallIcon(NotificationHelper.mNotificationParams.iconResId)
        builder.setTicker(NotificationHelper.mNotificationParams.tickerText)
        builder.setWhen(NotificationHelper.mNotificationParams.now)
        builder.setContentTitle(NotificationHelper.mNotificationParams.contentTitle)
        builder.setContentText(NotificationHelper.mNotificationParams.contentText)
        builder.priority = NotificationHelper.mNotificationParams.priority
        // Ongoing when either FLAG_ONGOING_EVENT or FLAG_NO_CLEAR is set in the stored flags.
        builder.setOngoing(NotificationHelper.mNotificationParams.flags and (Notification.FLAG_ONGOING_EVENT or Notification.FLAG_NO_CLEAR) > 0)
        builder.setCategory(Notification.CATEGORY_STATUS)
        return builder
    }

    /**
     * addToActiveMap runs after startForeground, or after postNotification returns true on older
     * APIs; a false post returns before it. Exceptions are logged and not rethrown.
     */
    override fun createNotification(builder: NotificationCompat.Builder) {
        try {
            val notification: Notification = builder.build()

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val service = getService()
                service?.startForeground(NotificationHelper.mNotificationParams.notificationID, notification)
            } else if (!NotificationHelper.postNotification(NotificationHelper.mNotificationParams.notificationID, notification, mNotificationManager)) return

            NotificationHelper.addToActiveMap()
        } catch (ex: Exception) {
            Log.e(TAG, "Error showing the status notification", ex)
        }
    }

    /**
     * The channel is low importance with no badge. Creating a channel whose id already exists does
     * not change its importance, so repeated construction is harmless.
     */
    override fun createNotificationChannel() {
        val notificationManager = mAppContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // for API26+ create special Notification Channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val CHANNEL_NAME = mAppContext.getString(R.string.tNotificationChannelConnectivityTitle)
            val CHANNEL_DESCRIPTION = mAppContext.getString(R.string.tNotificationChannelConnectivityDescription)
            val CHANNEL_ID = "connectivity_channel_id"

            val notificationChannel =
                    NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW).apply {
                        description = CHANNEL_DESCRIPTION
                        setShowBadge(false)
                    }
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    override fun setupNotification() {
        updateAccountNotification()
    }

    /**
     * Calls getService and mController, so both setService and setController must have run first
     * or the lateinit read throws.
     */
    override fun destroy() {
        getService()?.stopForeground(true)

        mController.accountsCtrl.observable.detachObserver(this)
    }

    private fun getService() : Service? {
        return mServiceInstance.get()
    }

    fun setService(service: WeakReference<Service>) {
        mServiceInstance = service
    }

    /**
     * Chooses between two main branches. The first is when no SIP or XMPP account is active and
     * the primary is missing or inactive. The second covers everything else. Inside the first
     * branch, push state or the failure type picks the text; inside the second, the number of
     * active accounts does.
     */
    private fun updateAccountNotification() {
        if (!mNotificationsStatusEnabled) return

        Log.d(TAG, "Account registration status changed")
        val title = mAppContext.getString(R.string.tStatusBarNotification)
        var msg: String? = null
        var flags: Int = 0
        var action: String? = null
        val resourceId: Int

        val primaryAcc: Account? = mAccountsC.primaryAccount
        val allAccCount = mAccountsC.accounts.size
        val activeCount = mAccountsC.getActiveAccounts(EAccountType.Sip).size
        val activeXmppCount = mAccountsC.getActiveAccounts(EAccountType.Xmpp).size
        val activePushCount = mAccountsC.getAccountsWithActivePush(EAccountType.Sip).size
        val failedPushCount = mAccountsC.getPushRegistrationFailedAccounts(EAccountType.Sip).size
        // True when some accounts are neither active SIP nor active XMPP. Example: 3 accounts, 1
        // active SIP, 0 active XMPP gives 1 < 3, true.
        val countChanged = (activeCount + activeXmppCount) < allAccCount
        // True only when no XMPP account is active and at least one XMPP account has
        // RegistrationFailed.
        val xmppFailedReg =
                mAccountsC.getActiveAccounts(EAccountType.Xmpp).isEmpty() && mAccountsC.getAccounts(AccountsFilter.XMPP).any{ it.accountStatus == EAccountStatus.RegistrationFailed }

        if (activeCount + activeXmppCount == 0 && (primaryAcc == null || primaryAcc.accountStatus == EAccountStatus.Disabled || primaryAcc.accountStatus == EAccountStatus.Deregistered || primaryAcc.accountStatus == EAccountStatus.Unregistered || primaryAcc.accountStatus == EAccountStatus.RegistrationFailed || primaryAcc.accountStatus == EAccountStatus.TryingToRegister)) {

            // The push text is used only when push is enabled, either registered or managed by the
            // client, and at least one SIP account has active or failed push.
            if ((mSettings.getBool(ESetting.FeaturePush) && (mSettings.getBool(ESetting.PushRegistered) || mSettings.getBool(ESetting.PushAccountsManagedByClient))) && (activePushCount > 0 || failedPushCount > 0)) {
                flags = 1

                // Example: 1 active push and 2 failed gives tMultiplePushRegisteredAndFailed
                // formatted with 1 and 2, and the action opens the accounts screen.
                if (activePushCount == 1) {
                    resourceId = R.drawable.ic_stat_notify_push
                    if (failedPushCount > 0) {
                        msg = String.format(mAppContext.getString(R.string.tMultiplePushRegisteredAndFailed), activePushCount, failedPushCount)
                        action = "INTENT_ACTION_SHOW_ACCOUNTS"
                    } else
                        msg = mAppContext.getString(R.string.tSingleLoggedInPush)
                } else {
                    resourceId = R.drawable.ic_stat_notify_push
                    // Reached with 0 or 2+ active push accounts. Example: 0 active and 3 failed
                    // gives tMultiplePushFailed with 3; 0 active and 1 failed gives
                    // tSinglePushFailed.
                    if (failedPushCount > 0) {
                        if (activePushCount > 0) {
                            msg = String.format(mAppContext.getString(R.string.tMultiplePushRegisteredAndFailed), activePushCount, failedPushCount)
                        } else if (failedPushCount == 1) {
                            msg = mAppContext.getString(R.string.tSinglePushFailed)
                        } else
                            msg = String.format(mAppContext.getString(R.string.tMultiplePushFailed), failedPushCount)

                        action = "INTENT_ACTION_SHOW_ACCOUNTS"
                    } else
                        msg = String.format(mAppContext.getString(R.string.tMultipleLoggedInPush), activePushCount)
                }
            } else {
                resourceId = R.drawable.ic_stat_notify_notregistered
                // A failed primary or a failed-only XMPP setup shows the failure text; any other
                // inactive state shows the logged-out text.
                if (primaryAcc?.accountStatus == EAccountStatus.RegistrationFailed || xmppFailedReg) {

                    msg = mAppContext.getString(R.string.tAccountRegistrationFailed)
                    // With Wi-Fi-only registration on and the network not Wi-Fi, the failure text
                    // is replaced by a check-your-Wi-Fi prompt.
                    if (mSettings.getBool(ESetting.FeatureWifiOnlyRegistration) && BriaGraph.getNetworkModule().connectionType != INetworkObserver.ENetworkType.WIFI) msg = mAppContext.getString(R.string.tCheckYourWiFi)

                    flags = 3
                } else {
                    msg = mAppContext.getString(R.string.tLoggedOut)
                    flags = 1
                }
                action = "NOTIFICATION_UNREGISTERED_ACCOUNT"
            }
        } else {
            // This branch is also reached with zero active accounts when the primary has a status
            // outside the five listed above. Then neither inner count case matches, resourceId
            // ends as 0 and msg stays null.
            flags = 1

            // Partial login needs the primary itself to be down while some other accounts are
            // still inactive (countChanged). It is checked before the count cases, so it takes
            // priority over them.
            if ((primaryAcc != null && (primaryAcc.accountStatus == EAccountStatus.Unregistered || primaryAcc.accountStatus == EAccountStatus.Deregistered || primaryAcc.accountStatus == EAccountStatus.RegistrationFailed)) && countChanged) {
                resourceId = R.drawable.ic_stat_notify_registered
                msg = mAppContext.getString(R.string.tPartialLoggedIn)
                action = "INTENT_ACTION_SHOW_ACCOUNTS"
            } else if (activeCount + activeXmppCount == 1) {
                if (activePushCount > 0) {
                    if (failedPushCount > 0) {
                        msg = String.format(mAppContext.getString(R.string.tMultipleLoggedInWithPushAndFailed), activeCount + activeXmppCount, activePushCount, failedPushCount)
                        action = "INTENT_ACTION_SHOW_ACCOUNTS"
                    } else
                        msg = String.format(mAppContext.getString(R.string.tMultipleLoggedInWithPush), activeCount + activeXmppCount, activePushCount)
                    resourceId = R.drawable.ic_stat_notify_push
                } else {
                    if (failedPushCount > 0) {
                        msg = String.format(mAppContext.getString(R.string.tMultipleLoggedInWithPushFailed), activeCount + activeXmppCount, failedPushCount)
                        action = "INTENT_ACTION_SHOW_ACCOUNTS"
                    } else
                        msg = mAppContext.getString(R.string.tSingleLoggedIn)
                    resourceId = R.drawable.ic_stat_notify_registered
                }
            } else if (activeCount + activeXmppCount > 1) {
                if (activePushCount > 0) {
                    if (failedPushCount > 0) {
                        msg = String.format(mAppContext.getString(R.string.tMultipleLoggedInWithPushAndFailed), activeCount + activeXmppCount, activePushCount, failedPushCount)
                        action = "INTENT_ACTION_SHOW_ACCOUNTS"
                    } else
                        msg = String.format(mAppContext.getString(R.string.tMultipleLoggedInWithPush), activeCount + activeXmppCount, activePushCount)
                    resourceId = R.drawable.ic_stat_notify_push
                } else {
                    resourceId = R.drawable.ic_stat_notify_registered
                    if (failedPushCount > 0) {
                        msg = String.format(mAppContext.getString(R.string.tMultipleLoggedInWithPushFailed), activeCount + activeXmppCount, failedPushCount)
                        action = "INTENT_ACTION_SHOW_ACCOUNTS"
                    } else
                        msg = String.format(mAppContext.getString(R.string.tMultipleLoggedIn), activeCount + activeXmppCount)
                }
            } else
                resourceId = 0
        }

        val time = System.currentTimeMillis()
        // Locking on the shared params keeps concurrent callbacks from interleaving one update
        // with another's build.
        synchronized(NotificationHelper.mNotificationParams) {
            NotificationHelper.updateNotificationParams(SERVICE_NOTIFICATION_ID, resourceId, null, title, msg, null, -1, action, NotificationParams.ENotificationType.Ongoing, null, false, NotificationCompat.PRIORITY_LOW, time)

            val builder = createNotificationBuilder()
            createNotification(builder)
        }
    }

    /**
     * Shows a starting-application placeholder. It does not check mNotificationsStatusEnabled or
     * read accounts, so it does not need setController first; it does need setService first on API
     * 26+.
     */
    fun createTemporaryStatus() {
        val title = mAppContext.getString(R.string.tStatusBarNotification)
        var msg = mAppContext.getString(R.string.tStartingApplication)
        val resourceId = R.drawable.ic_stat_notify_notregistered
        val time = System.currentTimeMillis()

        synchronized(NotificationHelper.mNotificationParams) {
            NotificationHelper.updateNotificationParams(SERVICE_NOTIFICATION_ID, resourceId, null, title, msg, null, -1, "NOTIFICATION_STATUS_TEMPORARY", NotificationParams.ENotificationType.Ongoing, null, false, NotificationCompat.PRIORITY_LOW, time)

            val builder = createNotificationBuilder()
            createNotification(builder)
        }
    }

    override fun onPrimaryAccountChanged(account: Account?) {
        updateAccountNotification()
    }

    override fun onAccountsChanged(changeInfo: AccountsChangeInfo?) {
        updateAccountNotification()
    }

    /**
     * A change into TryingToRegister is ignored, so the notification keeps its previous text until
     * the account reaches another status.
     */
    override fun onAccountStatusChanged(account: Account, wasEnabled: Boolean) {
        if (account.accountStatus != EAccountStatus.TryingToRegister) updateAccountNotification()
    }

    /**
     * Voicemail number and controller connection changes do not affect the status text.
     */
    override fun onAccountVMNumberChanged(voiceMail: VoiceMail?) {}

    override fun onServiceConnectionStatusChanged(isControllerConnected: Boolean) {}

    /**
     * The status notification has no action buttons and handles no intents.
     */
    override fun addActionButtons(builder: NotificationCompat.Builder?) {}
    override fun handleAction(intent: Intent?) {}
}
