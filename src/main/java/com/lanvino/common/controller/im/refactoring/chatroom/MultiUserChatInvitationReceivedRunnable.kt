package com.lanvino.common.controller.im.refactoring.chatroom

import android.util.Log
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.util.im.Participant
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat

/**
 * Records an incoming invitation as an INVITED cache entry, then asks for the full room info.
 */
internal class MultiUserChatInvitationReceivedRunnable(
    private val handler: ChatRoomApiImplHandler,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatInvitationReceivedEvent,
    private val chat:XmppMultiUserChat
):Runnable {
    override fun run() {
        Log.d(handler.chatRoomApi.TAG, "onMultiUserChatInvitationReceived: ${msg.room}")
        val account = chat.api.account
        // A room that is already stored is reused. Otherwise a placeholder is built that is not
        // saved; -10 marks its type until it is saved.
        var chatRoom = handler.chatRoomApi.chatRoomRepo.getChatRoomByChatKey(msg.room)
        if (chatRoom == null) {
            chatRoom = ChatRoom(
                roomTypeId = -10,
                chatKey = msg.room,
                accountId = ImpsUtils.removePortFromDomain(
                    account.getUserAtDomain()
                ),
                joinTime = msg.timeStamp * 1000 + msg.millisecond,
                creationTime = System.currentTimeMillis(),
                modTime = System.currentTimeMillis()
            )
        }
        // The inviter's address is msg.jid, and is recorded as owner and creator.
        val participant = Participant(
            msg.jid,
            Participant.EParticipantType.XMPP,
            chatRoom.accountId
        )
        chatRoom.owners.add(participant)
        chatRoom.roomCreator = participant.key
        // The entry must be added first so the lookup below finds it and can mark it INVITED.
        handler.chatRoomApi.cache.add(chat, msg.room)
        handler.chatRoomApi.cache.getChatRoomCacheItem(chat)?.let { chatRoomCacheItem ->
            chatRoomCacheItem.state = ChatRoomCacheState.INVITED
            chatRoomCacheItem.notSavedchatRoom = chatRoom
        }
        //request the full room info
        chat.getRoomInfo()
    }
}
