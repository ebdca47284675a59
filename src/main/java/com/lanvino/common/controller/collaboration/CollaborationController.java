package com.lanvino.common.controller.collaboration;

import android.support.annotation.Nullable;

import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom;
import com.counterpath.sdk.SipVccsAccountApi;

/**
 * Conference collaboration (VCCS). It needs a conference account, and this build has no kind of
 * account for one, so collaboration is not available: no conference is live, none is started and
 * no link is a conference link.
 */
public class CollaborationController {

    public boolean isCollabAvailable() {
        return false;
    }

    public boolean isConferenceLive() {
        return false;
    }

    @Nullable
    public SipVccsAccountApi.CrackVCCSURLResult parseLink(String url) {
        return null;
    }

    public void startHostFromChat(@Nullable ImConversationData conversation) {
    }

    public void startHostFromChatRoom(ChatRoom chatRoom) {
    }

    public void fetchConferenceInviteFromChat(@Nullable ImConversationData conversation) {
    }

    public void fetchConferenceInviteFromChatRoom(ChatRoom chatRoom) {
    }
}
