/*
 * Reports whether an active network is connected; a missing connectivity service or no active
 * network counts as offline.
 */
package de.norlalin.htd.android.lib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network connection.
 */
public class ConnectionCheck {

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isOnline(Context context) {
        // Gives the same answer as isConnected; both names lead to one check.
        return isConnected(context);
    }
}
