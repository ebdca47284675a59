package com.lanvino.common.controller.im.refactoring;

/**
 * Hears ChatApi's events: remote typing, group chat rooms going active or not, and messages the
 * server could not deliver.
 */
public interface IChatApiObserver {
    void onComposing(long conversationId, boolean isComposing);

    /**
     * @param ownerKey the group chat's remote key
     */
    void onRoomStatusChange(String ownerKey, boolean isActive);

    /**
     * The conversation is named by its local id here, while onRoomStatusChange gets the group
     * chat's remote key.
     */
    void onMessageDeliveryFailed(int error, String message, long conversationId);
}
