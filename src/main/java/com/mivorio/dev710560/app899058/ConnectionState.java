package com.mivorio.dev710560.app899058;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** The network the cache may use. */
public final class ConnectionState {

    private ConnectionState() {
    }

    private static ConnectivityManager connectivity() {
        Context context = MivorioApplication.get();
        // Null when the application object is not available; both checks below then answer without
        // a manager.
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static boolean isConnected(ConnectivityManager manager) {
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** Connected without a metered network: cached and pinned files count as present. */
    public static boolean isWifi() {
        ConnectivityManager manager = connectivity();
        return manager != null && isConnected(manager) && !manager.isActiveNetworkMetered();
    }

    /** Connected at all: queued downloads may resume. */
    public static boolean isOnline() {
        ConnectivityManager manager = connectivity();
        // With no manager this answers online, while isWifi answers false.
        return manager == null || isConnected(manager);
    }
}
