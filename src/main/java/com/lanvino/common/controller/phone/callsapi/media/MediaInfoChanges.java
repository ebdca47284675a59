package com.lanvino.common.controller.phone.callsapi.media;

/**
 * What changed in a call's media. The in-process line carries no media, so nothing is reported
 * through it yet.
 */
public class MediaInfoChanges {
}
