/*
 * Gives the current provisioning login state.
 */
package com.lanvino.common.controller.provisioning;

import com.lanvino.common.controller.provisioning.core.EProvisioningState;

public interface IProvisioningCtrlActions {

    EProvisioningState getLoginState();
}
