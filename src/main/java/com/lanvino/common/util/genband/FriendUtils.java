package com.lanvino.common.util.genband;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Patterns;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.util.SipAddressUtils;

/**
 * Friend addresses are user@domain, with the account's domain.
 */
public class FriendUtils {

    /**
     * "user@10.0.0.1" (an IP, with or without a port) becomes "user@" and the account's domain;
     * other addresses, or any without an account domain, are kept.
     */
    @NonNull
    public static String replaceIpWithDomain(@NonNull String address, @NonNull Account account) {
        // Everything returned is non-null. Only an IP host is replaced, and only when the account
        // has a domain to replace it with.
        String host = SipAddressUtils.getDomain(address, true);
        String domain = account.getStr(EAccountSetting.Domain);
        if (!Patterns.IP_ADDRESS.matcher(host).matches() || domain.isEmpty()) {
            return address;
        }
        return SipAddressUtils.getAddress(address, domain);
    }

    /**
     * The user with the primary account's domain; the user alone when there is no domain.
     */
    @NonNull
    public static String makeFullUserNameAndDomain(@NonNull String user) {
        // With no primary account, the domain is "" and the user is returned alone.
        Account account = Controllers.get().accounts.getPrimaryAccount();
        String domain = account == null ? "" : account.getStr(EAccountSetting.Domain);
        return domain.isEmpty() ? user : SipAddressUtils.getAddress(user, domain);
    }

    /**
     * Whether the account's calls are taken through Genband's CCCD on the server rather than
     * answered here; no account has CCCD, as none has a setting for it.
     */
    public static boolean isCCCDEnabledForAccount(@NonNull Account account, @NonNull Context context) {
        // Neither parameter is read.
        return false;
    }
}
