package com.lanvino.common.controller.collaboration;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.counterpath.sdk.SipVccsAccountApi;
import com.counterpath.sdk.handler.SipVccsAccountHandler;
import com.counterpath.sdk.pb.VccsConference;
import com.lanvino.common.controller.RCtrlBase;
import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.accounts.AccountsFilter;
import com.lanvino.common.controller.accounts.IAccountsCtrlActions;
import com.lanvino.common.controller.collaboration.account.EAccountState;
import com.lanvino.common.controller.collaboration.account.VccsAccount;
import com.lanvino.common.controller.collaboration.rx.VccsConferenceApiRx;
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.controller.im.refactoring.IChatApi;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.im.refactoring.roomdb.entities.ChatRoom;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.sdkwrapper.CallData;
import com.lanvino.common.sdkwrapper.CallManager;
import com.lanvino.common.sdkwrapper.SipStackManager;
import com.lanvino.common.util.Log;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

/**
 * VCCS collaboration: a conference account that logs in with the first registered SIP account,
 * the conference it monitors, the conference call from that SIP account to the conference's
 * bridge, the conference's chat, and invite links sent into chats. The SDK's callbacks are handed
 * to the main thread, where the calls API tells of calls too, so the fields are only touched
 * there.
 */
public class CollaborationController extends RCtrlBase<ICollaborationObserver, CollaborationController> {

    private static final String TAG = "CollaborationController";

    /**
     * Every SDK callback is posted here, so the fields change on the main thread only.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private CallManager mCallManager;
    private CallData mConferenceCall;
    private boolean mRecordingCall;
    /** the chat, or chat room, that the conference's invite link goes to once the service gives it */
    private ImConversationData mInviteChat;
    private ChatRoom mInviteChatRoom;

    VccsAccount mVccsAccount;
    SimpleVccsConference mMonitoredConference;
    /**
     * Set when a subscribe is sent; cleared when it fails or the conference is left, not on
     * success.
     */
    boolean mCollabConnecting;
    Disposable mXmppAccountInfoDisposable;
    final VccsConferenceApiRx mVccsConferenceApi_rx = new VccsConferenceApiRx();
    /** runs at the conference account's next change of state */
    Runnable mPendingAccState;

