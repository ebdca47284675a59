/*
 * Runs when the local user has left a multi-user chat: it logs the leave reason from the event and
 * drops that chat from the handler's shared cache.
 */
package com.lanvino.common.controller.im.refactoring.chatroom

import android.util.Log
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat

class LocalUserLeftTask(private val handler: ChatRoomApiImplHandler,
                        private val msg: Xmppmultiuserchat.XmppMultiUserChatEvents.LocalUserLeftEvent,
                        private val chat: XmppMultiUserChat) : Runnable {
    override fun run() {
        Log.d(handler.impl.TAG, "OnLocalUserLeft " + msg.reason)
        handler.impl.cache.remove(chat)
    }
}
