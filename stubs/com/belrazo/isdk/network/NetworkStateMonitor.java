package com.belrazo.isdk.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import app.client.SdkClient;

/**
 * Stands in for the client core's network monitor (the service's native client library, which is
 * not part of this project): the kind of network the device is on, read from Android.
 */
public class NetworkStateMonitor {

    private static final NetworkStateMonitor INSTANCE = new NetworkStateMonitor();

    public static NetworkStateMonitor getInstance() {
        return INSTANCE;
    }

    public SdkClient.NetworkType getNetworkType() {
        Context context = core.AppContext.getContext();
        ConnectivityManager cm = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps == null) {
            return SdkClient.NetworkType.NONE;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return SdkClient.NetworkType.WIFI;
        }
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return SdkClient.NetworkType.MOBILE;
        }
        return SdkClient.NetworkType.WAN;
    }
}
