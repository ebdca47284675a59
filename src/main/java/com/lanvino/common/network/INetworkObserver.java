package com.lanvino.common.network;

public interface INetworkObserver {

    enum ENetworkType {
        NONE,
        MOBILE,
        WIFI
    }

    /**
     * UNKNOWN marks any mobile connection; NONE is used for every other type.
     */
    enum EMobileType {
        NONE,
        UNKNOWN
    }

    enum EPhoneMonitoring {
        IDLE,
        RINGING,
        OFFHOOK
    }

    void onNetworkConnected(ENetworkType type, EMobileType mobileType);

    void onNetworkDisconnected();

    void onPhoneStateChanged(EPhoneMonitoring state);
}
