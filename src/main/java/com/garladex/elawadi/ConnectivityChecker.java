/*
 * Asks the system connectivity service whether the active network is connected; isOnline gives the
 * same answer as isConnected.
 */
package com.garladex.elawadi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the system's connectivity state. context is set by AudioCacheService.onCreate.
 */
final class ConnectivityChecker {

    static Context context;

    private ConnectivityChecker() {
    }

    static boolean isConnected() {
        // context must already be set when this runs.
        ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing manager and no active network both count as offline.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    static boolean isOnline() {
        return isConnected();
    }
}
