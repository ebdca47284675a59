package com.lanvino.common.controller.video;

/**
 * The video side of calls. This build places audio calls only, so it holds just the type the
 * calls API's listeners take.
 */
public class VideoData {

    /**
     * The device orientation a video call is shown in; no orientation is reported without video.
     */
    public enum EOrientation {
    }
}
