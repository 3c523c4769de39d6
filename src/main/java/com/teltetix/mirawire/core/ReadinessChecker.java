package com.teltetix.mirawire.core;

import android.app.Activity;

import com.teltetix.mirawire.util.UsbTetherLauncher;

/**
 * Check whether we are ready for connection.
 */
public class ReadinessChecker {

    /**
     * Checks whether we are ready and reports the result to the listener.
     * @param listener listener receiving the result
     */
    public void check(Activity activity, ReadinessCallback listener) {
        UsbTetherLauncher usbTetherLauncher = new UsbTetherLauncher(activity);
        if (usbTetherLauncher.isSupported()) {
            // If tethering is already on, the check is done. Otherwise it tries to enable
            // tethering, and a failure reports not ready. The listener is called before check()
            // returns.
            if (UsbTetherLauncher.isTetheringEnabled(activity) || usbTetherLauncher.enableTethering(true)) {
                listener.onReady();
            } else {
                listener.onNotReady();
            }
        } else {
            listener.onNotReady();
        }
    }
}
