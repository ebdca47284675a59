/*
 * Receives multi-user-chat callbacks from the XMPP SDK and passes most of them to impl's
 * imExecutorService, either as a task object or as an inline lambda, so the work runs off the
 * callback thread. Four callbacks have empty bodies, and onParticipantUpdated only logs. Task
 * objects get this handler plus the event and chat, and reach shared state through it. That state
 * lives on ChatRoomApiImpl: tempMessages keyed by send request, serviceForAccount,
 * pendingRoomSyncing, waitingForInfo and chatRoomRepo. Send results finish pending messages,
 * service availability starts deferred room joins and collaboration chats, and a retrieved room
 * list replaces the stored room infos.
 */
package com.lanvino.common.controller.im.refactoring.chatroom

import android.text.TextUtils
import android.util.Log
import com.lanvino.common.controller.im.refactoring.db.entities.InstantMessageData
import com.lanvino.common.controller.im.refactoring.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomAnonymousMode
import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiMultiUserChat
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.handler.XmppMultiUserChatHandler
import com.counterpath.sdk.pb.Xmppmultiuserchat.XmppMultiUserChatEvents
import java.util.ArrayList
import java.util.Date

/**
 * Keeps no state of its own beyond impl, so every callback reads and writes through the
 * ChatRoomApiImpl it was built with.
 */
class ChatRoomApiImplHandler (internal val impl: ChatRoomApiImpl) : XmppMultiUserChatHandler {

    /** The tasks name the API this handler serves either way. */
    internal val chatRoomApi: ChatRoomApiImpl
        get() = impl

    override fun onMultiUserChatNewMessage(chat: XmppMultiUserChat, msg: XmppMultiUserChatEvents.MultiUserChatNewMessageEvent) {
        impl.imExecutorService.execute(OnMultiUserChatNewMessage(this,msg,chat))
    }

    override fun onParticipantChatStateReceived(chat: XmppMultiUserChat?, msg: XmppMultiUserChatEvents.ParticipantChatStateEvent?) {
    }

    override fun onLocalUserLeft(chat: XmppMultiUserChat, msg: XmppMultiUserChatEvents.LocalUserLeftEvent) {
        impl.imExecutorService.execute(LocalUserLeftTask(this,msg,chat))
    }

    override fun onMultiUserChatInvitationDeclined(chat: XmppMultiUserChat?, msg: XmppMultiUserChatEvents.MultiUserChatInvitationDeclinedEvent?) {
    }

    override fun onMultiUserChatInvitationReceived(chat: XmppMultiUserChat, msg: XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent) {
        impl.imExecutorService.execute(MultiUserChatInvitationReceivedRunnable(this,msg,chat))
    }

    override fun onMultiUserChatReady(chat: XmppMultiUserChat, msg: XmppMultiUserChatEvents.MultiUserChatReadyEvent) {
       impl.imExecutorService.execute(OnMultiUserChatReady(this,msg,chat))
    }

    override fun onMultiUserChatError(chat: XmppMultiUserChat, msg: XmppMultiUserChatEvents.MultiUserChatErrorEvent) {
        impl.imExecutorService.execute(MultiUserChatErrorRunnable(this,chat,msg))
    }

    override fun onParticipantSelfUpdated(chat: XmppMultiUserChat?, msg: XmppMultiUserChatEvents.ParticipantSelfUpdatedEvent?) {
    }

    override fun onMultiUserChatConfigurationRequested(chat: XmppMultiUserChat, evt: XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent) {
        impl.imExecutorService.execute(MultiUserChatConfigurationRequestedRunnable(this,chat,evt))
    }

    override fun onMultiUserChatRoomStateChanged(chat: XmppMultiUserChat, msg: XmppMultiUserChatEvents.MultiUserChatRoomStateChangedEvent) {
        impl.imExecutorService.execute(RoomStateChangedTask(this,msg,chat))
    }

    override fun onParticipantAdded(chat: XmppMultiUserChat, msg: XmppMultiUserChatEvents.ParticipantAddedEvent) {
        impl.imExecutorService.execute(ParticipantAddedTask(this,msg,chat))
    }

    override fun onParticipantRemoved(chat: XmppMultiUserChat, msg: XmppMultiUserChatEvents.ParticipantRemovedEvent) {
        // Unlike ParticipantAddedTask, this task is given only the chat and never sees the removal
        // event.
        impl.imExecutorService.execute(ParticipantRemovedTask(this,chat))
    }

    override fun onParticipantUpdated(chat: XmppMultiUserChat?, msg: XmppMultiUserChatEvents.ParticipantUpdatedEvent) {
        // Nothing is queued here, so participant updates change no stored data through this
        // handler.
        Log.d(impl.TAG, "onParticipantUpdated " + msg.nickname + " aff: " + msg.state.affiliation + " role: " + msg.state.role)
    }

    override fun onSendMessageSuccess(chat: XmppMultiUserChat?, evt: XmppMultiUserChatEvents.SendMessageSuccessEvent) {
        impl.imExecutorService.execute {
            Log.d(impl.TAG, "onSendMessageSuccess " + evt.messageId)
            // The pending message is looked up by the request id sendMessage returned; the
            // server-assigned id only becomes known here.
            val message = impl.tempMessages[evt.message]

            if (message != null) {
                message.externalId = evt.messageId
                // STATUS_SENT is written when the SDK reports the send succeeded;
                // onSendMessageFailure writes STATUS_FAILED instead.
                message.status = InstantMessageData.STATUS_SENT
                // The server id goes into alreadySavedMessages before the message is stored, and
                // only on success; the failure path records nothing there.
                impl.alreadySavedMessages.add(evt.messageId)
                impl.chatRoomRepo.addMessage(message)
            }
        }
    }

