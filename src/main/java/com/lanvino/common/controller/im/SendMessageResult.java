package com.lanvino.common.controller.im;

import android.content.Context;

import com.lanvino.common.R;

/**
 * Whether ChatApi took a message to send, and if not, why.
 */
public class SendMessageResult {
    public enum EReason {
        /**
         * None has no text resource; getErrorMessage never looks it up, since None counts as sent.
         */
        None(0),
        EmptyMessage(R.string.tMessageEmpty),
        NoConversation(R.string.tConversationNotFound),
        NoAccountActive(R.string.tNoAccountActive);

        private final int mMessageRes;

        EReason(int messageRes) {
            mMessageRes = messageRes;
        }
    }

    /**
     * Shared success value. Test results with isAbleToSent, because a new result made with None is
     * also sent.
     */
    public static final SendMessageResult SENT = new SendMessageResult(EReason.None);

    private final EReason mReason;

    public SendMessageResult(EReason reason) {
        mReason = reason;
    }

    public boolean isAbleToSent() {
        return mReason == EReason.None;
    }

    /**
     * Why the message was not taken; "" when it was.
     */
    public String getErrorMessage(Context context) {
        return isAbleToSent() ? "" : context.getString(mReason.mMessageRes);
    }
}
