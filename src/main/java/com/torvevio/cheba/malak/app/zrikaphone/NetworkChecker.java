package com.torvevio.cheba.malak.app.zrikaphone;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the system whether a network is up. It is called from services and background tasks that
 * have no context at hand, so it uses the application's own.
 */
final class NetworkChecker {

    private NetworkChecker() {
    }

    /**
     * True when there is an active, connected network.
     */
    static boolean isOnline() {
        final Context context = ActivityThread.currentApplication();
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether a queued download may go ahead now. Any connected network will do.
     */
    static boolean canDownload() {
        return isOnline();
    }
}
