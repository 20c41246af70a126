/*
 * Looks up the active network through ConnectivityManager, using the application context when the
 * caller passes null. A missing context, service or active network reads as not connected and as
 * type -1.
 */
package com.welrato.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velleRia.IMApplication;

public class NetWorkTools {

    private static NetworkInfo activeNetwork(Context c) {
        if (c == null) {
            c = IMApplication.getAppContext();
        }
        if (c == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetWorkConnect(Context c) {
        NetworkInfo info = activeNetwork(c);
        // An active network may exist without being connected yet, so isConnected is checked as
        // well.
        return info != null && info.isConnected();
    }

    /**
     * @return ConnectivityManager.TYPE_*, 无网络时为-1
     */
    public static int getCurrentNetWorkType(Context c) {
        NetworkInfo info = activeNetwork(c);
        return info == null ? -1 : info.getType();
    }
}
