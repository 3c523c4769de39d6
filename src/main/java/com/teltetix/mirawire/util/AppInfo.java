/*
 * Reads the app's own versionName from the package manager. When the lookup by its own package
 * name fails, it gives null.
 */
package com.teltetix.mirawire.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfo {
    /** The app's versionName, or null when the package can't be read. */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
