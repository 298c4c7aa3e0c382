/*
 * Reports whether the active network is connected. The static context must be set before the first
 * call, or isConnected throws NullPointerException.
 */
package com.fenremex.lagukotakrock;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityHelper {
    static Context context; // the application context, set by AudioCacheService.onCreate

    // Checks if the device has a connected network
    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
