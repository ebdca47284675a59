package com.lanvino.common.controller.contacts.ldap;

import android.support.annotation.Nullable;

/**
 * LdapContactController returns the first matching entry when several share the number.
 */
public interface ILdapContactCtrlEvents {

    /**
     * The directory entry with this number (and this display name, when one is given), or null.
     */
    @Nullable
    LdapContactDataObject getContact(String number, @Nullable String displayName);
}
