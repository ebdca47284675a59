/*
 * Turns a chat room message into styled text in which recognised mentions are colored, bolded and,
 * for buddies, clickable. processMentions drives the path: MentionsFinder locates mentions,
 * splitMessageToChunks cuts the text into plain and mention chunks, and
 * filterKnownMentionsAndExpandUsernamesToDisplayNames resolves each mention against the buddy list
 * before spans are attached. Buddy lookups share a cached collection of buddies and self infos,
 * which the buddy observer clears on every buddy list update so the next lookup rebuilds it.
 */
package com.lanvino.common.controller.im.refactoring.adapter

import android.graphics.Typeface
import android.support.annotation.ColorInt
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View

import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlEvents
import com.lanvino.common.controller.contacts.buddy.IBuddyCtrlObserver
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.refactoring.chatroom.Mention
import com.lanvino.common.controller.im.refactoring.chatroom.MentionType
import com.lanvino.common.controller.im.refactoring.chatroom.MentionsFinder
import com.lanvino.common.util.IObservable

/**
 *
 * ImListAdapterMentionsHelper finds mentions in chat room messages and styles the known ones.
 *
 */

class ImListAdapterMentionsHelper(
    private val buddyCtrl: IBuddyCtrlEvents,
    private val buddyObservable: IObservable<IBuddyCtrlObserver>
) {
    // Cache for list of buddies including selfinfos
    private var mAllBuddiesWithSelfInfos: Collection<XmppBuddy>? = null

    /**
     * On first use, builds the collection from allBuddies plus selfInfos, keeps only the XmppBuddy
     * instances and stores the result in the cache. Later reads return the cached collection until
     * the cache is cleared.
     */
    internal val allBuddiesWithSelfInfos: Collection<XmppBuddy>
        get() {
            var buddies = mAllBuddiesWithSelfInfos
            if (buddies == null) {
                buddies = buddyCtrl.allBuddies
                    .plus(buddyCtrl.selfInfos)
                    .map({ it as? XmppBuddy })
                    .filterNotNull()
            }

            mAllBuddiesWithSelfInfos = buddies
            return buddies
        }

    private val mBuddyObserver = object : IBuddyCtrlObserver {
        override fun onBuddyListUpdated() {
            // Clearing the cache makes the next read of allBuddiesWithSelfInfos rebuild it from
            // the current buddy list.
            mAllBuddiesWithSelfInfos = null
        }

        override fun onBuddyPresenceChanged(aChangedBuddy: Buddy?) {}
        override fun onBuddyFilterChanged(aBuddyFilterType: IBuddyCtrlEvents.EBuddyFilterType?) {}
    }

    /**
     * This block runs after mBuddyObserver's initializer because property initializers and init
     * blocks execute in declaration order.
     */
    init {
        buddyObservable.attachWeakObserver(mBuddyObserver)
    }

    fun splitMessageToChunks(messageText: String, mentions: List<Mention>): ChunkedString<Mention> {
        val chunks = mutableListOf<ChunkedString.Chunk<Mention>>()
        var currentIndex = 0
        val sortedMentions = mentions.sortedBy { it.start }
        for (mention in sortedMentions) {
            // Only non-empty gaps produce plain chunks, so a mention at index 0 or two adjacent
            // mentions add no empty chunk.
            if (currentIndex < mention.start) {
                val substring = messageText.substring(currentIndex, mention.start)
                chunks.add(ChunkedString.Chunk(substring, null))
            }
            val mentionText = messageText.substring(mention.start, mention.start + mention.length)
            chunks.add(ChunkedString.Chunk(mentionText, mention))
            currentIndex = mention.start + mention.length
        }
        if (currentIndex < messageText.length) {
            val tail = messageText.substring(currentIndex, messageText.length)
            chunks.add(ChunkedString.Chunk(tail, null))
        }
        return ChunkedString(chunks)
    }

    fun filterKnownMentionsAndExpandUsernamesToDisplayNames(chunkedString: ChunkedString<Mention>): List<PlainTextOrMentionChunk> {
        fun ChunkedString.Chunk<Mention>.filterKnownMentions(): PlainTextOrMentionChunk {
            semanticData ?: return PlainTextOrMentionChunk.PlainText(this.text)

            // HARDCODED mentions keep their original text. Buddy mentions survive only if a buddy
            // matches. Unmatched names and any other type fall back to plain text and lose their
            // styling.
            return when (semanticData.type) {
                MentionType.HARDCODED -> PlainTextOrMentionChunk.HardcodedMention(this.text, semanticData)
                MentionType.BUDDY,
                MentionType.BUDDY_AMBIGUOUS -> {
                    // The leading "@" is dropped, then the name is matched against the long name,
                    // the jid or the jid's user part of a buddy.
                    val buddyName = this.text.drop(1)
                    // The first matching buddy wins. A match rewrites the chunk text to "@"
                    // followed by that buddy's longName, so a mention matched by jid user part can
                    // change both text and length.
                    val buddy = allBuddiesWithSelfInfos.firstOrNull {
                        it.longName == buddyName || it.jid == buddyName || ImpsUtils.removeDomainFromAddress(it.jid) == buddyName
                    }
                    buddy?.let { aBuddy ->
                        PlainTextOrMentionChunk.BuddyMention("@" + aBuddy.longName, aBuddy, semanticData)
                    } ?: PlainTextOrMentionChunk.PlainText(this.text)
                }
                else -> PlainTextOrMentionChunk.PlainText(this.text)
            }
        }

        return chunkedString.map(ChunkedString.Chunk<Mention>::filterKnownMentions)
    }

    /**
     * ClickableSpan that hands the mentioned buddy to the callback passed into processMentions
     * when its text is tapped.
     */
    private class BuddyClickSpan(val onBuddyClicked: (XmppBuddy) -> Unit, val buddyMention: PlainTextOrMentionChunk.BuddyMention) : ClickableSpan() {
        override fun onClick(widget: View) {
            onBuddyClicked(buddyMention.buddy)
        }
    }

    // Splits the message into plain text and mention chunks, then colors and bolds the known mentions
    // and makes buddy mentions clickable.
    fun processMentions(
        messageText: String?,
        @ColorInt spanForeColor: Int,
        isChatRoom: Boolean,
        onBuddyClicked: (XmppBuddy) -> Unit
    ): CharSequence? {
        // Outside chat rooms, and for null, blank or mention-free text, the input is returned
        // unchanged with no spans.
        if (!isChatRoom) return messageText

        if (messageText == null || messageText.isBlank()) return messageText
        val mentions = MentionsFinder.findMentions(messageText)
        if (mentions.isEmpty()) return messageText
        val chunks = splitMessageToChunks(messageText, mentions)
        val plainTextOrMentions = filterKnownMentionsAndExpandUsernamesToDisplayNames(chunks)
        val spanBuilder = SpannableStringBuilder()

        plainTextOrMentions.forEach { item ->
            spanBuilder.run {
                // Span bounds come from the builder's length before and after each append rather
                // than from the mention offsets, because expanded buddy names change the text
                // length.
                val start = length
                append(item.text)
                val end = length
                when (item) {
                    is PlainTextOrMentionChunk.HardcodedMention, is PlainTextOrMentionChunk.BuddyMention
                    -> {
                        // SPAN_EXCLUSIVE_EXCLUSIVE keeps the styling from spreading to text
                        // appended right after the mention.
                        setSpan(ForegroundColorSpan(spanForeColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        setSpan(StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
                // Only buddy mentions get a click span; hardcoded mentions are styled but not
                // clickable.
                if (item is PlainTextOrMentionChunk.BuddyMention) {
                    setSpan(BuddyClickSpan(onBuddyClicked, item), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
        return spanBuilder
    }
}
