/*
 * Keeps a debug flag in private shared preferences and picks the log server base URL from it,
 * while the upload URL adds a fixed path to that base. Toggling flips the stored value, so the
 * next URL lookup switches servers.
 */
package com.teltetix.mirawire.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Debug mode toggle and log server URLs.
 */
public class DebugSettings {
    public static String getLogUrl(Context context) {
        return isDebugMode(context) ? "https://alpha-log.logserver.example" : "https://log.logserver.example";
    }

    public static boolean isDebugMode(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("EZCastSettings", Context.MODE_PRIVATE);
        // Defaults to false when the flag has never been written.
        return preferences.getBoolean("mirawire_debug_mode", false);
    }

    public static void toggleDebugMode(Context context) {
        boolean debugMode = isDebugMode(context);
        SharedPreferences preferences = context.getSharedPreferences("EZCastSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("mirawire_debug_mode", !debugMode);
        // commit() writes synchronously and returns only once the change is stored.
        editor.commit();
    }

    public static String getLogUploadUrl(Context context) {
        return getLogUrl(context) + "/log/ezcastwire";
    }
}
