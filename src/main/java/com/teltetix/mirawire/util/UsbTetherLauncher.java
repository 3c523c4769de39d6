/*
 * Queries and switches USB tethering through ConnectivityManager methods looked up by name, and
 * can open the Settings app's tether screen. Every reflective query goes through call, which turns
 * any failure into null. strings then turns that null into an empty array, so a missing method
 * reads as false. The instance methods use the held activity; the two static checks take any
 * context.
 */
package com.teltetix.mirawire.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * USB tethering through ConnectivityManager's hidden methods, reached by reflection. A missing
 * method or a failed call counts as false.
 */
public class UsbTetherLauncher {
    private static final String TAG = "UsbTetherLauncher";
    private final Activity activity;

    public UsbTetherLauncher(Activity activity) {
        this.activity = activity;
    }

    /**
     * Looks the method up by name and parameter types, then invokes it on the system service. Any
     * exception from the lookup or the call is logged and gives null.
     */
    private static Object call(Context context, String name, Class<?>[] types, Object... args) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            return ConnectivityManager.class.getMethod(name, types).invoke(cm, args);
        } catch (Exception e) {
            Logger.error(TAG, name + " failed", e);
            return null;
        }
    }

    private static String[] strings(Context context, String name) {
        String[] result = (String[]) call(context, name, new Class<?>[0]);
        return result == null ? new String[0] : result;
    }

    /** The app can switch USB tethering itself. */
    public boolean isSupported() {
        try {
            ConnectivityManager.class.getMethod("setUsbTethering", boolean.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** The device can tether over USB. */
    public boolean isTetheringSupported() {
        return strings(activity, "getTetherableUsbRegexs").length > 0;
    }

    public boolean enableTethering(boolean enable) {
        // True only when setUsbTethering returned Integer 0. A null from a failed call, or any
        // other code, gives false.
        return Integer.valueOf(0).equals(call(activity, "setUsbTethering", new Class<?>[]{boolean.class}, enable));
    }

    public static boolean isTetheringEnabled(Context context) {
        return strings(context, "getTetheredIfaces").length > 0;
    }

    /**
     * True when some tethered interface name fully matches one of the USB patterns. For example, a
     * tethered rndis0 against the pattern rndis\d. No patterns, or no match, gives false.
     */
    public static boolean isUsbTethered(Context context) {
        String[] regexs = strings(context, "getTetherableUsbRegexs");
        for (String iface : strings(context, "getTetheredIfaces")) {
            for (String regex : regexs) {
                if (iface.matches(regex)) return true;
            }
        }
        return false;
    }

    /** Opens the system's tethering settings screen. */
    public void launch() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"));
        activity.startActivity(intent);
    }
}
