package com.lanvino.common.controller.commlog;

/**
 * One call in the comm log: when it was, who took part and over which account.
 */
public class CallLogDataObject {

    /**
     * Every field is final and set only in the constructor. No argument is checked, so any of the
     * strings may be null.
     */
    private final long mTime;
    private final String mName;
    private final String mRemoteName;
    private final String mNumber;
    private final String mAccount;

    /**
     * @param name the contact's name, if the number is a contact's
     * @param remoteName the name the far side gave
     * @param account the account's nickname
     */
    public CallLogDataObject(long time, String name, String remoteName, String number, String account) {
        mTime = time;
        mName = name;
        mRemoteName = remoteName;
        mNumber = number;
        mAccount = account;
    }

    public long getTime() {
        return mTime;
    }

    public String getName() {
        return mName;
    }

    public String getRemoteName() {
        return mRemoteName;
    }

    public String getNumber() {
        return mNumber;
    }

    public String getAccount() {
        return mAccount;
    }
}
