/*
 * Handles a participant-removed event as a Runnable by asking again for the stored room's member
 * list. Nothing happens unless the cache reports the chat ready, and a ready chat without a stored
 * room only logs an error.
 */
package com.lanvino.common.controller.im.refactoring.chatroom

import android.util.Log

import com.counterpath.sdk.XmppMultiUserChat

internal class ParticipantRemovedTask(
    private val handler: ChatRoomApiImplHandler,
    private val chat: XmppMultiUserChat
) : Runnable {

    override fun run() {
        if (handler.impl.cache.isReady(chat)) {
            val chatKey = handler.impl.cache.getChatKeyByChat(chat)
            val chatRoom = chatKey?.let { handler.impl.chatRoomRepo.getChatRoomByChatKey(it) }
            if (chatRoom != null) {
                handler.impl.requestMemberList(chat, chatRoom)
            } else {
                Log.e(handler.impl.TAG, "onParticipantRemoved: room not found")
            }
        }
    }
}
