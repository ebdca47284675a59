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
            // The owners list goes to owners for a public room and to members for a private one. The
            // members list is used only for public rooms, where it fills members and then asks for
            // the owners list, so the owners are refreshed next.
            when (args.xmppMultiUserChatListType) {
                ChatRoomCache.OWNERS_LIST_TYPE -> {
                    if (chatRoom.publicRoom) {
                        chatRoom.owners.clear()
                        chatRoom.owners.addAll(set)
                    } else {
                        chatRoom.members.clear()
                        chatRoom.members.addAll(set)
                    }
                }

                ChatRoomCache.MEMBERS_LIST_TYPE -> {
                    if (chatRoom.publicRoom) {
                        chatRoom.members.clear()
                        chatRoom.members.addAll(set)
                        chat.requestList(ChatRoomCache.OWNERS_LIST_TYPE)
                    }
                }
            }
            // The room is saved even when the list is of another type and nothing was changed.
            handler.chatRoomApi.chatRoomRepo.updateChatRoom(chatRoom)
        }
    }
}
