package com.lanvino.common.controller.im.refactoring;

import com.lanvino.common.sdkwrapper.SipStackManager;

/**
 * Chat operations over the SDK; the chat-room API reads the stack from here.
 */
public class ChatApi {

    private SipStackManager mStackManager;

    public SipStackManager getStackManager() {
        return mStackManager;
    }

    public void setStackManager(SipStackManager stackManager) {
        mStackManager = stackManager;
    }
}
