/*
 * Builds a log record by adding device, app and connection details to caller-supplied JSON and
 * posts it on a background LogSender thread to the upload URL from DebugSettings. Only one
 * specific user ID triggers an upload, while other IDs and malformed JSON send nothing.
 */
package com.teltetix.mirawire.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.teltetix.mirawire.core.DebugSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class LogUploader {
    private static JSONObject buildPayload(Context context, String json) throws JSONException {
        // Throws JSONException if json is not a JSON object; put then overwrites any existing
        // fields with these names.
        JSONObject msg = new JSONObject(json);
        msg.put("os_type", "android");
        msg.put("os_version", Build.VERSION.RELEASE);
        msg.put("manufacturer", Build.MANUFACTURER);
        msg.put("model", Build.MODEL);
        msg.put("app_id", context.getPackageName());
        msg.put("app_version", AppInfo.getVersion(context));
        msg.put("app_mac_addr", DeviceInfo.getMacAddress(context));
        // This is true for any connection type other than Wi-Fi.
        msg.put("usb_streaming", DeviceInfo.getConnectionType(context) != ConnectivityManager.TYPE_WIFI);
        return msg;
    }

    public static void upload(Context context, String userId, String json) {
        try {
            // Any other user ID, including null, skips the upload silently.
            if ("98811783".equals(userId)) {
                JSONObject msg = buildPayload(context, json);

                Logger.debug("UploadService", "filled msg " + msg);

                postAsync(DebugSettings.getLogUploadUrl(context), msg.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private static void postAsync(String url, String msg) {
        LogSender sender = new LogSender(msg, url);
        sender.start();
    }
}
