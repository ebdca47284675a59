package com.lanvino.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.lanvino.common.util.SyncObservableDelegate;

/**
 * Follows the device's default network and tells observers when it connects or goes away.
 */
public class NetworkModule {

    private final ConnectivityManager mConnectivity;
    private final SyncObservableDelegate<INetworkObserver> mObservers = new SyncObservableDelegate<>();

    public NetworkModule(Context context) {
        mConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Follows only the default network; this call needs API 24.
        mConnectivity.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // The type comes from the active network, not from the callback's network
                // argument.
                INetworkObserver.ENetworkType type = getConnectionType();
                INetworkObserver.EMobileType mobileType = type == INetworkObserver.ENetworkType.MOBILE
                        ? INetworkObserver.EMobileType.UNKNOWN : INetworkObserver.EMobileType.NONE;
                mObservers.notifyObservers(observer -> observer.onNetworkConnected(type, mobileType));
            }

            @Override
            public void onLost(Network network) {
                // Sent whenever the default network is lost; a new default arrives through
                // onAvailable.
                mObservers.notifyObservers(INetworkObserver::onNetworkDisconnected);
            }
        });
    }

    public INetworkObserver.ENetworkType getConnectionType() {
        NetworkCapabilities caps = mConnectivity.getNetworkCapabilities(mConnectivity.getActiveNetwork());
        if (caps == null) {
            return INetworkObserver.ENetworkType.NONE;
        }
        // Ethernet counts as WIFI, so observers treat a wired link like wifi.
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
            return INetworkObserver.ENetworkType.WIFI;
        }
        // Any other transport reads as NONE.
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                ? INetworkObserver.ENetworkType.MOBILE : INetworkObserver.ENetworkType.NONE;
    }

    /**
     * Observers are held weakly, so a caller keeps its own reference for as long as it should hear
     * events.
     */
    public void attachWeakObserver(INetworkObserver observer) {
        mObservers.attachWeakObserver(observer);
    }

    public void detachObserver(INetworkObserver observer) {
        mObservers.detachObserver(observer);
    }
}
