package com.lanvino.common.controller.collaboration.rx.impl;

import com.counterpath.sdk.pb.VccsConference;

import java.util.Collections;
import java.util.List;

/**
 * The participants of the monitored conference, as its service last listed them, and which of
 * them is the current user.
 */
public final class ParticipantManager {

    /**
     * volatile so a reader on another thread sees the latest address and list.
     */
    private static volatile String sSelfAddress = "";
    private static volatile List<VccsConference.ParticipantStatus> sParticipants = Collections.emptyList();

    private ParticipantManager() {
    }

    /**
     * @param selfAddress the current user's "user@domain"
     */
    public static void setParticipants(String selfAddress, List<VccsConference.ParticipantStatus> participants) {
        sSelfAddress = selfAddress;
        sParticipants = participants;
    }

    public static void clear() {
        setParticipants("", Collections.emptyList());
    }

    /**
     * @return whether the current user is connected to the monitored conference as its moderator
     */
    public static boolean isCurrentUserModerator() {
        for (VccsConference.ParticipantStatus participant : sParticipants) {
            // Addresses compare ignoring case, e.g. "Ann@host" matches "ann@host".
            if (participant.getAddress().equalsIgnoreCase(sSelfAddress)) {
                return participant.isModerator();
            }
        }
        // Also false with the list empty, as after clear.
        return false;
    }
}
