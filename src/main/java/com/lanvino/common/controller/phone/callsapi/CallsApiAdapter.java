/*
 * Gives every ICallsApiListener callback an empty body, so an abstract subclass of it overrides
 * only the events it handles and ignores the rest.
 */
package com.lanvino.common.controller.phone.callsapi;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.phone.callsapi.media.MediaInfoChanges;
import com.lanvino.common.controller.video.VideoData;

/**
 * An ICallsApiListener that ignores everything, for listeners that want only some of it.
 */
public abstract class CallsApiAdapter implements ICallsApiListener {

    @Override
    public void onNewCall(@NonNull CallInfo call, boolean isActive) {
    }

    /**
     * CallsApi fires this only after setting its active call to a call, so the argument is not
     * null there.
     */
    @Override
    public void onActiveCallChanged(@NonNull CallInfo call) {
    }

    @Override
    public void onCallUpdated(@NonNull CallInfo call) {
    }

    /**
     * When isActive is true, onActiveCallChanged follows only if another call took its place.
     */
    @Override
    public void onCallEnded(@NonNull CallInfo call, boolean isActive) {
    }

    @Override
    public void onMediaInfoChanged(@NonNull MediaInfoChanges mediaInfoChanges) {
    }

    @Override
    public void onCallRecordingStartRequested() {
    }

    @Override
    public void onCallRecordingStatusChanged() {
    }

    @Override
    public void onCaptureDevicesListUpdated() {
    }

    @Override
    public void onDeviceOrientationChanged(VideoData.EOrientation orientation) {
    }
}
