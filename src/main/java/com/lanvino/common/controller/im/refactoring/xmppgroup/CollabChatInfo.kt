/*
 * Holds the room id, user name and XMPP account of a collaboration chat.
 */
package com.lanvino.common.controller.im.refactoring.xmppgroup

import com.counterpath.sdk.XmppAccount

data class CollabChatInfo(val roomId: String, val username: String, val account: XmppAccount)
