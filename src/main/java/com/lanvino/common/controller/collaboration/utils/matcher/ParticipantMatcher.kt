package com.lanvino.common.controller.collaboration.utils.matcher

import android.content.Context
import android.support.v4.util.LruCache
import com.lanvino.common.controller.Controllers

/**
 * Finds the name and photo to show for a participant's address among the buddies, keeping the
 * last [cacheSize] matches.
 */
class ParticipantMatcher(cacheSize: Int, context: Context) {
    private val cache = LruCache<MatcherKey, ParticipantMatch>(cacheSize)

    /** The buddy with this address as a match, or null when no buddy has it. */
    fun match(key: MatcherKey): ParticipantMatch? {
        // A cached match is returned without looking at the buddies again, so a later change to
        // the name or photo is not seen until the entry is evicted.
        cache.get(key)?.let { return it }
        val buddy = Controllers.get().buddy.allBuddies
            .firstOrNull { it.imAddress.equals(key.address, ignoreCase = true) } ?: return null
        // Only hits are cached. An address with no buddy is searched again on every call.
        return ParticipantMatch(key, buddy.displayName, buddy.avatarIcon).also { cache.put(key, it) }
    }
}
