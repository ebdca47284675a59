package com.lanvino.common.controller.accounts

/**
 * Dial plans turn what the user dials into what an account calls. Accounts in this build carry
 * no dial plan, so a number is dialled as it is given.
 */
object DialPlanHelper {
    /**
     * JvmStatic lets Java call DialPlanHelper.applyDialPlan without INSTANCE.
     */
    @JvmStatic
    fun applyDialPlan(number: String, @Suppress("UNUSED_PARAMETER") account: Account): String = number
}
