package com.lanvino.common.controller.remotedebug;

/**
 * Where the remote debugging (help desk assistant) connection stands.
 */
public enum EHdaConnectionStatus {
    /**
     * Sent with each status message to IRemoteDebugCtrlObserver.
     */
    CONNECTED,
    DISCONNECTED
}
