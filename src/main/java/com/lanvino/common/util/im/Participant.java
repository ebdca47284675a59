package com.lanvino.common.util.im;

import com.lanvino.common.controller.Controllers;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils;

/**
 * One side of a conversation, read from or turned into a buddy key: its type, the local account
 * that talks to it and its remote address.
 */
public class Participant {

    public enum EParticipantType {
        SIP,
        XMPP,
        SMSAPI
    }

    private final String mRemoteAddress;
    private final EParticipantType mType;
    private final String mAccount;

    /**
     * The type, account and remote address are each read out of the key. A type of null means the
     * key names no known type.
     */
    public Participant(String buddyKey) {
        this(BuddyKeyUtils.getImAdressFromNewBuddyKey(buddyKey), BuddyKeyUtils.getTypeFromNewBuddyKey(buddyKey),
                BuddyKeyUtils.getAccountFromNewBuddyKey(buddyKey));
    }

    public Participant(String remoteAddress, EParticipantType type, String account) {
        mRemoteAddress = remoteAddress;
        mType = type;
        mAccount = account;
    }

    /**
     * Null for a key that names no known type.
     */
    public EParticipantType getType() {
        return mType;
    }

    public String getRemoteAddress() {
        return mRemoteAddress;
    }

    public String getAccount() {
        return mAccount;
    }

    /**
     * The key is rebuilt on every call; equals, hashCode and toString all go through it.
     */
    public String getKey() {
        return BuddyKeyUtils.getNewBuddyKey(mType, mAccount, mRemoteAddress);
    }

    /**
     * The buddy of this key, or null when the buddy list does not hold it.
     */
    public Buddy getBuddy() {
        // The buddy list is asked on every call, so the result follows later changes to it.
        return Controllers.get().buddy.getBuddyByNewKey(getKey());
    }

    /**
     * The buddy's name, or the remote address when no buddy is known.
     */
    public String getDisplayName() {
        Buddy buddy = getBuddy();
        return buddy != null ? buddy.getDisplayName() : mRemoteAddress;
    }

    @Override
    public boolean equals(Object o) {
        // Two participants are equal when their keys are equal, whatever object made them.
        return o instanceof Participant && ((Participant) o).getKey().equals(getKey());
    }

    @Override
    public int hashCode() {
        return getKey().hashCode();
    }

    @Override
    public String toString() {
        return getKey();
    }
}
