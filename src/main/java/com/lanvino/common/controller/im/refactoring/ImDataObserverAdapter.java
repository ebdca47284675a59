package com.lanvino.common.controller.im.refactoring;

import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;

/**
 * Hears ImData's conversation changes; attach with ImData.attachObserver and override what is
 * needed. Calls come on the thread that made the change.
 */
public abstract class ImDataObserverAdapter {
    public void onConversationAdded(ImConversationData conversation) {
    }

    public void onConversationRemoved(ImConversationData conversation) {
    }

    /**
     * Only the id comes. A new message in the conversation also arrives here.
     */
    public void onConversationUpdated(Long conversationId) {
    }

    /**
     * Forwarded by ImData.onComposing; no Rx stream carries it.
     */
    public void onComposingEvent(Long conversationId, boolean isComposing) {
    }

    /** The owner changed, so ImData now holds another owner's conversations. */
    public void onOwnerIsChanged() {
    }

    public void onMessagesFetched() {
    }
}
