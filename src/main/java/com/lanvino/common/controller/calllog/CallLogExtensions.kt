package com.lanvino.common.controller.calllog

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.calllog.db.CallLogEntity

/**
 * The name to show for the entry's far side: the contact with its number, else the name the far
 * side gave, else the number. Blocks on the contact lookup.
 */
fun CallLogEntity.getContactDisplayName(): String =
        Controllers.get().contacts.contactsApi.contact.byNumber(number).asMaybe()
                .map { it.displayName }.blockingGet()?.takeIf { it.isNotEmpty() }
                ?: fromDisplay.ifEmpty { number }
