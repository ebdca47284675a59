/*
 * Lists the presence statuses a user or buddy can have, each tied to a drawable for its icon and a
 * string resource for its label. PresenceCtrl publishes Offline as XMPP Unavailable and every
 * other constant under its own name.
 */
package com.lanvino.common.controller.presence.refactoring;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

import com.lanvino.common.R;

/**
 * A presence status, with the icon and the words that show it.
 */
public enum EPresenceStatus {
    Available(R.drawable.ic_presence_available, R.string.tPresenceAvailable),
    Away(R.drawable.ic_presence_away, R.string.tPresenceAway),
    DoNotDisturb(R.drawable.ic_presence_dnd, R.string.tPresenceDoNotDisturb),
    /**
     * The own presence falls to this whenever no XMPP account is active.
     */
    Offline(R.drawable.ic_presence_offline, R.string.tPresenceOffline);

    private final int mIconResId;
    private final int mTextResId;

    EPresenceStatus(@DrawableRes int iconResId, @StringRes int textResId) {
        mIconResId = iconResId;
        mTextResId = textResId;
    }

    @DrawableRes
    public int getIconResId() {
        return mIconResId;
    }

    @StringRes
    public int getTextResId() {
        return mTextResId;
    }
}
