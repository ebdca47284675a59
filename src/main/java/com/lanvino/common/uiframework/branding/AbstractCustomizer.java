package com.lanvino.common.uiframework.branding;

import android.view.View;

/**
 * Gives a view of some kind the brand's colours.
 */
public abstract class AbstractCustomizer<T extends View> {

    protected T mTarget;

    public void setTarget(T target) {
        mTarget = target;
    }

    /**
     * Call only after setTarget, because mTarget is null until then.
     */
    public abstract void applyChanges();
}
