/*
 * Returns true when no network is active or the active network is not Wi-Fi, so having no
 * connection also counts as non-Wi-Fi.
 */
package com.ixvatro.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class AndroidHelper {

    public static boolean nonWIFIConnection(Context context) {
        ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = mgr.getActiveNetworkInfo();
        return networkInfo == null || networkInfo.getType() != ConnectivityManager.TYPE_WIFI;
    }

}
