package com.lanvino.common.controller.contacts.buddy;

import java.util.ArrayList;
import java.util.List;

/**
 * What an XMPP buddy's vCard tells: its phone numbers, its softphone number and its photo.
 */
public class VCard {

    public enum EPhoneType {
        Voice,
        Home,
        Work,
        Cell
    }

    /**
     * One phone number of the vCard.
     */
    public class PhoneNumberType {
        public String number;
        public EPhoneType phoneType;
        public boolean isPreferred;
    }

    /**
     * Handed out as is by getPhoneList, so callers read and change this same list; never null.
     */
    private final List<PhoneNumberType> mPhoneList = new ArrayList<>();
    /**
     * Empty rather than null until a softphone number is set.
     */
    private String mSoftphone = "";
    /**
     * Stays null until setPhoto is called.
     */
    private byte[] mPhoto;

    public List<PhoneNumberType> getPhoneList() {
        return mPhoneList;
    }

    public String getSoftphone() {
        return mSoftphone;
    }

    void setSoftphone(String softphone) {
        mSoftphone = softphone;
    }

    /**
     * The photo's image bytes, or null.
     */
    public byte[] getPhoto() {
        return mPhoto;
    }

    void setPhoto(byte[] photo) {
        mPhoto = photo;
    }
}
