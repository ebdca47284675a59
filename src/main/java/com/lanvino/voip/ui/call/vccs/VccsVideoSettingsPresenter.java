package com.lanvino.voip.ui.call.vccs;

import android.support.annotation.NonNull;

import com.counterpath.sdk.pb.VccsConference;
import com.lanvino.common.controller.collaboration.utils.SimpleVccsConference;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;

/**
 * The monitored conference's video layout, as the conference service last gave it, and the
 * choice of another.
 */
public class VccsVideoSettingsPresenter extends AbstractPresenter {

    /**
     * @return the layout's value, -1 when no conference is monitored
     */
    public int getVideoLayout() {
        SimpleVccsConference conference = mControllers.collaboration.getMonitoredConference();
        // -1 also when the monitored conference has no details yet.
        return conference == null || conference.getDetails() == null ? -1 : conference.getDetails().getVideoLayout().getValue();
    }

    public void setVideoLayout(@NonNull VccsConference.VideoLayout layout) {
        mControllers.collaboration.setVideoLayout(layout);
    }
}
