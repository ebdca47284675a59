package com.lanvino.common.controller.im.refactoring.chatroom

import android.graphics.Color
import com.lanvino.common.controller.accounts.Account
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.counterpath.sdk.XmppAccount
import io.reactivex.functions.Consumer

/** The account's address without a port, as rooms and room lists are keyed by it. */
fun getUserAtDomain(account: XmppAccount): String = ImpsUtils.removePortFromDomain(account.userAtDomain)

/**
 * Same port-free form as the XmppAccount overload, so keys from either kind of account match.
 */
fun getUserAtDomain(account: Account): String = ImpsUtils.removePortFromDomain(SipAddressUtils.getAddress(account))

fun ChatRoom.getAvatarColor(): Int = ChatRoomColorBuilder.getColorFromString(name)

/**
 * A room's avatar colour, always the same for the same name.
 */
object ChatRoomColorBuilder {
    private val colors = intArrayOf(
        Color.rgb(0xE5, 0x73, 0x73), Color.rgb(0x64, 0xB5, 0xF6), Color.rgb(0x81, 0xC7, 0x84),
        Color.rgb(0xFF, 0xB7, 0x4D), Color.rgb(0xBA, 0x68, 0xC8), Color.rgb(0x4D, 0xB6, 0xAC)
    )

    // floorMod because hashCode can be negative: a hash of -7 gives floorMod(-7, 6) = 5, where -7
    // % 6 would give -1 and an out-of-bounds index.
    fun getColorFromString(text: String): Int = colors[Math.floorMod(text.hashCode(), colors.size)]
}

/**
 * The room-info poll only logs its errors.
 */
object RoomInfosErrorConsumer : Consumer<Throwable> {
    /**
     * Only logs the message; nothing is rethrown.
     */
    override fun accept(t: Throwable) {
        Log.e("ChatRoomApi", "room info polling failed: " + t.message)
    }
}
