/*
 * Reports network state by asking the current application's ConnectivityManager for its active
 * network on every call, with nothing cached. Both checks answer false when the manager or the
 * active network is missing.
 */
package com.Talrivia.jennie.solo.offline;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network, through the application's ConnectivityManager.
 */
final class NetworkChecker
{
    private NetworkChecker()
    {
    }

    private static NetworkInfo getActiveNetwork()
    {
        final ConnectivityManager manager = (ConnectivityManager) ActivityThread.currentApplication()
                .getSystemService( Context.CONNECTIVITY_SERVICE );
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /** A network exists and can be used, though it may still be connecting. */
    static boolean isAvailable()
    {
        final NetworkInfo network = getActiveNetwork();
        return network != null && network.isAvailable();
    }

    /**
     * Stricter than isAvailable: true only once the active network has finished connecting.
     */
    static boolean isConnected()
    {
        final NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected();
    }
}
