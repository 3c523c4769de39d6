/*
 * Watches display changes for ScreenCastService. When the virtual display named ScreenCapture
 * reports the off state, it tears down capture, drops the foreground state and stops the encoder.
 * Added and removed events are only logged.
 */
package com.teltetix.mirawire.service;

import android.hardware.display.DisplayManager;
import android.view.Display;

import com.teltetix.mirawire.util.Logger;

class DisplayChangeListener implements DisplayManager.DisplayListener {
    final ScreenCastService service;

    DisplayChangeListener(ScreenCastService service) {
        this.service = service;
    }

    @Override
    public void onDisplayAdded(int displayId) {
        Logger.debug(TAG, "DisplayAdd");
    }

    @Override
    public void onDisplayChanged(int displayId) {
        Logger.debug(TAG, "DisplayChanged");
        Display display = service.displayManager.getDisplay(displayId);
        // The name matches the one ScreenCastService.createVirtualDisplay gives its virtual
        // display, so changes to other displays are ignored.
        if("ScreenCapture".equals(display.getName()) && display.getState() == Display.STATE_OFF) {
            service.stopScreenCapture();
            service.stopForeground(true);
            service.stopEncoding();
        }
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        Logger.debug(TAG, "DisplayRemove");
    }



    private static final String TAG = "ScreenCastService";
}
