package com.lanvino.common.controller.collaboration.rx.impl;

/**
 * The participants of the current conference. Without collaboration there is no conference, so
 * the user moderates none.
 */
public class ParticipantManager {

    public static boolean isCurrentUserModerator() {
        return false;
    }
}
