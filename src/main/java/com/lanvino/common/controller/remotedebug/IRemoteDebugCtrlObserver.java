/*
 * Hears each remote debugging status change with the connection state.
 */
package com.lanvino.common.controller.remotedebug;

public interface IRemoteDebugCtrlObserver {

    void onStatusChanged(RemoteDebugStatusMessage remoteDebugStatusMessage, EHdaConnectionStatus status);
}
