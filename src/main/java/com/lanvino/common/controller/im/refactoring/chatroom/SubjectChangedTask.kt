/*
 * Handles a subject-changed event as a Runnable by storing the new subject as the topic of the
 * chat's stored room. Unlike the participant tasks it does not check whether the cache reports the
 * chat ready. It needs only a chat key and a stored room, and otherwise does nothing.
 */
package com.lanvino.common.controller.im.refactoring.chatroom

import android.util.Log

import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat

internal class SubjectChangedTask(
    private val handler: ChatRoomApiImplHandler,
    private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatSubjectChangedEvent,
    private val chat: XmppMultiUserChat
) : Runnable {

    override fun run() {
        Log.d(handler.impl.TAG, "onMultiUserChatSubjectChanged type: " + msg.subject)
        val chatKey = handler.impl.cache.getChatKeyByChat(chat)
        if (chatKey != null) {
            val chatRoom = handler.impl.chatRoomRepo.getChatRoomByChatKey(chatKey)
            if (chatRoom != null) {
                chatRoom.topic = msg.subject
                handler.impl.chatRoomRepo.updateChatRoom(chatRoom)
            }
        }
    }
}
