/*
 * Places the call that PhoneActionSelectScreen's tapped row stands for. The number, the contact
 * name and the account are read from the screen's arguments, and the tapped view's id chooses
 * between a video call, a prefix call and a generic call. isPrefixCallEnabled only reports the
 * phone controller's setting, which the screen uses to show or hide the prefix row.
 */
package com.lanvino.voip.ui.shared.pickers

import android.os.Bundle
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.voip.R

class PhoneActionSelectPresenter : AbstractPresenter() {

    val isPrefixCallEnabled: Boolean
        get() = mControllers.phone.isPrefixCallingEnabled

    /**
     * Calls the number from the account "KEY_SELECTED_ACCOUNT", else from the primary account, by the action's view id.
     */
    fun call(arguments: Bundle, action: Int) {
        // Without a "KEY_PHONE_NUMBER" parcel nothing is called, and the method returns without
        // notice.
        val number = arguments.getParcelable<PhoneNumber>("KEY_PHONE_NUMBER")?.number ?: return
        val name = arguments.getString("KEY_CONTACT_NAME").orEmpty()
        // -1 is the lookup used when no account was passed.
        val account = mControllers.accounts.getAccount(arguments.getInt("KEY_SELECTED_ACCOUNT", -1))
                ?: mControllers.accounts.primaryAccount
        // With no account at all, the call goes out with an empty nickname.
        val nickname = account?.getStr(EAccountSetting.Nickname).orEmpty()
        // Any id other than the video and prefix rows, the plain Call row among them, falls
        // through to a generic call.
        when (action) {
            R.id.phone_action_select_video_call -> mControllers.phone.callVideo(number, nickname, name)
            R.id.phone_action_select_prefix_call -> mControllers.phone.prefixCall(number, nickname, name)
            else -> mControllers.phone.call(number, nickname, name, CallData.ECallType.Generic)
        }
    }
}
