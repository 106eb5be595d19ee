/*
 * Reports whether the device's active network is connected; with no active network, or one that is
 * not yet connected, the answer is false.
 */
package com.calvevo.selectFile.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtils {
    /**
     * Whether an active network is connected.
     */
    public static boolean isNetworkConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
