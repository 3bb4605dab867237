/*
 * Keeps an application context in a static field and answers connectivity questions from the
 * system's active network. init must run before either query, since a null context fails.
 */
package com.mivorio.dev786971.haithamzam.app916758;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers network questions from the application context given to init.
 */
public final class NetworkChecker {

    static Context context;

    private NetworkChecker() {
    }

    public static void init(Context context) {
        // Stores the application context rather than the one passed in.
        NetworkChecker.context = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network; both queries then answer false.
        return manager.getActiveNetworkInfo();
    }

    public static boolean isAvailable() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
