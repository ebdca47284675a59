package com.lanvino.common.controller.collaboration.utils;

import android.support.annotation.Nullable;

import com.counterpath.sdk.pb.VccsConference;

/**
 * A conference the conference account follows: its handle, whether the user hosts it, and its
 * details as the service last gave them.
 */
public class SimpleVccsConference {

    private final int mHandle;
    private final boolean mHost;
    /**
     * Not final: onConferenceUpdated replaces the details, e.g. after a layout change.
     */
    private VccsConference.ConferenceDetails mDetails;

    /**
     * details may be null; callers check before reading the conference code.
     */
    public SimpleVccsConference(int handle, @Nullable VccsConference.ConferenceDetails details, boolean host) {
        mHandle = handle;
        mDetails = details;
        mHost = host;
    }

    public int getHandle() {
        return mHandle;
    }

    public boolean isHost() {
        return mHost;
    }

    @Nullable
    public VccsConference.ConferenceDetails getDetails() {
        return mDetails;
    }

    public void setDetails(@Nullable VccsConference.ConferenceDetails details) {
        mDetails = details;
    }
}
