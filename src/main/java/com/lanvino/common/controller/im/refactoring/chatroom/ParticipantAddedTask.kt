/*
 * Handles a participant-added event for a multi-user chat as a Runnable. When the cache reports
 * the chat ready, it asks again for the full member list of the stored room. Otherwise it adds the
 * joining participant directly to the stored room and saves it. If the chat has no known chat key
 * or no stored room, nothing changes.
 */
package com.lanvino.common.controller.im.refactoring.chatroom

import android.util.Log

import com.lanvino.common.util.im.Participant
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat

internal class ParticipantAddedTask(
    private val handler: ChatRoomApiImplHandler,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.ParticipantAddedEvent,
    private val chat: XmppMultiUserChat
) : Runnable {

    override fun run() {
        Log.d(handler.impl.TAG, "onParticipantAdded " + msg.nickname + " jid: " + msg.state.jid + " aff: " + msg.state.affiliation + " role: " + msg.state.role)
        // On a ready chat the members are fetched again rather than added one by one, so this
        // event's jid and affiliation are only logged on this path.
        if (handler.impl.cache.isReady(chat)) {
            val chatKey = handler.impl.cache.getChatKeyByChat(chat)
            val chatRoom = chatKey?.let { handler.impl.chatRoomRepo.getChatRoomByChatKey(it) }
            if (chatRoom != null) {
                handler.impl.requestMemberList(chat, chatRoom)
            } else {
                Log.e(handler.impl.TAG, "onParticipantAdded: room not found")
            }
        } else {
            val chatKey = handler.impl.cache.getChatKeyByChat(chat)
            if (chatKey == null) {
                return
            }
            val chatRoom = handler.impl.chatRoomRepo.getChatRoomByChatKey(chatKey)
            if (chatRoom != null) {

                // The participant address is the member's jid, and the account's user-at-domain is
                // the owner.
                val participant = Participant(
                    msg.state.jid,
                    Participant.EParticipantType.XMPP,
                    chat.api.account.userAtDomain
                )

                // Only affiliation values 3 and 2 add the participant. For any other value the
                // room is still written back, with its members unchanged.
                if (msg.state.affiliation == 3) {
                    chatRoom.members.add(participant)
                } else if (msg.state.affiliation == 2) {
                    chatRoom.members.add(participant)
                }
                handler.impl.chatRoomRepo.updateChatRoom(chatRoom)
            }
        }
    }
}
