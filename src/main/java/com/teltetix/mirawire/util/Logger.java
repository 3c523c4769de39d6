/*
 * Logging wrapper where debug and info calls are discarded and only error calls reach Android's
 * Log.e.
 */
package com.teltetix.mirawire.util;

import android.util.Log;

public class Logger {
    public static void debug(String tag, String s) {
    }

    public static void error(String tag, String s) {
        Log.e(tag, s);
    }

    public static void error(String tag, String s, Throwable tr) {
        Log.e(tag, s, tr);
    }

    public static void info(String tag, String s) {
    }
}
