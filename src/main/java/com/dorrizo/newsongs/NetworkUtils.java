package com.dorrizo.newsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks that take no Context. The application context is kept by init, which
 * AudioCacheService calls in onCreate, before anything asks.
 */
final class NetworkUtils {

    /** Application context set by init. */
    static Context appContext;

    private NetworkUtils() {
    }

    static void init(final Context context) {
        appContext = context.getApplicationContext();
    }

    /** True when the active network is a connected Wi-Fi network. */
    static boolean isWifiConnected() {
        if (appContext == null) return false;
        ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
