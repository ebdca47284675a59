/*
 * Builds call log rows, either from a finished call's CallData or from a missed-call SIP URI.
 * generateCallLogEntity derives each column through private helpers that read the call, the
 * settings, the accounts, the monitored collaboration conference and the call recording state. The
 * entity is returned, not stored. Computing the record file name can stop an active recording and
 * rename its temporary file, so repeated calls for one call can repeat those steps. The two test
 * generators call generateCallLogEntity 1000 times and shift the dates.
 */
package com.lanvino.common.controller.phone

import android.content.Context
import com.lanvino.common.controller.Controllers
import com.lanvino.common.controller.accounts.Account
import com.lanvino.common.controller.calllog.db.CallLogEntity
import com.lanvino.common.controller.calllog.db.CallType
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Utils
import com.lanvino.common.util.sip.SipUri
import java.util.StringTokenizer

class CallLogHelper(private val context: Context, private val controllers: Controllers) {

    /**
     * Returns null when the call asks for no log. Otherwise every field is filled; with no
     * matching account, accountId is -1 and the user name and domain are empty.
     */
    fun generateCallLogEntity(callData: CallData): CallLogEntity? {
        if (callData.isSuppressLog) {
            Log.d(TAG, "Call Log suppressed")
            //simply do not create it
            return null
        }
        val remoteExtension = getRemoteExtension(callData)
        val fromAccount = getAccount(callData)
        val callType = getCallType(callData)
        val callStartTimeStamp = callData.callStartTimestamp
        val durationSeconds = getDurationSeconds(callData)
        val provisioningUser = getProvisioningUser()
        val accountId = fromAccount?.id ?: -1
        val userName = fromAccount?.getStr(EAccountSetting.UserName).orEmpty()
        val domain = fromAccount?.getStr(EAccountSetting.Domain).orEmpty()
        // Depends on remoteExtension, which is the fallback source of the domain, so it must be
        // computed after it.
        val fromDomain = getRemoteDomain(callData, remoteExtension)
        val fromDisplay = getRemoteDisplayName(callData)
        // Computed before the entity is saved, so the name is based on the id after the highest id
        // already stored.
        val recordFileName = getRecordFileName(callData)
        val forwardTo = callData.forwardTo.orEmpty()
        val collabUrl = callData.isHostedCollab
        return CallLogEntity(
            number = remoteExtension,
            callType = callType,
            date = callStartTimeStamp,
            duration = durationSeconds,
            isVisible = true,
            provisioningUser = provisioningUser,
            accountId = accountId,
            userName = userName,
            domain = domain,
            fromDomain = fromDomain,
            fromDisplay = fromDisplay,
            recordFileName = recordFileName,
            forwardTo = forwardTo,
            collabUrl = collabUrl
        )
    }

    /**
     * Builds a MISSED entry dated now with zero duration. Number, remote domain and display name
     * all come from parsing the SIP contact, and the recording, forwarding and collab fields are
     * left empty.
     */
    fun generateMissedCallLogEntity(
        account: Account,
        missedCallFromUri: String?
    ): CallLogEntity {
        val infos = SipUri.parseSipContact(missedCallFromUri)
        return CallLogEntity(
            number = infos.userName,
            callType = CallType.MISSED,
            date = System.currentTimeMillis(),
            duration = 0,
            isVisible = true,
            provisioningUser = getProvisioningUser(),
            accountId = account.id,
            userName = account.getStr(EAccountSetting.UserName).orEmpty(),
            domain = account.getStr(EAccountSetting.Domain).orEmpty(),
            fromDomain = infos.domain,
            fromDisplay = infos.displayName,
            recordFileName = "",
            forwardTo = "",
            collabUrl = false
        )
    }

