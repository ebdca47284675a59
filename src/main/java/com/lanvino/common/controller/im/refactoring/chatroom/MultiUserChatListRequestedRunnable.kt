package com.lanvino.common.controller.im.refactoring.chatroom

import android.util.Log
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat

/**
 * Replaces a stored room's owners or members with the list the server returned.
 */
internal class MultiUserChatListRequestedRunnable(
    private val handler: ChatRoomApiImplHandler,
    private val args: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatListRequestedEvent,
    private val chat: XmppMultiUserChat
) : Runnable {
    override fun run() {
        Log.d(
            handler.chatRoomApi.TAG,
            "onMultiUserChatListRequested type: ${args.xmppMultiUserChatListType}"
        )
        // Only rooms already stored are updated. A cached but unsaved room is ignored.
        val key = handler.chatRoomApi.cache.getChatKeyByChat(chat) ?: return
        Log.d(
            handler.chatRoomApi.TAG,
            "Room: $key; type: ${args.xmppMultiUserChatListType}"
        )
        args.configurationsListItemsList.forEach {
            Log.d(
                handler.chatRoomApi.TAG,
                "jid: ${it.jid}; nick: ${it.nick}; reason: ${it.reason}; aff ${it.affiliation}; role ${it.role} "
            )
        }

        handler.chatRoomApi.chatRoomRepo.getChatRoomByChatKey(key)?.let { chatRoom ->
            val set = ParticipantsSet()
            args.configurationsListItemsList.forEach {
                val buddyKey = BuddyKeyUtils.getNewBuddyKey(
                    Participant.EParticipantType.XMPP,
                    chatRoom.accountId,
                    it.jid
                )
                set.add(Participant(buddyKey))
            }
            // Type 4 goes to owners for a public room and to members for a private one. Type 0 is
            // used only for public rooms, where it fills members and then asks for list 4, so the
            // owners are refreshed next.
            when (args.xmppMultiUserChatListType) {
                4 -> {
                    if (chatRoom.publicRoom) {
                        chatRoom.owners.clear()
                        chatRoom.owners.addAll(set)
                    } else {
                        chatRoom.members.clear()
                        chatRoom.members.addAll(set)
                    }
                }

                0 -> {
                    if (chatRoom.publicRoom) {
                        chatRoom.members.clear()
                        chatRoom.members.addAll(set)
                        chat.requestList(4)
                    }
                }
            }
            // The room is saved even when the list type is not 0 or 4 and nothing was changed.
            handler.chatRoomApi.chatRoomRepo.updateChatRoom(chatRoom)
        }
    }
}
