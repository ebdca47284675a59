package com.lanvino.voip.ui.call.helpers;

import android.support.annotation.Nullable;

/**
 * How a call screen's presenter wants one view shown: its visibility, its text (null leaves it)
 * and, for a button with two states, whether it is on.
 */
public class ViewProperties {

    /**
     * One of View.VISIBLE, View.INVISIBLE or View.GONE, passed to setVisibility unchanged.
     */
    private final int mVisibility;
    private final String mText;
    private final boolean mOn;

    /**
     * The on flag is false, which turns a two-state button off when the properties are applied.
     */
    public ViewProperties(int visibility) {
        this(visibility, null, false);
    }

    public ViewProperties(int visibility, @Nullable String text) {
        this(visibility, text, false);
    }

    public ViewProperties(int visibility, @Nullable String text, boolean on) {
        mVisibility = visibility;
        mText = text;
        mOn = on;
    }

    public int getVisibility() {
        return mVisibility;
    }

    @Nullable
    public String getText() {
        return mText;
    }

    public boolean isOn() {
        return mOn;
    }
}