    /**
     * Gives up to 1000 entries with the same number; entry i has i * 1000 subtracted from its
     * date, so i = 3 is 3000 earlier. When logging is suppressed every call returns null and the
     * list is empty.
     */
    fun generateCallLogEntity_test_1group1000(callData: CallData): List<CallLogEntity> {
        val allEntries = arrayListOf<CallLogEntity>()
        for (i in 0 until 1000) { //all entries same number
            generateCallLogEntity(callData)?.let { callLogEntity ->
                callLogEntity.date -= i * 1000
                allEntries.add(callLogEntity)
            }
        }
        return allEntries
    }

    /**
     * Even indexes get the index prefixed to the number, e.g. "4_1001" for "1001", so those 500
     * are all distinct. The 500 odd ones keep the original number.
     */
    fun generateCallLogEntity_test_1000group1(callData: CallData): List<CallLogEntity> {
        val allEntries = arrayListOf<CallLogEntity>()
        for (i in 0 until 1000) { //every 2 entities same number
            generateCallLogEntity(callData)?.let { callLogEntity ->
                callLogEntity.date -= i * 1000
                if (i % 2 == 0) callLogEntity.number = "${i}_${callLogEntity.number}"
                allEntries.add(callLogEntity)
            }
        }
        return allEntries
    }

    /**
     * A call counts as a conference only while a conference is monitored and the call is hosted
     * collab or has a non-empty collab URL.
     */
    private fun isVccsCall(callData: CallData): Boolean {
        val collab = controllers.collaboration
        val conf = collab.getMonitoredConference()
        if (conf != null) {
            if (callData.isHostedCollab) return true
            if (!callData.collabUrl.isNullOrEmpty()) return true
        }
        return false
    }

    private fun isVoiceMail(callData: CallData): Boolean = callData.isVoiceMail(context)

    /**
     * Whole seconds from answer to disconnect, truncated: answer 10000, disconnect 15999 gives 5.
     * Gives 0 when the call was never answered or did not disconnect after the answer.
     */
    private fun getDurationSeconds(callData: CallData): Int =
        (if (callData.callAnswerTimestamp > 0 && callData.callDisconnectTimestamp > callData.callAnswerTimestamp
        ) (callData.callDisconnectTimestamp - callData.callAnswerTimestamp) / 1000 else 0L)
                .toInt()

    /**
     * Direction 0 becomes conference, voice mail or outgoing, in that order of precedence. Any
     * other direction starts as INCOMING if answered or redirected, else MISSED. A call answered
     * for under one second has duration 0 and so counts as unanswered.
     */
    private fun getCallType(callData: CallData): CallType {
        var callType = CallType.MISSED
        when (callData.direction) {
            0 -> callType =
                if (isVccsCall(callData)) CallType.CONFERENCE else if (isVoiceMail(callData)) CallType.VOICE_MAIL else CallType.OUTGOING
            else -> {
                val durationSeconds = getDurationSeconds(callData)
                val isAnswered = durationSeconds > 0
                callType = if (isAnswered || callData.callRedirected) {
                    CallType.INCOMING
                } else {
                    CallType.MISSED
                }
                // 486 with the call cancelled forces INCOMING. 495 forces MISSED unless the call
                // was answered. The suppressed-missed flag below overrides both.
                when (callData.statusCode) {
                    486 -> callType = if (
                        callData.callCancelled
                        // When called party declines and calling party decides
                    ) CallType.INCOMING  // to cancel at same time.
                    else callType
                    495 -> callType = if (
                        isAnswered
                    ) callType else CallType.MISSED
                    else -> {}
                }
                // Suppressed missed calls are logged as incoming.
                if (callData.isSuppressMissedCall) callType = CallType.INCOMING
            }
        }
        return callType
    }

