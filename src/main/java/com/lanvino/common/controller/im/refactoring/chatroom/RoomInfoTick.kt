package com.lanvino.common.controller.im.refactoring.chatroom

import com.counterpath.sdk.XmppAccount
import com.counterpath.sdk.XmppApiMultiUserChat
import io.reactivex.functions.Consumer

/**
 * Each tick requests info for at most one waiting room per account, spreading the requests over
 * time.
 */
class RoomInfoTick(private val impl: ChatRoomApiImpl, private val account: XmppAccount) : Consumer<Long> {
    /**
     * Called on each tick to see if there are rooms to get info on
     *
     * @param aLong Long type that is not used.
     */
    override fun accept(aLong: Long) {
        // The queue is read and changed on the IM executor, not on the timer thread.
        impl.imExecutorService.execute {
            val chatRooms = impl.waitingForInfo[account]
            // A null or empty queue means there is nothing to do on this tick.
            if (chatRooms != null && !chatRooms.isEmpty()) {
                val chat = XmppApiMultiUserChat.get(account)
                impl.getRoomInfo(
                    chat,
                    chatRooms.removeAt(0)
                )
            }
        }
    }

}