    override fun onSendMessageFailure(chat: XmppMultiUserChat?, evt: XmppMultiUserChatEvents.SendMessageFailureEvent) {
        impl.imExecutorService.execute {
            val message = impl.tempMessages[evt.message]

            if (message != null) {
                // A failed send has no server id, so externalId becomes the current time in
                // milliseconds, written as decimal text.
                message.externalId = Date().time.toString()
                message.status = InstantMessageData.STATUS_FAILED
                impl.chatRoomRepo.addMessage(message)
            }
        }
    }

    override fun onMultiUserChatSubjectChanged(chat: XmppMultiUserChat, msg: XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent) {
        impl.imExecutorService.execute(SubjectChangedTask(this,msg,chat))
    }

    override fun onMultiUserChatListRequested(chat: XmppMultiUserChat, args: XmppMultiUserChatEvents.MultiUserChatListRequestedEvent) {
        impl.imExecutorService.execute(MultiUserChatListRequestedRunnable(this,args,chat))
    }

    override fun onServiceAvailability(chat: XmppMultiUserChat, evt: XmppMultiUserChatEvents.ServiceAvailabilityEvent) {
        impl.imExecutorService.execute {
            val manager = impl.stackManager
            // With no stackManager the event is dropped without a log line.
            if (manager != null) {
                com.lanvino.common.util.Log.d(impl.TAG, "onServiceAvailability() - " + evt.available + " " + evt.service)
                // Work continues only when the service is reported available and its name is
                // non-empty.
                if (evt.available && !TextUtils.isEmpty(evt.service)) {
                    if (chat.api != null && chat.api.account != null) {
                        val xmppAccount = chat.api.account
                        // If the registration manager no longer knows this account, the
                        // availability event is ignored.
                        if (manager.registrationManager.getAccount(xmppAccount) != null) {
                            chat.api.roomList

                            // The service is keyed by getUserAtDomain of the account, the same key
                            // form used for accountJID in room infos below.
                            impl.serviceForAccount[getUserAtDomain(chat.api.account)] = evt.service
                            val roomInfos = impl.pendingRoomSyncing[chat.api.account]
                            // joinSyncedRooms runs before leaveNonSyncedRooms, and both get the
                            // same pending list; the pendingRoomSyncing entry is left in place
                            // here.
                            if (roomInfos != null && !roomInfos.isEmpty()) {
                                impl.joinSyncedRooms(roomInfos, xmppAccount)
                                impl.leaveNonSyncedRooms(roomInfos)
                            }
                            val pendingCollaborationRoom = impl.cache.waitingCollabList
                            // Each waiting entry is destructured into id, username and account and
                            // passed to initCollabChat in list order.
                            for ((collabId, collabUsername, collabAccount) in pendingCollaborationRoom) {
                                impl.initCollabChat(collabId, collabUsername, collabAccount)
                            }
                            // Clearing happens after the loop, once every waiting entry has been
                            // passed on, so they are not started again by a later availability
                            // event.
                            pendingCollaborationRoom.clear()
                        }
                    }
                }
            }
        }
    }

    @Synchronized
    override fun onRoomBookmarksReceived(chat: XmppMultiUserChat, evt: XmppMultiUserChatEvents.RoomBookmarksReceivedEvent) {
    }

    /**
     * The room list is turned into LocalRoomInfo rows and a list of room JIDs, which feed the
     * per-room info requests and the repository.
     */
    override fun onRoomListRetrieved(account: XmppAccount, msg: XmppMultiUserChatEvents.RoomListRetrievedEvent) {
        impl.imExecutorService.execute {

            val log = StringBuilder("\n")

            log.append("RoomListRetrieved:\n ")
            val localRooms = ArrayList<LocalRoomInfo>()
            val roomIdList = ArrayList<String>()
            // Any room-info fetching still running for this account is stopped before a new set of
            // JIDs is queued.
            impl.stopGettingRoomInfos(account)
            // blockingGet holds this executor thread until the repository answers; the keys are
            // used only for the log line.
            val roomsFromDb = impl.chatRoomRepo.getAllChatRooms().blockingGet()
            val roomKeysFromDb = roomsFromDb.map { it.chatKey }
            Log.d(impl.TAG, "ROOM_KEYS_IN_DB " + roomKeysFromDb.joinToString())
            XmppApiMultiUserChat.get(account)
            for (room in msg.roomsList) {

                log.append(" Room  name")
                log.append(room.name)

                log.append(" JID: ")
                log.append(room.jid)
                log.append("\n")

                // Rows start with an empty topic, FULL_ANONYMOUS privacy and timestamp 0, and the
                // whole list later replaces the stored room infos; an empty room list replaces
                // them with nothing.
                localRooms.add(
                    LocalRoomInfo(
                        name = room.name,
                        accountJID = getUserAtDomain(account),
                        roomJid = room.jid ,
                        topic = "",
                        privacy = ChatRoomAnonymousMode.FULL_ANONYMOUS,
                        timestamp = 0
                    )
                )
                roomIdList.add(room.jid)
            }
            Log.d(impl.TAG, log.toString())
            // The JID list is stored per account before getRoomInfos runs, since that call is
            // given only the account.
            impl.waitingForInfo[account] = roomIdList
            impl.getRoomInfos(account)

            //replace
            impl.chatRoomRepo.replaceRoomInfos(localRooms)

        }
    }

}
