/*
 * Two static lookups of network state through system services. One gets the Wi-Fi MAC address from
 * WifiManager; the other gets the active network's type from ConnectivityManager, with -1 meaning
 * no network is active.
 */
package com.teltetix.mirawire.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public class DeviceInfo {
    /** The Wi-Fi MAC address. */
    public static String getMacAddress(Context context) {
        // The WifiManager is fetched from the application context, so it is never tied to a
        // caller's activity context.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.getConnectionInfo().getMacAddress();
    }

    /** The type of the active network (ConnectivityManager.TYPE_*), or -1 when there is none. */
    public static int getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null NetworkInfo means no network is active right now.
        return info == null ? -1 : info.getType();
    }
}
