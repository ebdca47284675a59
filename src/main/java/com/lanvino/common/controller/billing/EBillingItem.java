/*
 * Items whose purchase the billing actions can be asked about.
 */
package com.lanvino.common.controller.billing;

public enum EBillingItem {
    BroadWorksFeature
}
