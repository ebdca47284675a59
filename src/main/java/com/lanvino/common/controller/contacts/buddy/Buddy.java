package com.lanvino.common.controller.contacts.buddy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.presence.refactoring.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.SipAddressUtils;

/**
 * A contact with presence, seen through one of the user's accounts. Two buddies are equal when
 * their unique identifiers (account and address) are.
 */
public abstract class Buddy {

    public enum EBuddyType {
        ALL,
        XMPP
    }

    /**
     * A buddy's presence status and the note that goes with it.
     */
    public static class Presence {
        private final EPresenceStatus mStatus;
        private final String mNote;

        public Presence(EPresenceStatus status, String note) {
            mStatus = status;
            // A null note is stored as empty, so getPresenceNote shows the status text for a null
            // note and for an empty one alike.
            mNote = note == null ? "" : note;
        }

        public EPresenceStatus getStatus() {
            return mStatus;
        }

        /**
         * The buddy's own note, or the status in words when it has none.
         */
        public String getPresenceNote(Context context) {
            return TextUtils.isEmpty(mNote) ? context.getString(mStatus.getTextResId()) : mNote;
        }
    }

    private final String mAccountNickname;
    private final String mAccountUri;
    private final String mImAddress;
    /**
     * The names start empty rather than null, so getDisplayName and BuddyComparator can
     * concatenate and compare them before setName is called.
     */
    private String mFirstName = "";
    private String mLastName = "";
    /**
     * A new buddy counts as Offline, with no note, until a presence arrives for it.
     */
    private Presence mPresence = new Presence(EPresenceStatus.Offline, "");
    private Bitmap mAvatarIcon;

    protected Buddy(Account account, String imAddress) {
        mAccountNickname = account.getStr(EAccountSetting.Nickname);
        mAccountUri = SipAddressUtils.getAddress(account);
        mImAddress = imAddress;
    }

    public abstract EBuddyType getBuddyType();

    /**
     * The buddy key that conversations and participants name this buddy by.
     */
    public abstract String getUniqueIdentifier();

    public String getAccountNickname() {
        return mAccountNickname;
    }

    /**
     * The "user@domain" of the account that sees this buddy.
     */
    public String getAccountUri() {
        return mAccountUri;
    }

    public String getImAddress() {
        return mImAddress;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    void setName(String firstName, String lastName) {
        mFirstName = firstName;
        mLastName = lastName;
    }

    /**
     * First and last name, or the address when the buddy has no name.
     */
    public String getDisplayName() {
        // For example, first name "Ann" and last name "" give "Ann". Two empty names give the
        // address.
        String name = (mFirstName + " " + mLastName).trim();
        return name.isEmpty() ? mImAddress : name;
    }

    public Presence getPresence() {
        return mPresence;
    }

    void setPresence(Presence presence) {
        mPresence = presence;
    }

    public boolean isOnline() {
        // Every status except Offline counts as online, Away and DoNotDisturb included.
        return mPresence.getStatus() != EPresenceStatus.Offline;
    }

    public Drawable getPresenceIcon(Context context) {
        return AndroidUtils.getDrawable(context, mPresence.getStatus().getIconResId());
    }

    /**
     * The vCard photo, or null.
     */
    public Bitmap getAvatarIcon() {
        return mAvatarIcon;
    }

    void setAvatarIcon(Bitmap avatarIcon) {
        mAvatarIcon = avatarIcon;
    }

    /**
     * The arguments that open this buddy's details.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // Only the identifier and type are passed. Whoever opens the details has to look the buddy
        // up again by this key.
        bundle.putString("KEY_BUDDY_ID", getUniqueIdentifier());
        bundle.putSerializable("BUDDY_TYPE", getBuddyType());
        return bundle;
    }

    @Override
    public boolean equals(Object o) {
        // Only the unique identifier counts; names, presence and photo do not. A buddy updated in
        // place therefore still equals an older reference to it.
        return o instanceof Buddy && ((Buddy) o).getUniqueIdentifier().equals(getUniqueIdentifier());
    }

    @Override
    public int hashCode() {
        // Must agree with equals so buddies work as keys in hash maps and sets.
        return getUniqueIdentifier().hashCode();
    }
}
