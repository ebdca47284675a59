package com.lanvino.common.controller;

import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.accounts.IAccountsCtrlObserver;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.im.IImCtrlEvents;
import com.lanvino.common.controller.im.IImCtrlObserver;
import com.lanvino.common.controller.settings.ISettingsCtrlActions;
import com.lanvino.common.controller.settings.ISettingsCtrlObserver;

public interface IController {

    RCtrlBase<ISettingsCtrlObserver, ISettingsCtrlActions> getSettingsCtrl();

    RCtrlBase<IAccountsCtrlObserver, IAccountsCtrlActions> getAccountsCtrl();

    RCtrlBase<Object, IBillingCtrlActions> getBillingCtrl();

    RCtrlBase<IImCtrlObserver, IImCtrlEvents> getImCtrl();
}
