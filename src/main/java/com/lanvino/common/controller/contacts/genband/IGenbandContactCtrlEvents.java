package com.lanvino.common.controller.contacts.genband;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * GenbandContactController answers with an empty list, not null, when nothing matches.
 */
public interface IGenbandContactCtrlEvents {

    /**
     * The friends of the account (by nickname) that have this address (user@domain).
     */
    @NonNull
    List<GenbandFriendDataObject> getContactByAddress(String address, String accountNickName);
}
