package com.lanvino.common.controller.contacts.buddy;

import android.graphics.BitmapFactory;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils;
import com.lanvino.common.controller.settings.branding.EAccountType;

/**
 * A contact of an XMPP account's roster, with the vCard its owner published.
 */
public class XmppBuddy extends Buddy {

    private VCard mVCard;

    public XmppBuddy(Account account, String jid) {
        super(account, jid);
    }

    @Override
    public EBuddyType getBuddyType() {
        return EBuddyType.XMPP;
    }

    @Override
    public String getUniqueIdentifier() {
        // Keyed by account type, account URI and JID, so the same JID on two accounts gives two
        // keys.
        return BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, getAccountUri(), getJid());
    }

    public String getJid() {
        return getImAddress();
    }

    /**
     * The name that mentions of this buddy show.
     */
    public String getLongName() {
        return getDisplayName();
    }

    /**
     * Null until the vCard has been fetched.
     */
    public VCard getVCard() {
        return mVCard;
    }

    /**
     * The vCard must not be null. Each call decodes the photo into the avatar again.
     */
    void setVCard(VCard vCard) {
        mVCard = vCard;
        byte[] photo = vCard.getPhoto();
        // No photo clears the avatar, and so do bytes BitmapFactory cannot decode, because it then
        // returns null.
        setAvatarIcon(photo == null ? null : BitmapFactory.decodeByteArray(photo, 0, photo.length));
    }
}
