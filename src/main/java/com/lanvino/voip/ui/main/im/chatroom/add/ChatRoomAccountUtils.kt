package com.lanvino.voip.ui.main.im.chatroom.add

import com.lanvino.common.controller.accounts.Account
import com.lanvino.common.controller.im.refactoring.chatroom.getUserAtDomain as userAtDomainOf

/** The account's "user@domain", as the room screens key rooms and owners by it. */
fun Account.getUserAtDomain(): String = userAtDomainOf(this)
