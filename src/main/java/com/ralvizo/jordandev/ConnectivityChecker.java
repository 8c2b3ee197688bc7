package com.ralvizo.jordandev;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class ConnectivityChecker {
    private static Context context;

    /**
     * Hands the checker the context whose ConnectivityManager it asks.
     */
    static void init(Context context) {
        ConnectivityChecker.context = context.getApplicationContext();
    }

    public static boolean isAvailable() {
        ConnectivityManager manager = context != null
                ? (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
