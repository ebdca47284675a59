package com.lanvino.common.modules.android

import android.content.Context
import android.os.PowerManager

/**
 * Keeps the processor (and, when asked, the screen) awake while an incoming call rings.
 */
object IncomingCallWakeLock {

    private const val TAG = "lanvino:IncomingCallWakeLock"
    /**
     * The lock lapses after 60 000 ms even if releaseWakeLock is never called.
     */
    private const val MAX_RING_MS = 60_000L

    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Takes the wake lock, for at most a minute, unless it is already held.
     *
     * @param turnScreenOn whether the screen comes on as well
     */
    @Synchronized
    fun turnProcessorUpToEleven(context: Context, turnScreenOn: Boolean) {
        // A second ring while the lock is held keeps the first lock and its timeout.
        if (wakeLock?.isHeld == true) return
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        @Suppress("DEPRECATION")
        val levels = if (turnScreenOn) PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP
        else PowerManager.PARTIAL_WAKE_LOCK
        wakeLock = powerManager.newWakeLock(levels, TAG).apply { acquire(MAX_RING_MS) }
    }

    @Synchronized
    fun releaseWakeLock() {
        // After the timeout the lock is no longer held, and releasing it then would throw.
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
    }
}