    /**
     * Conference calls use the collab URL. With both FeatureGenband and ShowUriDomain on, the
     * remote user with its domain is used. Direction 0 uses the number before the dial plan. Other
     * calls use remoteUser, with the URI's domain added when it differs from the primary account's
     * domain, ignoring case, and the brand is not Phytter.
     */
    private fun getRemoteExtension(callData: CallData): String = when {
        isVccsCall(callData) -> {
            callData.collabUrl.orEmpty()
        }

        controllers.settings
            .getBool(ESetting.FeatureGenband) && controllers.settings
            .getBool(ESetting.ShowUriDomain) -> {
            callData.remoteUserWithDomain
        }

        else -> when (callData.direction) {
            0 -> callData.remoteUserNoDialPlanApplied
            else -> callData.remoteUri.let { remoteUri ->
                if (remoteUri.contains("@")) {
                    val tokenizer = StringTokenizer(callData.remoteUri, "@")
                    tokenizer.nextToken()//skip
                    var toDomain = tokenizer.nextToken()
                    if (toDomain.endsWith(">")) toDomain = toDomain.substring(0, toDomain.length - 1)

                    val defAccount = controllers.accounts.primaryAccount
                    if (defAccount != null && !defAccount.getStr(EAccountSetting.Domain)
                            .equals(toDomain, ignoreCase = true) && !Utils.Brands.isPhytterBrand(context)
                    ) {
                        SipAddressUtils.getAddress(callData.remoteUser, toDomain)
                    } else callData.remoteUser
                } else callData.remoteUser
            }
        }
    }

    /**
     * While a conference is monitored, its title is used; when it has no details or title, the SIP
     * display name is used instead.
     */
    private fun getRemoteDisplayName(callData: CallData): String {
        val conf = controllers.collaboration.getMonitoredConference()
        return when {
            conf != null -> conf.details?.title ?: callData.remoteSipDisplayName
            else -> callData.remoteSipDisplayName
        }
    }

    /**
     * Prefers the domain reported by the call. When that is null or empty, the domain is parsed
     * from the logged number, which for a conference is the collab URL.
     */
    private fun getRemoteDomain(callData: CallData, callLogNumber: String): String {
        val fromDomain = callData.remoteDomain
        return if (!fromDomain.isNullOrEmpty()) {
            callData.remoteDomain
        } else {
            SipAddressUtils.getDomain(callLogNumber)
        }
    }

    /**
     * Null when no account has the call's nickname.
     */
    private fun getAccount(callData: CallData): Account? =
        controllers.accounts.getAccount(callData.accountNickname)

    /**
     * Empty unless the provisioning feature is enabled.
     */
    private fun getProvisioningUser(): String = if (controllers.settings
            .getBool(ESetting.FeatureProvisioning)
    ) controllers.settings.getStr(ESetting.ProvisioningUsername) else ""

    /**
     * Empty when recording is off, this call is not being recorded, stopping fails or the rename
     * fails. Otherwise the name comes from the highest stored call log id plus one: highest 41
     * gives 42, and no rows gives 1. blockingFirst blocks this thread until the call log list
     * emits.
     */
    private fun getRecordFileName(callData: CallData): String {

        var recordFileName = ""
        if (controllers.phone.callRecordingEnabled()) {
            val callId = callData.callId
            val callManager = controllers.base.sipStackManager.callManager
            var stopSuccess = false
            // Only a recording that includes this call is stopped; otherwise stopSuccess stays
            // false and no file is named.
            if (callManager.isPartOfActiveCallRecording(callId)) {
                // We were in the process of recording our call. Stop the recording and rename the file.
                stopSuccess = callManager.stopCallRecording(callId)
            }

            if (stopSuccess) {
                val highestCallLogId =
                    controllers.callLog.api.all.blockingFirst(listOf()).takeIf { it.isNotEmpty() }
                        ?.maxByOrNull { it.id }?.id ?: 0L
                val callLogId = highestCallLogId.toInt() + 1
                recordFileName = RecordingUtils.getFileNameFromCallLogId(callLogId)
                val renamed = RecordingUtils.renameTempFile(context, callId, recordFileName)
                if (!renamed) {
                    recordFileName = ""
                }
            }
        }
        return recordFileName
    }

    companion object {
        private const val TAG = "CallLogHelper"
    }
}
