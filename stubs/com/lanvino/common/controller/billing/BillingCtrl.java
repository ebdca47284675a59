// Stands in for the app store's billing service, which cannot be had here: nothing is paid for.
package com.lanvino.common.controller.billing;

import android.content.Context;
import android.support.annotation.NonNull;

import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.Settings;

import java.util.EnumSet;
import java.util.Set;

/**
 * Stand-in for the app store's billing service, which can't be reached here: nothing is paid for
 * unless a test marks an item purchased with setPurchased, which
 * also tells observers of the BillingPurchasedItems setting.
 */
public class BillingCtrl extends RCtrlBase<Object, IBillingCtrlActions> implements IBillingCtrlActions {

    private final Set<EBillingItem> mPurchased = EnumSet.noneOf(EBillingItem.class);

    public BillingCtrl(@NonNull Context context) {
        super(context);
    }

    @Override
    public boolean isPurchased(EBillingItem item) {
        return mPurchased.contains(item);
    }

    /**
     * For tests only.
     */
    public void setPurchased(EBillingItem item) {
        mPurchased.add(item);
        Settings.get(getContext()).set(ESetting.BillingPurchasedItems, mPurchased.toString());
    }

    @Override
    public IBillingCtrlActions getEvents() {
        return this;
    }
}
