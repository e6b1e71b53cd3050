package com.sellevel.orgenremix.altamusic;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected. AudioCacheService hands it the application context.
 */
public final class NetworkChecker
{
    static Context context;

    public static boolean isAvailable()
    {
        ConnectivityManager manager =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return ((info != null) && info.isConnected());
    }
}
