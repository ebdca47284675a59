/*
 * Builds the items for the conversation list from one of three sources chosen by filterType: chat
 * rooms, IM conversations or SMS conversations. The base provider calls provideFullDataSet to load
 * the items and provideFilteredDataSet to narrow them by a search query. Changing filterType calls
 * refilter. For each SMS item, a contact lookup by number runs on the io scheduler. On the main
 * thread it then updates the item's name and photo and fires a data-loaded event. The composite
 * disposable holds these lookups and is cleared at every reload and in clean.
 */
package com.lanvino.voip.ui.main.im

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils

import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.collaboration.utils.matcher.MatcherKey
import com.lanvino.common.controller.collaboration.utils.matcher.OnParticipantMatchedListener
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatch
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.im.refactoring.BuddyKeyUtils
import com.lanvino.common.controller.im.refactoring.IImData
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom
import com.lanvino.common.uireusable.dataprovider.AbstractFilterableListDataProvider
import com.lanvino.common.uireusable.datatypes.ConversationListItemData
import com.lanvino.common.util.Log

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class ConversationListDataProvider(val imData: IImData, val context: Context) : AbstractFilterableListDataProvider<ConversationListItemData>(), OnParticipantMatchedListener {
    private val disposables = CompositeDisposable()

    /**
     * The default source is IM. Assigning a different value calls refilter, and assigning the
     * current value does nothing.
     */
    var filterType: FilterType = FilterType.IM
    set (value) {
        if (field != value) {
            field = value
            refilter()
        }
    }

    private val mPendingMatch = HashMap<MatcherKey, ConversationListItemData>()

    override fun provideFullDataSet() : List<ConversationListItemData> {
        val list = ArrayList<ConversationListItemData>()
        // Lookups still running for the items of the previous load are dropped with them.
        disposables.clear()
        if (filterType == FilterType.CHAT_ROOM) {
            // blockingGet makes the calling thread wait for the repository. Chat rooms are added
            // without the last-message-date check that conversations go through.
            val chatRooms: List<ChatRoom> = imData.chatRoomRepo.getAllChatRooms().blockingGet()
            for (room in chatRooms) {
                val data = ConversationListItemData(context, room)
                data.noOfUnreadMsgs = imData.chatRoomRepo.getNumberOfUnreadMessagesForChatRoom(data.id)
                list.add(data)
            }
        } else {
            // Only IM and SMS reach this branch, so any other value throws
            // IllegalArgumentException.
            val conversations: Collection<ImConversationData> = when (filterType) {
                FilterType.IM -> imData.allImConversationsByModTime
                FilterType.SMS -> imData.allSmsConversationsByModTime
                else -> throw IllegalArgumentException("Unexpected filter: $filterType")
            }
            for (conversationData in conversations) {
                val data = ConversationListItemData(context, conversationData)
                // SMS conversations get their display data from a matching local contact
                if (conversationData.isSMSType) {
                    // The participants key is turned into an address, and that address is the
                    // number used for the contact lookup.
                    val imAddress: String = BuddyKeyUtils.getImAdressFromNewBuddyKey(conversationData.participants)
                    findContactByNumberAsync(data, imAddress)
                }
                // The id is asserted non-null, so a conversation without an id throws
                // NullPointerException here.
                data.noOfUnreadMsgs = imData.getNumberOfUnreadMessagesForConversation(conversationData.id!!)
                // Conversations with an empty or null last message date are left out, even though
                // their contact lookup has already started.
                if (!TextUtils.isEmpty(data.lastMessageDate)) {
                    list.add(data)
                }
            }
        }
        return list
    }

    /**
     * Case-insensitive substring match on the room name or the description. For example, the query
     * "Team" keeps an item whose name is "dev team".
     */
    override fun provideFilteredDataSet(fullDataSet: List<ConversationListItemData>, query: String): List<ConversationListItemData> {
        return fullDataSet.filter { m -> m.mucName.toLowerCase().contains(query.toLowerCase()) || m.roomDescription.toLowerCase().contains(query.toLowerCase()) }
    }

    override fun onParticipantMatched(matched: ParticipantMatch) {
        Log.d(TAG, "onParticipantMatched: ")
        val item = mPendingMatch[matched.key]
        if (item != null) {
            item.updateDisplayData(matched.displayName, matched.photo)
            item.setContactMatched(true)
            fireOnDataLoaded(isEmpty)
        }
    }

    enum class FilterType {IM, SMS, CHAT_ROOM}


    /**
     * The subscription goes into disposables, so a reload or clean disposes it before it can
     * update an item that has been dropped. Lookup errors go to ContactLookupErrorConsumer. A null
     * item makes the success callback do nothing.
     */
    private fun findContactByNumberAsync(conversationListItemData: ConversationListItemData?, number: String) {
        val contacts = Controllers.get().contacts
        // The contact photo is read on the io thread too, before the item is updated on the main thread.
        disposables.add(contacts.getContactsApi().getContact().byNumber(number).asMaybe().subscribeOn(Schedulers.io())
                .map { contact -> Pair(contact, contact.getPhotoAsMaybe(context).blockingGet()) }
                .observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer<Pair<Contact, Bitmap?>> { (contact, photo) ->
            if (conversationListItemData != null) {
                conversationListItemData.updateDisplayData(contact.getDisplayName(), photo)
                conversationListItemData.setContactMatched(true)
                fireOnDataLoaded(isEmpty)
            }
        }, ContactLookupErrorConsumer))

    }

    /**
     * Pending lookups are disposed before the base cleanup, so none of their callbacks fires after
     * cleanup.
     */
    override fun clean() {
        disposables.clear()
        super.clean()
    }


    companion object {
        const val TAG = "ConversationListDataProvider"
    }
}
