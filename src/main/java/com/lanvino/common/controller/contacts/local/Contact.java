/*
 * Holds what the app shows or dials for one contact, whatever its source, mostly in mutable fields
 * that setters fill after construction. The constructor sets only the type and the ID, and the ID
 * cannot change later. The phone, softphone and email lists are final, and their getters hand them
 * out for callers to fill; getAllPhoneNumbers joins the first two into a new list. A photo may be
 * held as a bitmap or as a URI, and getPhotoAsMaybe reads the URI only when no bitmap is held.
 */
package com.lanvino.common.controller.contacts.local;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;

import io.reactivex.Maybe;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A contact as the app shows it: a local contact of the system contacts provider (with the
 * softphones and extension kept in ContactsDB), a buddy, both merged, or the voicemail entry.
 */
public class Contact {

    /**
     * The source of the contact. setType can change it after construction, while the ID stays
     * fixed.
     */
    public enum Type {
        LOCAL,
        BUDDY,
        LOCAL_AND_BUDDY,
        LDAP,
        FRIEND,
        VOICE_MAIL
    }

    @NonNull
    private Type mType;
    @NonNull
    private final String mId;
    private int mRawId;
    private String mDisplayName;
    private String mFirstName;
    private String mLastName;
    private String mCompany;
    private String mSipAddress;
    private String mPhotoUri;
    @Nullable
    private Bitmap mPhoto;
    private String mRingToneUri;
    private String mExtension;
    private String mDomain;
    private String mAccountId;
    private String mBuddyKey;
    @Nullable
    private Buddy.Presence mPresence;
    @NonNull
    private final List<PhoneNumber> mPhones = new ArrayList<>();
    @NonNull
    private final List<PhoneNumber> mSoftphones = new ArrayList<>();
    @NonNull
    private final List<String> mEmails = new ArrayList<>();

    /**
     * The ID is given once and kept. A contact that the provider does not store gets "", as the
     * directory and friend conversions do.
     */
    public Contact(@NonNull Type type, @NonNull String id) {
        mType = type;
        mId = id;
    }

    /**
     * The three lists are new, so adding to or removing from the copy leaves the original's lists
     * unchanged. Their elements and the bitmap are the same objects in both.
     */
    public Contact(@NonNull Contact other) {
        mType = other.mType;
        mId = other.mId;
        mRawId = other.mRawId;
        mDisplayName = other.mDisplayName;
        mFirstName = other.mFirstName;
        mLastName = other.mLastName;
        mCompany = other.mCompany;
        mSipAddress = other.mSipAddress;
        mPhotoUri = other.mPhotoUri;
        mPhoto = other.mPhoto;
        mRingToneUri = other.mRingToneUri;
        mExtension = other.mExtension;
        mDomain = other.mDomain;
        mAccountId = other.mAccountId;
        mBuddyKey = other.mBuddyKey;
        mPresence = other.mPresence;
        mPhones.addAll(other.mPhones);
        mSoftphones.addAll(other.mSoftphones);
        mEmails.addAll(other.mEmails);
    }

    @NonNull
    public Type getType() {
        return mType;
    }

    public void setType(@NonNull Type type) {
        mType = type;
    }

    /**
     * The aggregate contact ID of the provider (integer value as string); empty for a contact
     * that is not stored there.
     */
    @NonNull
    public String getId() {
        return mId;
    }

    /**
     * The raw contact ID; 0 for a contact that has none yet.
     */
    public int getRawId() {
        return mRawId;
    }

    public void setRawId(int rawId) {
        mRawId = rawId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getCompany() {
        return mCompany;
    }

    public void setCompany(String company) {
        mCompany = company;
    }

    public String getSipAddress() {
        return mSipAddress;
    }

    public void setSipAddress(String sipAddress) {
        mSipAddress = sipAddress;
    }

    public String getPhotoUri() {
        return mPhotoUri;
    }

    public void setPhotoUri(String photoUri) {
        mPhotoUri = photoUri;
    }

    @Nullable
    public Bitmap getPhoto() {
        return mPhoto;
    }

    public void setPhoto(@Nullable Bitmap photo) {
        mPhoto = photo;
    }

    /**
     * True when a bitmap is held or a non-empty photo URI is set; it does not check that the URI
     * can be read.
     */
    public boolean hasPhoto() {
        return mPhoto != null || !TextUtils.isEmpty(mPhotoUri);
    }

    /**
     * The photo, read from the photo URI when no bitmap is held; completes empty without a photo.
     */
    @NonNull
    public Maybe<Bitmap> getPhotoAsMaybe(@NonNull Context context) {
        // A held bitmap wins over the URI, so nothing is read when a photo was already set.
        if (mPhoto != null) {
            return Maybe.just(mPhoto);
        }
        if (TextUtils.isEmpty(mPhotoUri)) {
            return Maybe.empty();
        }
        // The callable keeps only the application context, not the one passed in. It reads the URI
        // from the field when the Maybe is subscribed, not when this method is called.
        Context appContext = context.getApplicationContext();
        return Maybe.fromCallable(() -> {
            try (InputStream stream = appContext.getContentResolver().openInputStream(Uri.parse(mPhotoUri))) {
                // A null stream, or a bitmap that cannot be decoded, gives null, which
                // Maybe.fromCallable turns into an empty completion. An exception from opening the
                // stream reaches the subscriber as an error.
                return stream == null ? null : BitmapFactory.decodeStream(stream);
            }
        });
    }

    public String getRingToneUri() {
        return mRingToneUri;
    }

    public void setRingToneUri(String ringToneUri) {
        mRingToneUri = ringToneUri;
    }

    public String getExtension() {
        return mExtension;
    }

    public void setExtension(String extension) {
        mExtension = extension;
    }

    public String getDomain() {
        return mDomain;
    }

    public void setDomain(String domain) {
        mDomain = domain;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public void setAccount(String accountId) {
        mAccountId = accountId;
    }

    public String getBuddyKey() {
        return mBuddyKey;
    }

    public void setBuddyKey(String buddyKey) {
        mBuddyKey = buddyKey;
    }

    /**
     * The presence of the buddy behind the contact; null for a contact that is not a buddy.
     */
    @Nullable
    public Buddy.Presence getPresence() {
        return mPresence;
    }

    public void setPresence(@Nullable Buddy.Presence presence) {
        mPresence = presence;
    }

    /**
     * The numbers kept by the contacts provider; the list itself is changed by the callers.
     */
    @NonNull
    public List<PhoneNumber> getPhones() {
        return mPhones;
    }

    @NonNull
    public List<PhoneNumber> getSoftphones() {
        return mSoftphones;
    }

    @NonNull
    public List<String> getEmails() {
        return mEmails;
    }

    /**
     * Phone numbers, then softphones.
     */
    @NonNull
    public List<PhoneNumber> getAllPhoneNumbers() {
        // Each call builds a new list, so changing it does not change the contact.
        List<PhoneNumber> all = new ArrayList<>(mPhones);
        all.addAll(mSoftphones);
        return all;
    }
}
