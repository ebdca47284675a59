package com.lanvino.common.controller.accounts;

/**
 * An account's voicemail box as its last message-waiting notice gave it.
 */
public class VoiceMail {

    /**
     * Kept as given, -1 included; check for it before adding counts up.
     */
    private final int mNewMessageCount;

    public VoiceMail(int newMessageCount) {
        mNewMessageCount = newMessageCount;
    }

    /**
     * -1 when the server gave no count
     */
    public int getNewMessageCount() {
        return mNewMessageCount;
    }
}
