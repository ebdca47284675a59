// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk.handler;

import com.counterpath.sdk.SipVccsAccountApi;
import com.counterpath.sdk.pb.VccsConference.ConferenceDetails;
import com.counterpath.sdk.pb.VccsConference.OnQueryConferenceInvite;
import com.counterpath.sdk.pb.VccsConference.ParticipantStatus;
import com.counterpath.sdk.pb.VccsConference.XmppAccountInfo;

import java.util.List;

/** Conference account callbacks, made on the SDK thread; attach with SipVccsAccountApi.addHandler. */
public interface SipVccsAccountHandler {
    default void onAccountStateChanged(SipVccsAccountApi account, boolean registered, String reason) {
    }

    /** The account now follows the conference; host: it is the account's own conference. */
    default void onSubscribed(SipVccsAccountApi account, int conference, ConferenceDetails details, boolean host) {
    }

    default void onSubscribeFailed(SipVccsAccountApi account, String reason) {
    }

    /** The details of a followed conference changed (its video layout). */
    default void onConferenceUpdated(SipVccsAccountApi account, int conference, ConferenceDetails details) {
    }

    /** Who is connected to a followed conference now. */
    default void onParticipantListState(SipVccsAccountApi account, int conference, List<ParticipantStatus> participants) {
    }

    default void onQueryConferenceInvite(SipVccsAccountApi account, int conference, OnQueryConferenceInvite invite) {
    }

    default void onXmppAccountInfo(SipVccsAccountApi account, int conference, XmppAccountInfo info) {
    }
}
