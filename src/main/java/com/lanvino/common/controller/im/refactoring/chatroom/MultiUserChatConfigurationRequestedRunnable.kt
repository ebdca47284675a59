/*
 * Answers a server's room configuration request by rebuilding the data form it sent with values
 * from the locally known ChatRoom and returning it through chat.setConfigurations. The room comes
 * from the cache: its chat key decides between the unsaved copy held in the cache item and the
 * stored row in the repository. Fields are indexed by name, and each managed field is either
 * overwritten in place or appended. The form's field array is then replaced in one step before it
 * is sent.
 */
package com.lanvino.common.controller.im.refactoring.chatroom

import android.util.Log
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoomAnonymousMode
import com.counterpath.sdk.XmppMultiUserChat
import com.counterpath.sdk.pb.Xmppmultiuserchat
import com.counterpath.sdk.pb.nano.Xmpp.XmppDataFormField
import java.util.LinkedHashMap

internal class MultiUserChatConfigurationRequestedRunnable(
    private val handler: ChatRoomApiImplHandler,
    private val chat: XmppMultiUserChat,
    private val evt: Xmppmultiuserchat.XmppMultiUserChatEvents.MultiUserChatConfigurationRequestedEvent
) : Runnable {
    override fun run() {
        // If the cache does not know this chat, the run ends here and no configuration is sent
        // back for it.
        val key = handler.chatRoomApi.cache.getChatKeyByChat(chat) ?: return
        // A key equal to "INVALID" sends the lookup to the cache item. If the chosen source has no
        // room, the run also stops without answering.
        val room: ChatRoom = if (key == "INVALID") {
            //the room isn't saved yet, use the one stored locally in the cache
            handler.chatRoomApi.cache.getChatRoomCacheItem(chat)?.notSavedchatRoom ?: return
        } else {
            //try to get it from db
            handler.chatRoomApi.chatRoomRepo.getChatRoomByChatKey(key) ?: return
        }

        Log.d(handler.chatRoomApi.TAG, "onMultiUserChatConfigurationRequested: ${evt.configurations.instructions.joinToString("/n")}")
        evt.xmppDataForm.fields.forEach {field ->
            val values = field.values.joinToString("||")
            Log.d(handler.chatRoomApi.TAG, "label: ${field.label} ;name: ${field.name}; required: ${field.required}; type: ${field.type}; values:${values}")
        }
        // LinkedHashMap keeps the server's field order, and new fields go at the end. If two
        // fields share a name, the later one replaces the earlier but keeps the first one's
        // position.
        val newItemsMap = LinkedHashMap<String, XmppDataFormField>()
        evt.xmppDataForm.fields.forEach {
            newItemsMap.put(it.name, it)
        }

        //set room name
        if (!newItemsMap.containsKey("muc#roomconfig_roomname")) {
            newItemsMap.put("muc#roomconfig_roomname", XmppDataFormField().apply {
                type = 9
                name = "muc#roomconfig_roomname"
                values = arrayOf(room.name)
            })
        } else {
            // Only the values of the server's own field object change, so its type, label and
            // other attributes are sent back as received.
            newItemsMap.get("muc#roomconfig_roomname")?.values = arrayOf(room.name)
        }

        //set room description
        if (!newItemsMap.containsKey("muc#roomconfig_roomdesc")) {
            newItemsMap.put("muc#roomconfig_roomdesc", XmppDataFormField().apply {
                type = 9
                name = "muc#roomconfig_roomdesc"
                values = arrayOf(room.description)
            })
        } else {
            newItemsMap.get("muc#roomconfig_roomdesc")?.values = arrayOf(room.description)
        }

        //set is room private
        if (!room.publicRoom) {
            if (!newItemsMap.containsKey("muc#roomconfig_membersonly")) {
                newItemsMap.put("muc#roomconfig_membersonly", XmppDataFormField().apply {
                    type = 0
                    name = "muc#roomconfig_membersonly"
                    values = arrayOf("1")
                })
            } else {
                newItemsMap.get("muc#roomconfig_membersonly")?.values = arrayOf("1")
            }
        }

        //set is room persistent
        if (!newItemsMap.containsKey("muc#roomconfig_persistentroom")) {
            newItemsMap.put("muc#roomconfig_persistentroom", XmppDataFormField().apply {
                type = 0
                name = "muc#roomconfig_persistentroom"
                // Collab rooms are sent as not persistent ("0"), and every other room as
                // persistent ("1").
                values = if (room.isCollab) arrayOf("0") else arrayOf("1")
            })
        } else {
            newItemsMap.get("muc#roomconfig_persistentroom")?.values = if (room.isCollab) arrayOf("0") else arrayOf("1")
        }

        //set is room public
        if (!newItemsMap.containsKey("muc#roomconfig_publicroom")) {
            newItemsMap.put("muc#roomconfig_publicroom", XmppDataFormField().apply {
                type = 0
                name = "muc#roomconfig_publicroom"
                // Only a public room that is not collab is listed as public: publicRoom true with
                // isCollab false gives "1", and any other mix gives "0".
                values = if (room.isCollab || !room.publicRoom) arrayOf("0") else arrayOf("1")
            })
        } else {
            newItemsMap.get("muc#roomconfig_publicroom")?.values =
                if (room.isCollab || !room.publicRoom) arrayOf("0") else arrayOf("1")
        }


        //set max history to fetch
        if (!newItemsMap.containsKey("muc#maxhistoryfetch")) {
            newItemsMap.put("muc#maxhistoryfetch", XmppDataFormField().apply {
                type = 9
                name = "muc#maxhistoryfetch"
                // History fetch is always set to 300, whatever the server offered.
                values = arrayOf("300")
            })
        } else {
            newItemsMap.get("muc#maxhistoryfetch")?.values = arrayOf("300")
        }

        // The when covers every ChatRoomAnonymousMode value, so a new enum value will not compile
        // until it is mapped here; for example, SEMI_ANONYMOUS sends "moderators".
        val mode = when (room.anonymousMode) {
            ChatRoomAnonymousMode.NON_ANONYMOUS -> "anyone"
            ChatRoomAnonymousMode.SEMI_ANONYMOUS -> "moderators"
            ChatRoomAnonymousMode.FULL_ANONYMOUS -> "none"
        }
        if (!newItemsMap.containsKey("muc#roomconfig_whois")) {
            newItemsMap.put("muc#roomconfig_whois", XmppDataFormField().apply {
                type = 6
                name = "muc#roomconfig_whois"
                values = arrayOf(mode)
            })
        } else {
            newItemsMap.get("muc#roomconfig_whois")?.values = arrayOf(mode)
        }

        //set anonymous mode
        if (!newItemsMap.containsKey("muc#roomconfig_anonymity")) {
            newItemsMap.put("muc#roomconfig_anonymity", XmppDataFormField().apply {
                type = 0
                name = "muc#roomconfig_anonymity"
                // Unlike whois, this field carries the mode's intValue as a decimal string rather
                // than a word.
                values = arrayOf(room.anonymousMode.intValue.toString())
            })
        } else {
            newItemsMap.get("muc#roomconfig_anonymity")?.values = arrayOf(room.anonymousMode.intValue.toString())
        }

        //set invites
        if (!newItemsMap.containsKey("muc#roomconfig_allowinvites")) {
            newItemsMap.put("muc#roomconfig_allowinvites", XmppDataFormField().apply {
                type = 0
                name = "muc#roomconfig_allowinvites"
                values = arrayOf("1")
            })
        } else {
            newItemsMap.get("muc#roomconfig_allowinvites")?.values = arrayOf("1")
        }

        evt.xmppDataForm.apply {
            // The event's own form object is reused, so any data outside fields is sent back
            // unchanged, with the fields in map order.
            fields = newItemsMap.values.toTypedArray()
        }
        // This must come after every edit above, since the form is passed as it stands at this
        // point.
        chat.setConfigurations(evt.xmppDataForm)
    }
}
