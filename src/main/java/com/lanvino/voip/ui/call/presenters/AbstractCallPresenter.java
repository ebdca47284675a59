package com.lanvino.voip.ui.call.presenters;

import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lanvino.common.controller.accounts.Account;
import com.lanvino.common.controller.im.refactoring.chatroom.ChatRoomUtilsKt;
import com.lanvino.common.controller.im.refactoring.db.entities.ImConversationData;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.phone.callsapi.CallsApi;
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter;
import com.lanvino.common.controller.phone.callsapi.ICallsApiListener;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.im.Participant;
import com.lanvino.common.util.im.ParticipantsSet;
import com.lanvino.voip.ui.call.helpers.ViewProperties;

/**
 * What the call screens share: the call shown is the calls API's most important one; each change
 * of the calls tells the screen to show it again (UPDATE_VIEWS), or to close when no call is left
 * (CALL_ENDED).
 */
public abstract class AbstractCallPresenter extends AbstractPresenter {

    public enum Events implements IPresenterEventTypeEnum {
        /** the DTMF keypad is asked for */
        REQUEST_DTMF,
        UPDATE_VIEWS,
        CALL_ENDED;

        @Override
        public IPresenterEventTypeEnum getType() {
            return this;
        }
    }

    /**
     * Read while the object is built; mControllers belongs to the superclass, whose fields are set
     * first.
     */
    protected final CallsApi mCallsApi = mControllers.phone.getCallsApi();

    /**
     * Every event shows the calls API's most important call, not the call it names.
     */
    private final ICallsApiListener mCallsListener = new CallsApiAdapter() {
        @Override
        public void onNewCall(@NonNull CallInfo call, boolean isActive) {
            update();
        }

        @Override
        public void onActiveCallChanged(@NonNull CallInfo call) {
            update();
        }

        @Override
        public void onCallUpdated(@NonNull CallInfo call) {
            update();
        }

        @Override
        public void onCallEnded(@NonNull CallInfo call, boolean isActive) {
            update();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Paired with removeListener in onDestroy, so the listener lasts as long as the presenter,
        // not only while a screen is subscribed.
        mCallsApi.addListener(mCallsListener);
    }

    @Override
    public void onDestroy() {
        mCallsApi.removeListener(mCallsListener);
        super.onDestroy();
    }

    /**
     * A screen shown after the last call ended closes at once.
     */
    @Override
    public void onSubscribe() {
        super.onSubscribe();
        // No call event may follow, so a screen subscribing after the last call ended is told
        // here.
        if (getCall() == null) {
            firePresenterEvent(Events.CALL_ENDED);
        }
    }

    private void update() {
        // CALL_ENDED only when no call at all is left; if another call remains, the screen shows
        // that one instead.
        firePresenterEvent(getCall() == null ? Events.CALL_ENDED : Events.UPDATE_VIEWS);
    }

    /**
     * @return the call the screen shows, null when there is none
     */
    @Nullable
    public CallInfo getCall() {
        return mCallsApi.getMostImportantCall();
    }

    /**
     * @return how the view of that id is to be shown, null to leave it as it is
     */
    @Nullable
    public abstract ViewProperties getViewProperties(@IdRes int id);

    public abstract void onButtonClicked(@IdRes int id);

    public void answer() {
        mCallsApi.answer();
    }

    public void decline() {
        // Declines only the ringing call, whatever call is shown; with nothing ringing this does
        // nothing.
        CallInfo incoming = mCallsApi.getIncomingCall();
        if (incoming != null) {
            mControllers.phone.incomingVoipCallDeclined(incoming.getCallId());
        }
    }

    /**
     * Sends the text to the ringing call's caller by IM, in the one-to-one conversation with the
     * caller's address on the registered XMPP account of the caller's domain; with no such account
     * nothing is sent.
     */
    public void sendMessageToCaller(String text) {
        CallInfo incoming = mCallsApi.getIncomingCall();
        if (incoming == null) {
            return;
        }
        String caller = incoming.getRemoteUri().substring("sip:".length());
        for (Account account : mControllers.accounts.getActiveImAccountsForDomain(caller.substring(caller.indexOf('@') + 1))) {
            // Only the first XMPP account found sends, so at most one message goes out.
            if (account.getType() == EAccountType.Xmpp) {
                ParticipantsSet participants = new ParticipantsSet();
                participants.add(new Participant(caller, Participant.EParticipantType.XMPP, ChatRoomUtilsKt.getUserAtDomain(account)));
                mControllers.im.getChatApi().sendMessage(participants, text, ImConversationData.TYPE_XMPP, caller);
                return;
            }
        }
    }
}
