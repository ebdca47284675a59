/*
 * Builds chat-room and contacts list objects, wiring each one with shared dependencies read from
 * BriaGraph; each call returns a new instance rather than a cached one.
 */
package com.lanvino.voip

import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.main.contacts.BriaXContactsListTeamBuddiesDataProvider
import com.lanvino.voip.ui.main.im.chatroom.members.ChatRoomMembersDataProvider
import com.lanvino.voip.ui.main.im.chatroom.mentions.ChatRoomMentionsAdapter

object BriaSipGraph {
    fun chatRoomMentionsAdapter() : ChatRoomMentionsAdapter {
        return ChatRoomMentionsAdapter(
                BriaGraph.application,
                BriaGraph.settings,
                BriaGraph.buddyCtrl,
                BriaGraph.buddyObservable)
    }

    fun briaXContactsListTeamBuddiesDataProvider() : BriaXContactsListTeamBuddiesDataProvider {
        return BriaXContactsListTeamBuddiesDataProvider(
                BriaGraph.buddyCtrl,
                BriaGraph.buddyObservable,
                BriaGraph.teams)
    }

    fun chatRoomMembersDataProvider() : ChatRoomMembersDataProvider {
        // The sort order is read from settings and converted from its stored integer when this
        // method runs, so the provider gets the value current at that moment.
        return ChatRoomMembersDataProvider(BriaGraph.buddyCtrl,
                ContactsSortBy.fromRawIntValue(BriaGraph.settings.getInt(ESetting.ContactSortOrder)),
                BriaGraph.buddyObservable)
    }
}
