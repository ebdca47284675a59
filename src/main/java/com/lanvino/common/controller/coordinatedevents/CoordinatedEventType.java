package com.lanvino.common.controller.coordinatedevents;

/**
 * Each constant's comment names the key its data is stored under.
 */
public enum CoordinatedEventType {
    /** data: the text under "SHOW_TOAST_KEY" */
    SHOW_TOAST_EVENT
}
