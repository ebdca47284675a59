/*
 * Answers whether a given billing item has been purchased.
 */
package com.lanvino.common.controller.billing;

public interface IBillingCtrlActions {
    boolean isPurchased(EBillingItem item);
}
