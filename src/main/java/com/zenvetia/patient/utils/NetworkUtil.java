/*
 * Reports the active connected network as Wi-Fi or mobile, using -1 for no network or any other
 * type, and checks whether a value is one of those two types.
 */
package com.zenvetia.patient.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
    public static int getNetworkType(Context context) {
        int type = -1;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, gives -1.
        if (network == null || !network.isConnected()) {
            return type;
        }
        if (network.getType() == ConnectivityManager.TYPE_WIFI) {
            type = ConnectivityManager.TYPE_WIFI;
        } else if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
            type = ConnectivityManager.TYPE_MOBILE;
        }
        return type;
    }

    public static boolean isKnownNetworkType(int networkType) {
        switch (networkType) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_MOBILE:
                return true;
            // -1 and every unlisted value both give false; this separate case returns the same
            // result as default.
            case -1:
                return false;
            default:
                return false;
        }
    }
}
