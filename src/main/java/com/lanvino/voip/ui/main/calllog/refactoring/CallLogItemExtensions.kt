/*
 * Extension properties and functions that turn call log group and content items into values for
 * display and contact lookup: call kind flags, a contact lookup, numbers with and without a
 * domain, visibility flags, and formatted date, duration, forwarding and recording strings. Group
 * extensions read the group's first call type, its items list and its expanded state. Content
 * extensions map a single call type to drawable and string resources. Contact lookup and the
 * settings reads go through the global Controllers, so numberForContacts and phoneTypeForContacts
 * change with the current settings.
 */
package com.lanvino.voip.ui.main.calllog.refactoring

import android.content.Context
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.text.format.DateUtils
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.RecordingUtils
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import com.lanvino.voip.R
import io.reactivex.Maybe
import io.reactivex.schedulers.Schedulers

val CallLogGroupItem.isAnonymous: Boolean
    get() {
        // A group counts as anonymous if the validator says so or if the number is literally
        // "anonymous" in any letter case.
        return (Validator.isAnonymousAddress(number)
                || "anonymous".equals(number, ignoreCase = true))
    }

/**
 * Only the first call type is checked, and first() throws on an empty callTypes list, so groups
 * must hold at least one type.
 */
val CallLogGroupItem.isVoiceMail: Boolean
    get() = callTypes.first() == CallType.VOICE_MAIL

val CallLogGroupItem.isConference: Boolean
    get() = callTypes.first() == CallType.CONFERENCE

/**
 * Each read builds a new chain: it looks up the contact by id, and if that completes empty it
 * looks up by numberForContacts instead; both lookups subscribe on the io scheduler.
 */
val CallLogGroupItem.associatedContact: Maybe<Contact>
    get() = Controllers.get().contacts.contactsApi.contact
        .byId(contactId)
        .withPhones()
        .withSoftPhones()
        .asMaybe()
        .switchIfEmpty(
            Controllers.get().contacts.contactsApi.contact
                .byNumber(numberForContacts)
                .withPhones()
                .withSoftPhones()
                .asMaybe()
                .subscribeOn(Schedulers.io())
        ).subscribeOn(Schedulers.io())

val CallLogGroupItem.numberWithDomain: String
    get() {
        // The remote domain wins when it is non-empty; otherwise the account domain is used.
        return SipAddressUtils.getAddress(number, if (remoteDomain.isNotEmpty()) remoteDomain else accountDomain)
    }

val CallLogGroupItem.numberForContacts: String
    get() {
        // With the setting on, the domain is stripped from the raw number; otherwise
        // numberWithDomain is used.
        return if (Controllers
                .get()
                .settings
                .getBool(ESetting.RemoveFullyQualifiedNameFromContacts)
        ) SipAddressUtils.removeDomain(number) else numberWithDomain
    }

val CallLogGroupItem.phoneTypeForContacts: Int
    get() {
        // Returns -999 only when the softphone type setting is on and the contact number is not
        // numeric; in every other case it returns the mobile type.
        return if (Controllers.get().settings.getBool(ESetting.HaveSoftphoneType)
            && !Validator.isNumeric(numberForContacts)
        ) -999 else Phone.TYPE_MOBILE
    }

val CallLogGroupItem.isLocalContactExists: Boolean
    get() {
        // False for an empty id and for each of the four GlobalConstants marker ids, which are not
        // local contact ids.
        return (contactId.isNotEmpty() && contactId != GlobalConstants.CALL_LOG_GENBAND_FRIEND_ID && contactId != GlobalConstants.CALL_LOG_LDAP_CONTACT && contactId != GlobalConstants.CALL_LOG_XMPP_BUDDY_ID && contactId != GlobalConstants.CALL_LOG_VCCS_CONFERENCE)
    }

/**
 * Uses the last item's id; last() throws if items is empty.
 */
val CallLogGroupItem.entityId: Long get() = items.last().id.toLong()

val CallLogGroupItem.callInfo: String get() = if (isExpanded) numberInfo else numberTypeAndDate

/**
 * && binds tighter than ||, so collapsed groups always show the info, and expanded ones show it
 * only when the name differs from the number and the group is not a conference.
 */
