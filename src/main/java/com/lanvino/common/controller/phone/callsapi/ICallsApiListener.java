package com.lanvino.common.controller.phone.callsapi;

import android.support.annotation.NonNull;

import com.lanvino.common.controller.phone.callsapi.media.MediaInfoChanges;
import com.lanvino.common.controller.video.VideoData;

/**
 * Hears of the calls API's calls, on the main thread.
 */
public interface ICallsApiListener {

    /**
     * @param isActive whether the new call is the active call
     */
    void onNewCall(@NonNull CallInfo call, boolean isActive);

    /**
     * Heard only with a non-null call: when the active call ends and no other can take focus, only
     * onCallEnded with isActive true tells of it.
     */
    void onActiveCallChanged(@NonNull CallInfo call);

    /**
     * The call's state, hold or mute changed.
     */
    void onCallUpdated(@NonNull CallInfo call);

    /**
     * @param isActive whether the ended call was the active call
     */
    void onCallEnded(@NonNull CallInfo call, boolean isActive);

    void onMediaInfoChanged(@NonNull MediaInfoChanges mediaInfoChanges);

    void onCallRecordingStartRequested();

    void onCallRecordingStatusChanged();

    void onCaptureDevicesListUpdated();

    void onDeviceOrientationChanged(VideoData.EOrientation orientation);
}