    public CollaborationController(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onStackManagerInitialized(@NonNull SipStackManager aSipStackMgr) {
        super.onStackManagerInitialized(aSipStackMgr);
        mCallManager = aSipStackMgr.getCallManager();
        // Added on each stack initialization; nothing here removes it.
        getController().getPhoneCtrl().getEvents().getCallsApi().addListener(new CollaborationCallsObserver(this));
    }

    @Override
    public void onDestroyCtrl() {
        // Stops any pending XMPP info request before the conference account goes down.
        dispose(mXmppAccountInfoDisposable);
        if (mVccsAccount != null) {
            mVccsAccount.getApi().disable();
        }
        super.onDestroyCtrl();
    }

    @Override
    public CollaborationController getEvents() {
        return this;
    }

    /** Open to the calls observer of this package. */
    @Override
    protected void dispose(@Nullable Disposable disposable) {
        super.dispose(disposable);
    }

    private IAccountsCtrlActions accounts() {
        return getController().getAccountsCtrl().getEvents();
    }

    private IChatApi chatApi() {
        return getController().getImCtrl().getEvents().getChatApi();
    }

    @Nullable
    private Account sipAccount() {
        // The first registered SIP account; both the conference login and the conference call use
        // it.
        List<Account> registered = accounts().getActiveAccounts(EAccountType.Sip);
        return registered.isEmpty() ? null : registered.get(0);
    }

    /**
     * @return whether a SIP account is registered, which the conference account logs in with and
     * the conference call is made from
     */
    public boolean isCollabAvailable() {
        return sipAccount() != null;
    }

    /**
     * @return what the conference link is made of, null when it is not one
     */
    @Nullable
    public SipVccsAccountApi.CrackVCCSURLResult parseLink(@Nullable String url) {
        SipVccsAccountApi.CrackVCCSURLResult result = url == null ? null : SipVccsAccountApi.crackVCCSURL(url);
        // A link with no web-socket URL is not taken as a conference link.
        return result == null || result.outWebSocketURL.isEmpty() ? null : result;
    }

    /**
     * @return whether the link joins the monitored conference
     */
    public boolean equalsVccsLink(@Nullable String link) {
        SipVccsAccountApi.CrackVCCSURLResult result = parseLink(link);
        // False while the conference's details are unknown, even for the right code.
        return result != null && mMonitoredConference != null && mMonitoredConference.getDetails() != null
                && result.outConferenceCode.equals(mMonitoredConference.getDetails().getConferenceCode());
    }

    /**
     * Monitors the conference of the link, or the user's own for null, and calls its bridge once
     * the service has it; a conference monitored before is left first.
     *
     * @return false when collaboration is not available or the link joins no conference
     */
    public boolean startCollaboration(@Nullable Uri link) {
        Account account = sipAccount();
        SipVccsAccountApi.CrackVCCSURLResult parsed = link == null ? null : parseLink(link.toString());
        // A null link means the user's own conference; a link that fails to parse is refused.
        if (account == null || (link != null && parsed == null)) {
            return false;
        }
        if (mMonitoredConference != null) {
            // Its call is hung up too, so only one conference is monitored at a time.
            leaveConference(false);
        }
        if (mVccsAccount == null) {
            // Created once with the credentials of the SIP account found then; later calls reuse
            // it as it is.
            mVccsAccount = new VccsAccount(SipVccsAccountApi.create(account.getStr(EAccountSetting.UserName),
                    account.getStr(EAccountSetting.Domain), account.getStr(EAccountSetting.Password)));
            // Added before enable, so no state callback comes before the handler is there.
            mVccsAccount.getApi().addHandler(mHandler);
        }
        // A new account starts REGISTERING, so it is always enabled on first use.
        if (mVccsAccount.getState() != EAccountState.REGISTERED) {
            mVccsAccount.getApi().enable();
        }
        mCollabConnecting = true;
        // A null code subscribes to the user's own conference; the answer comes to onSubscribed or
        // onSubscribeFailed.
        mVccsAccount.getApi().subscribe(parsed == null ? null : parsed.outConferenceCode);
        return true;
    }

    /**
     * Hosts the user's own conference and sends its invite link into the chat.
     */
    public void startHostFromChat(@NonNull ImConversationData conversation) {
        if (startCollaboration(null)) {
            // Kept only when the start went through; onSubscribed then asks for the invite to
            // send.
            mInviteChat = conversation;
        }
    }

    /**
     * Like startHostFromChat, for a chat room.
     */
    public void startHostFromChatRoom(@NonNull ChatRoom chatRoom) {
        if (startCollaboration(null)) {
            mInviteChatRoom = chatRoom;
        }
    }

    /**
     * Sends the monitored conference's invite link into the chat.
     */
    public void fetchConferenceInviteFromChat(@NonNull ImConversationData conversation) {
        mInviteChat = conversation;
        // With no conference monitored nothing is asked now, but the chat stays kept for
        // onSubscribed.
        queryInvite();
    }

    public void fetchConferenceInviteFromChatRoom(@NonNull ChatRoom chatRoom) {
        mInviteChatRoom = chatRoom;
        queryInvite();
    }

    private void queryInvite() {
        if (mVccsAccount != null && mMonitoredConference != null) {
            // The answer comes to onQueryConferenceInvite, which sends the link into the kept
            // chat.
            mVccsAccount.getApi().queryConferenceInvite(mMonitoredConference.getHandle());
        }
    }

    /**
     * @return whether a conference is monitored and its call is up
     */
    public boolean isConferenceLive() {
        return mMonitoredConference != null && mConferenceCall != null;
    }

    @Nullable
    public SimpleVccsConference getMonitoredConference() {
        return mMonitoredConference;
    }

    public boolean hasConferenceCall() {
        return mConferenceCall != null;
    }

    @Nullable
    public CallData getConferenceCall() {
        return mConferenceCall;
    }

    public boolean isConferenceCall(int callId) {
        // The call id ties the calls API's events to the conference call.
        return mConferenceCall != null && mConferenceCall.getCallId() == callId;
    }

    /**
     * Stops monitoring the conference; its call is hung up unless it has already ended.
     */
    public void leaveConference(boolean callEnded) {
        // callEnded true skips hanging up a call that has already gone.
        if (!callEnded && mConferenceCall != null) {
            mCallManager.end(mConferenceCall.getCallId());
        }
        if (mVccsAccount != null && mMonitoredConference != null) {
            mVccsAccount.getApi().unsubscribe(mMonitoredConference.getHandle());
        }
        dispose(mXmppAccountInfoDisposable);
        // Cleared only after unsubscribe, which needs the conference's handle.
        mMonitoredConference = null;
        mConferenceCall = null;
        mCollabConnecting = false;
        mInviteChat = null;
        mInviteChatRoom = null;
        // isCurrentUserModerator then answers false until a new participant list comes.
        ParticipantManager.clear();
        // Observers hear the end even when nothing was monitored.
        notifyObserver(ICollaborationObserver::onCollabEnded);
    }

    /**
     * Whether the conference call is recorded on the network; the listeners hear of a change.
     */
    public void setRecordingCall(boolean recording) {
        // Notifies only on a change, so a repeated report stays silent.
        if (mRecordingCall != recording) {
            mRecordingCall = recording;
            notifyObserver(observer -> observer.onNetworkRecordingChanged(recording));
        }
    }

    public void fireOnSelfKicked() {
        notifyObserver(ICollaborationObserver::onSelfKicked);
    }

    /**
     * Asks the service to show the monitored conference in that layout; its details change once it
     * has.
     */
    public void setVideoLayout(@NonNull VccsConference.VideoLayout layout) {
        // Does nothing while no conference is monitored.
        if (mVccsAccount != null && mMonitoredConference != null) {
            mVccsAccount.getApi().setVideoLayout(mMonitoredConference.getHandle(), layout);
        }
    }

    private boolean isMonitored(int conference) {
        // Callbacks for a conference left or replaced are dropped by this check.
        return mMonitoredConference != null && mMonitoredConference.getHandle() == conference;
    }

    /** Joins the conference's chat with the first active XMPP account. */
    private void startCollabChat(VccsConference.XmppAccountInfo info) {
        // Only the first active XMPP account joins; with none, the chat is skipped.
        List<Account> xmppAccounts = accounts().getAccounts(AccountsFilter.ACTIVE_XMPP);
        if (xmppAccounts.isEmpty()) {
            Log.d(TAG, "No XMPP account for the conference chat");
            return;
        }
        // The result is handed back to the main thread before observers are told.
        chatApi().initCollabChat(info.getRoomJid(), info.getNickname(), xmppAccounts.get(0))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(chatId -> {
                    // -1: the chat starts once the account's chat service is known
                    if (chatId != -1) {
                        notifyObserver(ICollaborationObserver::onCollabChatStarted);
                    }
                }, error -> Log.e(TAG, "Conference chat not started: " + error.getMessage()));
    }

    private final SipVccsAccountHandler mHandler = new SipVccsAccountHandler() {
        @Override
        public void onAccountStateChanged(SipVccsAccountApi account, boolean registered, String reason) {
            mMainHandler.post(() -> {
                mVccsAccount.setState(registered ? EAccountState.REGISTERED : EAccountState.UNREGISTERED);
                // Cleared before it runs, so an action that sets a new pending one keeps it for
                // the next change.
                Runnable pending = mPendingAccState;
                mPendingAccState = null;
                if (pending != null) {
                    pending.run();
                }
                // Observers hear the new state after the pending action has run.
                notifyObserver(observer -> observer.onVccsConnectionChanged(registered));
            });
        }

        @Override
        public void onSubscribed(SipVccsAccountApi account, int conference, VccsConference.ConferenceDetails details, boolean host) {
            mMainHandler.post(() -> {
                SimpleVccsConference monitored = new SimpleVccsConference(conference, details, host);
                // Set before observers hear it, so getMonitoredConference already gives the new
                // conference.
                mMonitoredConference = monitored;
                notifyObserver(observer -> observer.onConferenceChanged(monitored));
                Account sipAccount = sipAccount();
                // With no registered SIP account left, no call is made.
                mConferenceCall = sipAccount == null ? null
                        : mCallManager.call(sipAccount, details.getBridgeAddress(), details.getTitle(), CallData.ECallType.Generic);
                if (mConferenceCall == null) {
                    // true: there is no call to hang up, but the conference is still unsubscribed.
                    leaveConference(true);
                    return;
                }
                mConferenceCall.setCollab(details.getLink(), host);
                // An invite asked for while the conference was being joined is asked for now.
                if (mInviteChat != null || mInviteChatRoom != null) {
                    queryInvite();
                }
            });
        }

        @Override
        public void onSubscribeFailed(SipVccsAccountApi account, String reason) {
            mMainHandler.post(() -> {
                mCollabConnecting = false;
                notifyObserver(observer -> observer.onCollabSubscribeFail(reason));
            });
        }

        @Override
        public void onConferenceUpdated(SipVccsAccountApi account, int conference, VccsConference.ConferenceDetails details) {
            mMainHandler.post(() -> {
                // Updates for other conferences are dropped.
                if (isMonitored(conference)) {
                    mMonitoredConference.setDetails(details);
                }
            });
        }

        @Override
        public void onParticipantListState(SipVccsAccountApi account, int conference, List<VccsConference.ParticipantStatus> participants) {
            mMainHandler.post(() -> {
                if (isMonitored(conference)) {
                    // The user's own address comes from the conference account, for the moderator
                    // check.
                    ParticipantManager.setParticipants(account.getAor(), participants);
                    notifyObserver(observer -> observer.onNewParticipantList(participants));
                }
            });
        }

        @Override
        public void onQueryConferenceInvite(SipVccsAccountApi account, int conference, VccsConference.OnQueryConferenceInvite invite) {
            mMainHandler.post(() -> {
                // Observers hear every invite; the link goes into at most one chat, the IM chat
                // before the chat room.
                notifyObserver(observer -> observer.onConferenceInviteFetched(invite));
                if (mInviteChat != null) {
                    chatApi().sendMessage(mInviteChat, invite.getUrl());
                } else if (mInviteChatRoom != null) {
                    chatApi().sendMessage(mInviteChatRoom, invite.getUrl());
                }
                // Both cleared so a later invite is not sent into the same chat again.
                mInviteChat = null;
                mInviteChatRoom = null;
            });
        }

        @Override
        public void onXmppAccountInfo(SipVccsAccountApi account, int conference, VccsConference.XmppAccountInfo info) {
            mMainHandler.post(() -> {
                if (isMonitored(conference)) {
                    startCollabChat(info);
                }
            });
        }
    };
}
