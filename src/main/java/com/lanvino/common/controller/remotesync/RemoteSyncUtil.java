package com.lanvino.common.controller.remotesync;

import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.Account;

/**
 * Remote sync keeps an account's messages on a sync server. An account has no setting for such a
 * server in this build, so no account's messages are synced.
 */
public class RemoteSyncUtil {

    /**
     * Always false, whatever account is passed, null included.
     */
    public static boolean remoteSyncEnabled(@Nullable Account account) {
        return false;
    }
}