val CallLogGroupItem.isCallInfoVisible: Boolean get() = !isExpanded || displayName != number && !isConference

val CallLogGroupItem.isCallTypeIconsVisible: Boolean get() = !isExpanded

val CallLogGroupItem.isRecordIndicatorVisible: Boolean get() = items.any { item -> item.isRecordInfoVisible }

fun CallLogGroupItem.updateDisplayName(defaultDisplayName: String? = null) {
    // Priority order: a non-blank remote name from the items, then the given default, then the
    // current name unchanged.
    displayName = getRemoteName() ?: defaultDisplayName ?: displayName
}

fun CallLogGroupItem.getRemoteName(): String? = items.firstOrNull { it.remoteName.isNotBlank() }?.remoteName

private val CallLogGroupItem.numberInfo get() = "$numberType $number".trim()

private val CallLogGroupItem.numberTypeAndDate: String
    get() {
        // Relative span with minute resolution and abbreviated units.
        val date = DateUtils.getRelativeTimeSpanString(
            date,
            System.currentTimeMillis(),
            DateUtils.MINUTE_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE
        ).toString()

        val typeAndDate = if (numberType.isNotEmpty()) "$numberType, $date" else date

        // A count prefix appears when there are more items than call types, e.g. 3 items with 2
        // types gives "(3) " before the type and date.
        return if (items.size > callTypes.size) "(${items.size}) $typeAndDate" else typeAndDate
    }

val CallLogContentItem.callTypeIconResId get() = when (callType) {
    CallType.INCOMING -> R.drawable.call_incoming
    // The when is exhaustive over CallType; voice mail and conference share the outgoing icon.
    CallType.OUTGOING, CallType.VOICE_MAIL, CallType.CONFERENCE -> R.drawable.call_outgoing
    CallType.MISSED -> R.drawable.call_missed
}

val CallLogContentItem.callInfo get() = when (callType) {
    CallType.INCOMING -> R.string.comm_log_incoming_call
    CallType.OUTGOING, CallType.VOICE_MAIL -> R.string.comm_log_outgoing_call
    CallType.MISSED -> R.string.comm_log_missed_call
    // Conference text depends on whether the item was a hosted collaboration.
    CallType.CONFERENCE -> if (hostedCollab) R.string.comm_log_vccs_hosted_call else R.string.comm_log_vccs_call
}

/**
 * The result is asserted non-null, and its first letter is capitalized.
 */
fun CallLogContentItem.getCallDate(context: Context): String = DateUtils
    .formatDateTime(
        context,
        date,
        DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_DATE
    )!!
    .capitalize()

fun CallLogContentItem.getCallDuration(context: Context): String {
    // E.g. 125 seconds gives 2 minutes and 5 seconds. At 45 seconds, minutes is 0, so only the
    // seconds string is returned.
    val durationMinute = durationSeconds/60
    val durationSecond = durationSeconds%60

    val minutesString = context.getString(
        if (durationMinute <= 1) R.string.logMinuteSingle else R.string.logMinutePlural,
        durationMinute)

    val secondsString = context.getString(
        if (durationSecond <= 1) R.string.logSecondSingle else R.string.logSecondPlural,
        durationSecond)

    return if (durationMinute > 0) "$minutesString $secondsString" else secondsString
}

fun CallLogContentItem.getCallForwardedInfo(context: Context): String = context.getString(R.string.tCallLogForwardedTo) + " " + forwardedTo

fun CallLogContentItem.getRecordInfo(context: Context): String {
    val duration = formatRecordDuration(context)
    return if (duration.isEmpty()) recordFileName else "$recordFileName ($duration)"
}

private fun CallLogContentItem.formatRecordDuration(context: Context): String {
    var duration = ""
    if (recordFileName.isNotEmpty()) {
        try {
            val durationMs = RecordingUtils.getDurationMillis(context, recordFileName)
            // Formats as minutes:seconds with zero-padded seconds, e.g. 125000 ms gives "2:05".
            duration = (durationMs / 1000 / 60).toString() + ":" + "%02d".format(durationMs / 1000 % 60)
        } catch (e: Exception) {
            // duration stays empty when the recording can't be read
        }
    }
    return duration
}
