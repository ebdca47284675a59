package com.lanvino.common.controller.broadworks;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.util.broadworks.BroadWorksException;

public interface IBroadworksCtrlActions {

    /**
     * Whether BroadWorks is on; getBroadWorksAccount throws BroadWorksException when it fails.
     */
    boolean isBroadworksEnabled();

    /**
     * The account used for BroadWorks, with its BwUserName and BwPassword filled in.
     */
    Account getBroadWorksAccount() throws BroadWorksException;
}
