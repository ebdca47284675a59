// Stands in for the vendor SDK (package com.counterpath.sdk), which cannot be had here.
package com.counterpath.sdk.pb;

/** Conference types the app names. */
public final class VccsConference {
    private VccsConference() {
    }

    public enum VideoLayout {
        Grid(0), Focus(1), Ribbon(2), Townhall(3);

        private final int value;

        VideoLayout(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static final class ParticipantStatus {
    }

    public static final class OnVoiceActivityChanged {
    }

    public static final class OnQueryConferenceInvite {
    }
}
