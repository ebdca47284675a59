/*
 * Hands every RxJava error it receives to CrashInDebug, tagged with the name ChatRoomConfScreen.
 */
package com.lanvino.voip.ui.main.im.chatroom.add

import com.lanvino.common.util.CrashInDebug

import io.reactivex.functions.Consumer

internal object ChatRoomConfScreenErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        CrashInDebug.with("ChatRoomConfScreen", throwable)
    }
}
