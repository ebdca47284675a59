/*
 * Groups the kinds of instant message under one enum.
 */
package com.lanvino.common.controller.im;

/**
 * Instant message kinds.
 */
public class InstantMessage {
    public enum EInstantMessageType {
        Local,
        TimeStamp
    }
}
