package com.lanvino.common.controller.contacts.local.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * One number of a contact: a phone number kept by the system contacts provider, or a softphone
 * number kept in ContactsDB. The sub type is the provider's phone type (or -999 for a softphone);
 * the label is used only with the custom type.
 */
public class PhoneNumber implements Parcelable {

    public enum MainType {
        PHONE_NUMBER,
        SOFTPHONE
    }

    @NonNull
    private final MainType mMainType;
    private final int mSubType;
    private final String mNumber;
    @Nullable
    private final String mSubtypeLabel;

    public PhoneNumber(@NonNull MainType mainType, int subType, String number) {
        this(mainType, subType, number, null);
    }

    public PhoneNumber(@NonNull MainType mainType, int subType, String number, @Nullable String subtypeLabel) {
        mMainType = mainType;
        mSubType = subType;
        mNumber = number;
        mSubtypeLabel = subtypeLabel;
    }

    @NonNull
    public MainType getMainType() {
        return mMainType;
    }

    public int getSubType() {
        return mSubType;
    }

    public String getNumber() {
        return mNumber;
    }

    @Nullable
    public String getSubtypeLabel() {
        return mSubtypeLabel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The main type travels as its ordinal, so reordering or inserting MainType constants
        // changes what a parcel written with the old order reads back as.
        dest.writeInt(mMainType.ordinal());
        dest.writeInt(mSubType);
        dest.writeString(mNumber);
        // writeString accepts null, so a null number or label comes back as null.
        dest.writeString(mSubtypeLabel);
    }

    public static final Creator<PhoneNumber> CREATOR = new Creator<PhoneNumber>() {
        @Override
        public PhoneNumber createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads follow the write order: main
            // type, sub type, number, label.
            return new PhoneNumber(MainType.values()[in.readInt()], in.readInt(), in.readString(), in.readString());
        }

        @Override
        public PhoneNumber[] newArray(int size) {
            return new PhoneNumber[size];
        }
    };
}
