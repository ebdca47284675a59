package com.lanvino.common.controller.collaboration;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.lanvino.common.controller.IRealCtrlObserver;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.util.BriaError;
import com.counterpath.sdk.pb.VccsConference;

import java.util.List;

/**
 * Callbacks the collaboration controller sends to its listeners about conference, participant,
 * PIN, chat and screen share events.
 */
public interface ICollaborationObserver extends IRealCtrlObserver {

    /**
     * Fired when your role in the previously-selected conference has changed between presenter/participant
     */
    void onPresenterInfoChanged();

    /**
     * Fired when you switch conferences
     */
    void onConferenceChanged(@NonNull SimpleVccsConference vccsConference);

    /**
     * Fired when a conference you are a part of has ended
     */
    void onCollabEnded();

    /**
     * Fired when a collab error occurs
     */
    void onCollabError(@StringRes int message);

    /**
     * Fired when an error occurs during an active conference
     * @param error the actual error
     */
    void onCollabCallError(BriaError error);

    /**
     * Fired when you enter a conference that has a PIN set
     */
    void onPinRequired();

    /**
     * Fired once you successfully enter the PIN for a conference
     */
    void onPinSubscriptionSuccess(@NonNull String pin);

    /**
     * Fired when your PIN attempt for a conference has failed
     */
    void onPinSubscriptionFailed(@NonNull String reason);

    /**
     * Fired when the conference has just been locked
     */
    void onConferenceIsLocked();

    /**
     * Fired when you're attempting to subscribe to a locked conference
     */
    void onConferenceLockedSubscribeFailed();

    /**
     * Fired when subscribing to a conference has failed
     */
    void onCollabSubscribeFail(String reason);

    /**
     * Fired when you join a conference (or if you're already in one)
     */
    void onSelfJoinedConference();

    /**
     * Fired when the host removed you; it comes before conference cleanup, which may run later
     * once the account state changes.
     */
    void onSelfKicked();

    /**
     * Fired when the network recording state for a call has been changed
     */
    void onNetworkRecordingChanged(boolean isRecording);

    /**
     * Fired with the initial participant list of a conference
     */
    void onNewParticipantList(@NonNull List<VccsConference.ParticipantStatus> status);

    /**
     * Fired with the changes to the participant list since the last one: who joined, who left and
     * whose status changed.
     */
    void onParticipantListChanged(@NonNull List<VccsConference.ParticipantStatus> joined, @NonNull List<VccsConference.ParticipantStatus> left, @NonNull List<VccsConference.ParticipantStatus> updated);

    /**
     * Fired when a participant's voice active status has changed
     */
    void onParticipantVoiceActivityChanged(@NonNull VccsConference.OnVoiceActivityChanged participantVoiceActivityChanged);

    /**
     * Fired when the state of your VCCS connection has changed
     */
    void onVccsConnectionChanged(boolean isConnected);

    /**
     * Fired when you enter/leave conference with screen sharing already active
     */
    void onScreenshareUpdate();

    /**
     * Fired when your network mutestate has changed on the active call
     */
    void onSelfNetworkMuteChanged();

    /**
     * Fired when the collaboration chat has started
     */
    void onCollabChatStarted();

    /**
     * Fired when a requested conference invite has been fetched.
     */
    void onConferenceInviteFetched(@NonNull VccsConference.OnQueryConferenceInvite invite);

    /**
     * Fired when remote screen sharing begins, with the handle of the video to show.
     */
    void onScreenshareStarted(@NonNull String videoHandle);

    /**
     * Fired when the screen share ends; any view bound to the earlier video handle should be
     * released.
     */
    void onScreenshareStopped();
}
