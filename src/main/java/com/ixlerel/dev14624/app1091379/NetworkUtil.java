/*
 * Answers whether the device has an active, connected network, through a static context that must
 * be set before the first call.
 */
package com.ixlerel.dev14624.app1091379;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    /**
     * Application context, set by AudioCacheService.onCreate.
     */
    static Context context;

    static boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network at all counts as not connected.
        return info != null && info.isConnected();
    }
}
