package com.lanvino.common.controller.im.refactoring.roomdb.entities

import java.util.Locale

// Words are assumed to be separated by a single space
fun String.getInitials(): String {
    // Splitting on single spaces keeps empty tokens for repeated spaces, so "Ann  Lee" yields "A",
    // "", "L" and the result is "A".
    val nameTokens = trim().trimStart().split(" ").map { if (it.isNotEmpty()) it.first().toString() else it }
    return when (nameTokens.size) {
        0 -> ""
        1 -> if (nameTokens[0].isNotEmpty())
            nameTokens[0].uppercase(Locale.getDefault())
        else
            ""
        else -> (nameTokens[0] + nameTokens[1]).uppercase(Locale.getDefault())
    }
}
