package com.lanvino.common.notification

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.counterpath.sdk.SdkThread
import com.counterpath.sdk.SipCall
import com.counterpath.sdk.SipServer
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiRoster
import com.counterpath.sdk.XmppServer
import com.counterpath.sdk.pb.Xmpp
import com.lanvino.common.R
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.contacts.buddy.BuddyCtrl
import com.lanvino.common.controller.contacts.buddy.IBuddyRequest
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.refactoring.roomdb.entities.Message
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus
import com.lanvino.common.controller.remotedebug.EHdaConnectionStatus
import com.lanvino.common.controller.remotedebug.IRemoteDebugCtrlObserver
import com.lanvino.common.controller.remotedebug.RemoteDebugController
import com.lanvino.common.controller.remotedebug.RemoteDebugStatusMessage
import com.lanvino.common.util.SyncObservableDelegate
import android.support.v4.app.NotificationManagerCompat
import io.reactivex.Observable
import java.util.concurrent.Callable
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData
import com.lanvino.common.controller.notifications.NotificationParams.ENotificationType
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.common.controller.phone.callsapi.CallInfo.ECallState
import com.lanvino.voip.addEnabledAccount
import com.lanvino.voip.registerAliceAndBob
import com.lanvino.voip.service.BriaVoipService
import com.lanvino.voip.ui.call.CallActivity
import java.io.File
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.counterpath.sdk.XmppApiChat
import com.counterpath.sdk.XmppChat
import com.counterpath.sdk.handler.XmppChatHandler
import com.counterpath.sdk.pb.Xmppchat.XmppChatEvents
import org.robolectric.shadows.ShadowDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    /**
     * These getters resolve again on each access, so each test gets the current application and
     * controllers.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val settings get() = Controllers.get().settings
    private lateinit var service: ServiceController<BriaVoipService>

    /** The service the app asked for at its start runs. */
    @Before
    fun startService() {
        // The app started the service itself; building it from that very intent mirrors the real
        // start.
        val started = shadowOf(app).nextStartedService
        assertEquals(BriaVoipService::class.java.name, started.component!!.className)
        // One start command with flags 0 and start id 1; the action tests later deliver start id
        // 2.
        service = Robolectric.buildService(BriaVoipService::class.java, started).create().startCommand(0, 1)
        // Tests begin only once the foreground status reads logged out.
        await { statusText() == app.getString(R.string.tLoggedOut) }
    }

    @After
    fun stopService() {
        // Destroying here keeps one test's service from outliving it.
        service.destroy()
    }

    /**
     * Lets the SDK thread settle, then runs what it handed to the main looper; one pass, with no
     * retry, unlike await.
     */
    private fun idle() {
        SdkThread.awaitIdle(5000)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits, for up to ten seconds, for the notifications' background work to show [done]. */
    private fun await(done: () -> Boolean) {
        // 10_000 ms from now; each round lets the SDK thread settle, runs the main looper, then
        // checks.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            SdkThread.awaitIdle(100)
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // On timeout, the message carries the status text and every posted title.
            if (System.currentTimeMillis() > end) throw AssertionError("timed out; status " + statusText() + ", posted " + notifications.allNotifications.map { title(it) })
            // A short pause lets threads other than the SDK thread make progress between checks.
            Thread.sleep(20)
        }
    }

    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    /**
     * The status is the service's foreground notification, not one posted through the manager.
     */
    private fun status(): Notification? = shadowOf(service.get()).lastForegroundNotification
    private fun statusText() = status()?.let { text(it) }
    /**
     * Looked up by id in the notification manager; null once it has been cancelled.
     */
    private fun posted(id: Int): Notification? = notifications.getNotification(id)

    @Test
    fun statusShowsTheRegisteredAccount() {
        // Starts from an empty server, so alice is the only user.
        SipServer.get().reset()
        SipServer.get().addUser("alice@example.com", "pw")
        addEnabledAccount(1, EAccountType.Sip, "alice", "pw", nickname = "alice")
        await { statusText() == app.getString(R.string.tSingleLoggedIn) }
        assertEquals(app.getString(R.string.tStatusBarNotification), title(status()!!))
    }

    @Test
    fun voicemailNotificationFollowsTheMailboxOnTheLine() {
        registerAliceAndBob()
        // The voicemail notification's id is its type's ordinal.
        val id = ENotificationType.VoiceMail.ordinal
        SipServer.get().setNewVoiceMessages("alice@example.com", 2)
        await { posted(id)?.let { text(it) } == app.getString(R.string.tMultipleVoiceMessages, 2) }
        SipServer.get().setNewVoiceMessages("alice@example.com", 1)
        await { posted(id)?.let { text(it) } == app.getString(R.string.tSingleVoiceMessage) }
        // A count of zero removes the notification instead of showing zero.
        SipServer.get().setNewVoiceMessages("alice@example.com", 0)
        await { posted(id) == null }
    }

    @Test
    fun voicemailNotificationShowsAllMailboxesWhileItsSettingIsOn() {
        registerAliceAndBob()
        SipServer.get().addUser("carol@example.com", "pw")
        val carol = addEnabledAccount(3, EAccountType.Sip, "carol", "pw", nickname = "carol")
        val id = ENotificationType.VoiceMail.ordinal
        // Compares against the plural text for the total across all mailboxes.
        fun shows(count: Int) = posted(id)?.let { text(it) } == app.getString(R.string.tMultipleVoiceMessages, count)
        // Both accounts must be registered before any mailbox changes, so neither count is missed.
        await { Controllers.get().accounts.getAccount(1).isRegistered && carol.isRegistered }
        idle()
        SipServer.get().setNewVoiceMessages("alice@example.com", 2)
        await { shows(2) }
        SipServer.get().setNewVoiceMessages("carol@example.com", 2)
        // 2 for alice plus 2 for carol makes the total of 4.
        await { shows(4) }

        settings.set(ESetting.NotificationsVoicemailEnabled, false)
        await { posted(id) == null }
        // Turning the setting back on shows the same total again.
        settings.set(ESetting.NotificationsVoicemailEnabled, true)
        await { shows(4) }

        // With the setting off, disabling carol must not bring the notification back.
        settings.set(ESetting.NotificationsVoicemailEnabled, false)
        await { posted(id) == null }
        Controllers.get().accounts.changeAccount(carol.apply { setEnabled(false) }, true)
        await { !carol.isRegistered }
        idle()
        assertNull(posted(id))
    }

    @Test
    fun remoteDebugIsNotNotifiedWhileItsSettingIsOff() {
        settings.set(ESetting.NotificationsRemoteDebugEnabled, false)
        (RemoteDebugController.getInstance().observable as SyncObservableDelegate<IRemoteDebugCtrlObserver>).notifyObservers {
            it.onStatusChanged(RemoteDebugStatusMessage(RemoteDebugStatusMessage.ECategory.REMOTE_DEBUG, true), EHdaConnectionStatus.CONNECTED)
        }
        idle()
        assertNull(posted(ENotificationType.RemoteDebug.ordinal))
    }

    @Test
    fun handlerDestroyedBeforeItsControllerArrivesLetsGo() {
        // Destroying before the never-emitting stream delivers a controller must not throw.
        NotificationsHandler(app, Observable.never(), NotificationManagerCompat.from(app)).destroy()
    }

    @Test
    fun buddyRequestIsShownWhileItsSettingIsOn() {
        XmppServer.get().reset()
        XmppServer.get().addUser("ann@example.com", "a")
        XmppServer.get().addUser("bob@example.com", "b")
        addEnabledAccount(1, EAccountType.Xmpp, "ann", "a")
        idle()
        // Bob is an SDK account outside the app; adding ann to his roster sends the request that
        // ann's account receives.
        val bob = XmppAccount.create(Xmpp.XmppAccountSettings("bob", "example.com", "b")).apply { enable() }
        XmppApiRoster.get(bob).addRosterItem("ann@example.com", "Ann")
        val id = ENotificationType.XmppSubscRequest.ordinal
        await { posted(id) != null }
        assertEquals(app.getString(R.string.tNewBuddyRequest), title(posted(id)!!))

        // Switching the setting off removes the request notification, and switching it on shows it
        // again.
        settings.set(ESetting.NotificationsBuddyRequestEnabled, false)
        await { posted(id) == null }
        settings.set(ESetting.NotificationsBuddyRequestEnabled, true)
        await { posted(id) != null }

        val buddies = Controllers.get().buddy as BuddyCtrl
        // Rejecting the only pending request removes the notification.
        buddies.acknowledgeSubscriptionRequest(buddies.buddyRequests.single(), IBuddyRequest.EXmppResponseType.REJECT)
        await { posted(id) == null }
    }

    @Test
    fun callNotificationFollowsTheCallAndGoesWhenItsSettingIsTurnedOff() {
        val bob = registerAliceAndBob()
        idle()
        // true means the call was placed.
        assertTrue(Controllers.get().phone.call("bob", "alice", "", CallData.ECallType.Generic))
        // Any notification on the call channel counts, whatever its id.
        fun callNotification() = notifications.allNotifications.firstOrNull { it.channelId == NotificationHelper.CALL_CHANNEL_ID }
        await { callNotification()?.let(::title) == app.getString(R.string.tOutgoingCall) }

        // Once bob answers, the same channel shows the in-progress title.
        bob.calls.single().answer()
        await { callNotification()?.let(::title) == app.getString(R.string.tCallInProgress) }

        settings.set(ESetting.NotificationsActiveCallEnabled, false)
        await { callNotification() == null }
    }

    @Test
    fun answeringAnIncomingCallFromItsNotificationOpensTheCall() {
        val bob = registerAliceAndBob()
        idle()
        bob.call("alice")
        fun ringing() = notifications.allNotifications.firstOrNull { it.channelId == NotificationHelper.INCOMING_CALL_CHANNEL_ID }
        await { ringing() != null }
        // The text is the caller's display name.
        assertEquals("Bob", text(ringing()!!))
        val answer = ringing()!!.actions.single { it.title == app.getString(R.string.tAnswer) }

        // Delivers the Answer action's saved intent to the running service as a second start.
        service.withIntent(shadowOf(answer.actionIntent).savedIntent).startCommand(0, 2)
        await { ringing() == null }
        assertEquals(ECallState.ACTIVE, Controllers.get().phone.callsApi.activeCall!!.state)
        // Answering also opens the call screen with ACTION_VIEW.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(CallActivity::class.java.name, opened.component!!.className)
        assertEquals(Intent.ACTION_VIEW, opened.action)
    }

    @Test
    fun ringingWithoutHeadsUpIsSilencedWhenTheScreenGoesOffAndTheNextCallRingsAgain() {
        // With heads-up off, ringing uses the channel without heads-up.
        settings.set(ESetting.NotificationsUseHeadsUp, false)
        val bob = registerAliceAndBob()
        idle()
        // The channel of the current incoming call's notification, or null when there is no
        // incoming call.
        fun ringingChannel(): String? {
            val call = Controllers.get().phone.callsApi.incomingCall ?: return null
            return posted(NotificationHelper.generateIncomingCallNotificationId(call.callId))?.channelId
        }
        bob.call("alice")
        await { ringingChannel() == NotificationHelper.INCOMING_CALL_WITHOUT_HEADSUP_CHANNEL_ID }
        // Screen off moves the ringing to the silent channel.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        await { ringingChannel() == NotificationHelper.INCOMING_CALL_SILENT_WITHOUT_HEADSUP_CHANNEL_ID }

        bob.calls.single().end()
        // Waits for the first call to be over and missed, so the next ring belongs to a new call.
        await { Controllers.get().phone.callsApi.incomingCall == null && posted(ENotificationType.MissedCall.ordinal) != null }
        bob.call("alice")
        // The new call rings on the audible channel again, not the silenced one.
        await { ringingChannel() == NotificationHelper.INCOMING_CALL_WITHOUT_HEADSUP_CHANNEL_ID }
        // Turning the screen on leaves the ringing channel unchanged.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle()
        assertEquals(NotificationHelper.INCOMING_CALL_WITHOUT_HEADSUP_CHANNEL_ID, ringingChannel())
    }

    /** Ann and Bob are both the app's accounts; Ann writes to Bob. */
    private fun messageFromAnnToBob(): Notification {
        sendFromAnnToBob()
        await { message() != null }
        return message()!!
    }

    private fun sendFromAnnToBob() {
        XmppServer.get().reset()
        // Ids 1 and 2 make both users the app's own accounts.
        for ((id, user) in listOf(1 to "ann", 2 to "bob")) {
            XmppServer.get().addUser("$user@example.com", "pw")
            addEnabledAccount(id, EAccountType.Xmpp, user, "pw")
        }
        idle()
        val annToBob = ParticipantsSet().apply { add(Participant("bob@example.com", Participant.EParticipantType.XMPP, "ann@example.com")) }
        // The same participant set identifies this conversation in later lookups.
        Controllers.get().im.chatApi.sendMessage(annToBob, "Lunch?", ImConversationData.TYPE_XMPP, "bob@example.com")
    }

    private fun message() = notifications.allNotifications.firstOrNull {
        // Only IM-channel notifications that are not group summaries count as the message.
        it.channelId == NotificationHelper.IM_CHANNEL_ID && it.flags and Notification.FLAG_GROUP_SUMMARY == 0
    }

    /**
     * Exactly one action must carry that title; single throws otherwise.
     */
    private fun action(n: Notification, title: Int) = n.actions.single { it.title == app.getString(title) }

    @Test
    fun messageFromAnotherAccountIsNotifiedAndTheReplyIsSent() {
        val notification = messageFromAnnToBob()
        // Each entry of EXTRA_MESSAGES is a Bundle with the body under "text".
        assertEquals("Lunch?", notification.extras.getParcelableArray(Notification.EXTRA_MESSAGES)!!
                .map { (it as Bundle).getCharSequence("text").toString() }.single())

        val reply = action(notification, R.string.tReply)
        val intent = shadowOf(reply.actionIntent).savedIntent
        // Fills the reply's remote input as the system would after "Yes" is typed.
        RemoteInput.addResultsToIntent(reply.remoteInputs, intent, Bundle().apply { putCharSequence(reply.remoteInputs[0].resultKey, "Yes") })
        service.withIntent(intent).startCommand(0, 2)
        val imData = Controllers.get().im.imData
        val annToBob = ParticipantsSet().apply { add(Participant("bob@example.com", Participant.EParticipantType.XMPP, "ann@example.com")) }
        // The sent reply becomes the conversation's last message, and the notification then goes
        // away.
        await { imData.getLastMessageForConversation(imData.getConversationByParticipants(annToBob.serializedParticipantKeys).id).message == "Yes" }
        await { message() == null }
    }

    @Test
    fun fileOfferIsNotifiedWithDeclineAndAcceptOnce() {
        // Granted up front for the file transfer.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        messageFromAnnToBob()
        val imData = Controllers.get().im.imData
        val annToBob = ParticipantsSet().apply { add(Participant("bob@example.com", Participant.EParticipantType.XMPP, "ann@example.com")) }
        val file = File(app.cacheDir, "notes.txt").apply { writeText("notes") }
        Controllers.get().im.chatApi.sendFiles(arrayOf(file.path), imData.getConversationByParticipants(annToBob.serializedParticipantKeys).id)
        // The offer is whichever notification has an Accept action.
        fun offer() = notifications.allNotifications.firstOrNull { it.actions?.any { a -> a.title == app.getString(R.string.tAccept) } == true }
        await { offer() != null }
        val first = offer()
        // a later message posts the offer again, from its cached builder
        Controllers.get().im.chatApi.sendMessage(annToBob, "Got it?", ImConversationData.TYPE_XMPP, "bob@example.com")
        // An identity check, because a re-post yields a new Notification object.
        await { offer() !== first }
        // The re-posted offer still has exactly Decline then Accept, in that order, with no
        // duplicates.
        assertEquals(listOf(R.string.tDecline, R.string.tAccept).map { app.getString(it) }, offer()!!.actions.map { it.title })
    }

    @Test
    fun messageHeldBackDuringDoNotDisturbIsNotifiedWhenItEnds() {
        // Messages that arrive during Do Not Disturb are counted as unread but not notified.
        Controllers.get().presence.setPresence(EPresenceStatus.DoNotDisturb)
        sendFromAnnToBob()
        val imData = Controllers.get().im.imData
        await { imData.numberOfUnreadMessages == 1 }
        // Gives any delayed post time to show up; none may appear.
        Thread.sleep(1000)
        idle()
        assertNull(message())
        Controllers.get().presence.setPresence(EPresenceStatus.Available)
        await { message() != null }
    }

    @Test
    fun imAndSmsSummariesKeepTheirOwnGroups() {
        messageFromAnnToBob()
        settings.set(ESetting.Sms, true)
        val imData = Controllers.get().im.imData
        val sms = ImConversationData(ImConversationData.TYPE_SMS, "SIP|alice@example.com|5550199@example.com", "5550199@example.com")
        imData.addConversation(sms)
        imData.addMessage(InstantMessageData(sms.id, "See you at six", System.currentTimeMillis(), InstantMessageData.STATUS_INCOMING, false))
        // The two ids must carry different groups, so IM and SMS summaries don't merge.
        await { posted(-3) != null }
        assertEquals("NOTIFICATION_GROUP_IM", posted(-1)!!.group)
        assertEquals("NOTIFICATION_GROUP_SMS", posted(-3)!!.group)
    }

    @Test
    fun aFinishedTransferAfterOneInProgressGetsNoCancelAction() {
        val imData = Controllers.get().im.imData
        // Two incoming transfers in separate conversations: carol's still in progress, dave's
        // already done.
        val ids = listOf("carol", "dave").map { user ->
            val conversation = ImConversationData(ImConversationData.TYPE_XMPP,
                    ParticipantsSet().apply { add(Participant("$user@example.com", Participant.EParticipantType.XMPP, "bob@example.com")) }.serializedParticipantKeys, "$user@example.com")
            imData.addConversation(conversation)
            val state = if (user == "carol") InstantMessageData.TRANSFER_IN_PROGRESS else InstantMessageData.TRANSFER_DONE
            // The status combines the incoming flag with the transfer state.
            InstantMessageData(conversation.id, "$user.txt", System.currentTimeMillis(), InstantMessageData.TRANSFER_INCOMING or state, false)
                    .also { imData.addMessage(it) }.id
        }
        // Transfer notification ids are derived from message ids.
        val done = NotificationHelper.generateFileTransferNotificationId(ids[1])
        await { posted(NotificationHelper.generateFileTransferNotificationId(ids[0])) != null && posted(done) != null }
        // The finished transfer has no actions, even though the one in progress was posted before
        // it.
        assertTrue(posted(done)!!.actions.isNullOrEmpty())
    }

    @Test
    fun aChatRoomNotificationLeavesTheOneToOneNotificationShown() {
        messageFromAnnToBob()
        val repo = Controllers.get().im.imData.chatRoomRepo
        // Room repository work runs on the IM executor; get() blocks until it finishes and
        // rethrows its failure.
        fun <T> onIm(work: () -> T): T = Controllers.get().im.imExecutorService.submit(Callable { work() }).get()
        val roomId = onIm { repo.addChatRoom(ChatRoom(chatKey = "lobby@conference.example.com", name = "Lobby", accountId = "bob@example.com")) }
        onIm { repo.addMessage(Message(chatId = roomId, creationTime = System.currentTimeMillis(), body = "Hi all", externalId = "x1", from = "carol@example.com", status = InstantMessageData.STATUS_INCOMING)) }
        val id = NotificationHelper.generateChatRoomNotificationId(roomId)
        await { posted(id) != null }
        // Leaves time for any late cancel of the one-to-one notification before checking.
        Thread.sleep(1500)
        idle()
        assertTrue(message() != null)
    }

    @Test
    fun markingAMessageReadClearsItsNotification() {
        val markAsRead = action(messageFromAnnToBob(), R.string.tMarkAsRead)
        service.withIntent(shadowOf(markAsRead.actionIntent).savedIntent).startCommand(0, 2)
        await { message() == null }
        // Marking the message read also clears the unread count.
        assertEquals(0, Controllers.get().im.imData.numberOfUnreadMessages)
    }

    @Test
    fun declineWithMessageQuietsTheRingingAndSendsTheChosenReplyToTheCaller() {
        val bob = registerAliceAndBob()
        // Alice is on both SIP and XMPP, under account id 2, so a reply can reach the caller by
        // message.
        XmppServer.get().reset()
        XmppServer.get().addUser("alice@example.com", "pw")
        XmppServer.get().addUser("bob@example.com", "pw")
        addEnabledAccount(2, EAccountType.Xmpp, "alice", "pw")
        val bobGot = mutableListOf<String>()
        // Bob's XMPP side is an SDK account whose handler records every plain body he receives.
        XmppAccount.create(Xmpp.XmppAccountSettings("bob", "example.com", "pw")).also {
            XmppApiChat.get(it).addHandler(object : XmppChatHandler {
                override fun onNewMessage(chat: XmppChat, event: XmppChatEvents.NewMessageEvent) {
                    bobGot.add(event.plain)
                }
            })
            it.enable()
        }
        idle()
        val fromBob = bob.call("alice")
        await { Controllers.get().phone.callsApi.incomingCall != null }
        val id = NotificationHelper.generateIncomingCallNotificationId(Controllers.get().phone.callsApi.incomingCall!!.callId)
        // Skips other started activities until it reaches the call screen's intent.
        val intent = generateSequence { shadowOf(app).nextStartedActivity }.first { it.component!!.className == CallActivity::class.java.name }
        val activity = Robolectric.buildActivity(CallActivity::class.java, intent).setup().get()
        activity.findViewById<View>(R.id.answer_view_decline_with_message)!!.performClick()
        // Decline with message quiets the ringing before any reply is chosen.
        await { posted(id)?.channelId == NotificationHelper.INCOMING_CALL_SILENT_WITHOUT_HEADSUP_CHANNEL_ID }

        // Picks the first reply the dialog offers.
        val reply = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(R.id.picker_list_screen_items)!!.getChildAt(0) as TextView
        reply.performClick()
        // Both the end of the call and bob's message must arrive.
        await { fromBob.state == SipCall.State.Ended && bobGot.isNotEmpty() }
        assertEquals(486, fromBob.statusCode)
        // Bob receives the chosen reply's exact text, once.
        assertEquals(listOf(reply.text.toString()), bobGot)
    }

    @Test
    fun missedCallIsNotifiedAndCalledBackFromTheNotification() {
        val bob = registerAliceAndBob()
        idle()
        val fromBob = bob.call("alice")
        await { Controllers.get().phone.callsApi.incomingCall != null }
        fromBob.end()
        val id = ENotificationType.MissedCall.ordinal
        await { posted(id) != null }
        assertEquals(app.getString(R.string.tSingleMissedCall), title(posted(id)!!))
        assertEquals("Bob", text(posted(id)!!))

        // The action titled with callLog is the one that calls back.
        val callBack = action(posted(id)!!, R.string.callLog)
        service.withIntent(shadowOf(callBack.actionIntent).savedIntent).startCommand(0, 2)
        // Calling back rings bob and clears the missed-call notification.
        await { bob.calls.any { it.state == SipCall.State.Incoming } }
        await { posted(id) == null }
        fun call() = notifications.allNotifications.firstOrNull { it.channelId == NotificationHelper.CALL_CHANNEL_ID }
        await { call() != null }
        // The call notification must not carry FLAG_AUTO_CANCEL, so tapping it won't remove it.
        assertEquals(0, call()!!.flags and Notification.FLAG_AUTO_CANCEL)
    }
}
