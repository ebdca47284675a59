package com.lanvino.common.util.phone

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

/**
 * Tells whether touching a number calls it at once (the SingleTouchtoCall setting) instead of
 * offering its actions.
 */
class SingleTouchToCallHelper(private val settings: Settings) {
    /**
     * The setting is read on every call, so a change applies at once.
     */
    fun shouldCallOnSingleTouch(): Boolean = settings.getBool(ESetting.SingleTouchtoCall)
}
