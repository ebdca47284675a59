/*
 * Made only through its Builder: createBuilder gives an empty builder, the setters chain, and
 * build copies the current values into a new item. Fields never set keep Java defaults: null for
 * text and bytes, and 0 for the ints. An unset match type therefore reads as a name match.
 */
package com.lanvino.common.util.t9;

import android.support.annotation.Nullable;

/**
 * One row of T9 search results: a number of a contact or buddy, with how it matched
 * (0 name, 1 number, 2 softphone number).
 */
public class T9ListItem {

    private final String mContactId;
    private final String mDisplayName;
    private final String mNumber;
    private final int mNumberType;
    private final String mImageUri;
    /**
     * The array reference is stored as given, so the item shares its contents with whoever passed
     * it in.
     */
    @Nullable
    private final byte[] mImageBytes;
    private final int mMatchType;

    /**
     * Private, so items come only from build; the builder's fields are read once here, so later
     * setter calls do not change this item.
     */
    private T9ListItem(Builder builder) {
        mContactId = builder.contactId;
        mDisplayName = builder.displayName;
        mNumber = builder.number;
        mNumberType = builder.numberType;
        mImageUri = builder.imageUri;
        mImageBytes = builder.imageBytes;
        mMatchType = builder.matchType;
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    public String getContactId() {
        return mContactId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getNumber() {
        return mNumber;
    }

    public int getNumberType() {
        return mNumberType;
    }

    public String getImageUri() {
        return mImageUri;
    }

    @Nullable
    public byte[] getImageBytes() {
        return mImageBytes;
    }

    public int getMatchType() {
        return mMatchType;
    }

    public static class Builder {
        private String contactId;
        private String displayName;
        private String number;
        private int numberType;
        private String imageUri;
        private byte[] imageBytes;
        private int matchType;

        /**
         * Private, so createBuilder is the only way to get a builder.
         */
        private Builder() {
        }

        public Builder setContactId(String contactId) {
            this.contactId = contactId;
            return this;
        }

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder setNumber(String number) {
            this.number = number;
            return this;
        }

        public Builder setNumberType(int numberType) {
            this.numberType = numberType;
            return this;
        }

        public Builder setImageUri(String imageUri) {
            this.imageUri = imageUri;
            return this;
        }

        public Builder setImageBytes(byte[] imageBytes) {
            this.imageBytes = imageBytes;
            return this;
        }

        public Builder setMatchType(int matchType) {
            this.matchType = matchType;
            return this;
        }

        /**
         * A builder can be reused; each call makes a separate item from the values set so far.
         */
        public T9ListItem build() {
            return new T9ListItem(this);
        }
    }
}
